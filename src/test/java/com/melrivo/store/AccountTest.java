/*
 * Places an order through the shop's order API with the app's own device cookie, so the order
 * belongs to this device, then checks that the account tab lists it. Checks on the order are made
 * inside the card titled with the returned order number. The test then opens that order's stage
 * history and walks the account screen's buttons, returning to the account tab before each one.
 */
package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 10: the "حسابي" tab lists this device's orders with their history, and its buttons lead on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Test public void accountListsThisDevicesOrderAndLeadsOn() throws Exception {
        MainActivity activity = AppRun.start();
        String number = placeOrderWithAppCookie();

        AppRun.tap(activity, "حسابي");
        View title = AppRun.await(activity, "الطلب " + number);
        // The title's direct parent is taken as the order card, so the finds below cannot match
        // another order's card.
        ViewGroup card = (ViewGroup) title.getParent();
        assertNotNull(AppRun.find(card, "تم استلام طلبك"));
        AppRun.find(card, "عرض مراحل الطلب").performClick();
        AppRun.idle();
        // The match on the label plus a line break only succeeds once the expanded history shows a
        // second line under the received step; that line must be non-empty, and the whole step
        // text is the failure message.
        String step = ((TextView) AppRun.find(card, "تم استلام طلبك\n")).getText().toString();
        assertTrue(step, step.split("\n")[1].length() > 0);

        AppRun.tap(activity, "محفظتي");
        AppRun.await(activity, "تفعيل محفظتكِ");
        AppRun.tap(activity, "حسابي");
        AppRun.tap(activity, "إعدادات الإشعارات");
        AppRun.dialog("إشعارات دانتيل").dismiss();
        AppRun.tap(activity, "طلب حذف الحساب والبيانات");
        AppRun.await(activity, "يشمل الحذف الطلبات المرتبطة بهذا الجهاز");
        AppRun.tap(activity, "حسابي");
        AppRun.tap(activity, "متابعة التسوق");
        AppRun.await(activity, "تشكيلة دانتيل");
    }

    /**
     * Places an order with the stand-in's POST /api/orders as the app's checkout does: with the device
     * cookie the app's CookieManager holds, and on the 409 the cookie goes into CookieManager and the
     * same body is sent again.
     */
    private static String placeOrderWithAppCookie() throws Exception {
        // Picks the visible, priced product with the most stock, so ordering one unit is least
        // likely to be refused for lack of stock.
        JSONObject product = null;
        JSONArray products = new JSONObject(call("GET", "/api/products", null, null)[1]).getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (!p.optBoolean("hidden") && p.getDouble("priceTry") > 0 && (product == null || p.getLong("stock") > product.getLong("stock"))) product = p;
        }
        JSONObject item = new JSONObject().put("id", product.getString("id")).put("size", product.getJSONArray("sizes").getString(0))
                .put("choiceId", "color:" + product.optString("color")).put("qty", 1)
                .put("priceTry", product.get("priceTry")).put("priceSyp", product.get("priceSyp")).put("priceUsd", product.get("priceUsd"));
        // A fresh random requestId makes each run a new order; the retry below resends this same
        // string, requestId included.
        String body = new JSONObject().put("customerName", "سلمى الخطيب").put("phone", "0944556677").put("province", "حمص")
                .put("address", "شارع الحضارة").put("paymentMethod", "الدفع عند الاستلام").put("currency", "TRY")
                .put("orderPolicyAccepted", true).put("shippingCompany", "شركة الشحن يحددها المتجر")
                .put("items", new JSONArray().put(item)).put("requestId", UUID.randomUUID().toString()).toString();
        CookieManager cookies = CookieManager.getInstance();
        String[] answer = call("POST", "/api/orders", body, cookies.getCookie("https://store.example/"));
        // On a 409 the answer's Set-Cookie value is stored in CookieManager and the same body is
        // posted once more, with the cookie as CookieManager now returns it. A second 409 is not
        // retried and fails the assertion below.
        if (answer[0].equals("409")) {
            cookies.setCookie("https://store.example/", answer[2]);
            answer = call("POST", "/api/orders", body, cookies.getCookie("https://store.example/"));
        }
        // The response body is the failure message, so a refused order shows what the server
        // answered.
        assertEquals(answer[1], "200", answer[0]);
        return new JSONObject(answer[1]).getString("orderNumber");
    }

    /** {status, body, first Set-Cookie} of one request to store.example. */
    private static String[] call(String method, String path, String body, String cookie) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://store.example" + path).openConnection();
        connection.setRequestMethod(method);
        // CookieManager returns null when it holds no cookie for the site, and then no Cookie
        // header is sent.
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 and above carry their body on the error stream, so reading that stream
        // keeps a 409's body and headers available instead of throwing.
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8), connection.getHeaderField("Set-Cookie")};
        }
    }
}
