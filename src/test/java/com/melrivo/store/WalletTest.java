package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Job 11: the drawer's wallet row, login with the seeded activation code (a wrong one refused with
 * the server's message), top-up request, preview and pay of the seeded order DT-1001, logout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalletTest {
    private static final String CODE = "a7456c03-61fc-420e-9711-b89e22e47499.157155f812af32deaa89d217c8bef80d35c6e53b0209efeee349916e59c3a9b0";

    @Test public void walletLoginTopupPayLogout() throws Exception {
        MainActivity activity = AppRun.start();
        AppRun.tap(activity, "قائمة دانتيل");
        AppRun.tap(activity, "محفظة دانتيل");
        AppRun.await(activity, "تفعيل محفظتكِ");

        field(activity, "رمز التفعيل").setText("00000000-0000-4000-8000-000000000000." + "0".repeat(64));
        AppRun.tap(activity, "فتح المحفظة");
        AppRun.await(activity, "رمز التفعيل غير صحيح أو لم يعد صالحًا.");
        assertNull(AppRun.find(activity, "ريم الحسن"));

        long usd = standInBalance("USD");
        field(activity, "رمز التفعيل").setText(CODE);
        AppRun.tap(activity, "فتح المحفظة");
        AppRun.await(activity, "تم فتح محفظتكِ.");
        assertNotNull(AppRun.find(activity, "ريم الحسن"));
        assertNotNull(AppRun.find(activity, money(usd, "دولار")));
        assertNotNull(AppRun.find(activity, "رصيد معتمد من تحويل شام كاش"));
        AppRun.screenshot(activity, "wallet");

        String reference = "ST-" + UUID.randomUUID().toString().substring(0, 8);
        field(activity, "المبلغ").setText("12.5");
        field(activity, "رقم التحويل أو مرجع الدفع").setText(reference);
        AppRun.tap(activity, "إرسال طلب إضافة الرصيد");
        AppRun.await(activity, "وصل طلب الشحن إلى الإدارة");
        assertNotNull(AppRun.find(activity, "بانتظار المراجعة · " + reference));

        field(activity, "رقم الطلب").setText("DT-1001");
        AppRun.tap(activity, "عرض مبلغ الطلب");
        AppRun.await(activity, "راجعي المبلغ والعملة قبل الدفع.");
        assertNotNull(AppRun.find(activity, money(4800, "دولار")));
        if (AppRun.find(activity, "تأكيد خصم") != null) {
            // Payable (first pay of DT-1001 in this server's life): the debit shows in balance and ledger.
            AppRun.tap(activity, "تأكيد خصم");
            AppRun.dialog("تأكيد الدفع").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.await(activity, "تم دفع الطلب من محفظة دانتيل.");
            assertNotNull(AppRun.find(activity, money(usd - 4800, "دولار")));
            assertEquals(usd - 4800, standInBalance("USD"));
        } else {
            // Paid earlier in this server's life: the preview says so and nothing is offered to pay.
            assertNotNull(AppRun.find(activity, "طريقة الدفع الحالية: محفظة دانتيل — مدفوع"));
        }
        assertNotNull(AppRun.find(activity, "دفع الطلب DT-1001"));

        AppRun.tap(activity, "تسجيل الخروج من المحفظة");
        AppRun.dialog("تسجيل الخروج من المحفظة؟").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.await(activity, "تم تسجيل الخروج. رصيدكِ محفوظ.");
        assertNotNull(AppRun.find(activity, "تفعيل محفظتكِ"));
        assertNull(AppRun.find(activity, "ريم الحسن"));
    }

    private static EditText field(Activity activity, String hint) {
        for (View view : AppRun.shown(activity.getWindow().getDecorView()))
            if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) return (EditText) view;
        throw new AssertionError("no field " + hint + "; shown: " + AppRun.texts(activity));
    }

    /** As a person reads an amount in minor units (ar-SY digits). */
    private static String money(long minor, String label) {
        NumberFormat format = NumberFormat.getNumberInstance(new Locale("ar", "SY"));
        format.setMaximumFractionDigits(2);
        return format.format(BigDecimal.valueOf(minor, 2)) + " " + label;
    }

    /** The wallet's balance as the stand-in keeps it, read through a login of the test's own. */
    private static long standInBalance(String currency) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://store.example/api/wallet").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(new JSONObject().put("action", "login").put("code", CODE).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("balances").getLong(currency);
        }
    }
}
