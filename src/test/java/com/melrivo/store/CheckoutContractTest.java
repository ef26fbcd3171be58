package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The price rules the cart, checkout and product prices rest on (NativeCheckoutContract and its callers). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start: these are rules, and the app starts once per JVM
public class CheckoutContractTest {
    /** USD keeps at most two decimals, TRY and SYP must be whole, up to 2^53 − 1; the rest is refused, never rounded. */
    @Test public void priceFollowsEachCurrencysRule() {
        assertEquals("10.5", plain(NativeCheckoutContract.price("10.50", "USD")));
        assertEquals("19.99", plain(NativeCheckoutContract.price(19.99, "USD"))); // 19.99 * 100 is 1998.999…
        assertNull(NativeCheckoutContract.price("12.345", "USD"));
        assertEquals("1500", plain(NativeCheckoutContract.price("1500.00", "TRY")));
        assertNull(NativeCheckoutContract.price("1500.5", "SYP"));
        assertEquals("9007199254740991", plain(NativeCheckoutContract.price("9007199254740991", "SYP")));
        assertNull(NativeCheckoutContract.price("9007199254740992", "SYP"));
        assertNull(NativeCheckoutContract.price("-1", "TRY"));
        assertNull(NativeCheckoutContract.price("10", "EUR"));
        assertNull(NativeCheckoutContract.price("abc", "TRY"));
        assertNull(NativeCheckoutContract.price(true, "TRY"));
    }

    /** Cart totals are Σ price × qty (no qty counts as one); a zero, a bad quantity or a USD sum past the limit gives none. */
    @Test public void totalMultipliesQuantitiesAndRefusesUnusableLines() throws Exception {
        JSONArray cart = new JSONArray()
                .put(new JSONObject().put("priceUsd", "10.50").put("priceTry", 1500).put("qty", 3))
                .put(new JSONObject().put("priceUsd", 19.99).put("priceTry", 0));
        assertEquals("51.49", plain(NativeCheckoutView.exactTotal(cart, "USD")));
        assertNull(NativeCheckoutView.exactTotal(cart, "TRY"));
        assertEquals("4500", plain(NativeCheckoutContract.quotedTotal(Arrays.asList(
                new NativeCheckoutContract.Line(1500, 3), new NativeCheckoutContract.Line(0, 1)), "TRY")));
        assertEquals("495", plain(total(new NativeCheckoutContract.Line("5", 99))));
        assertNull(total(new NativeCheckoutContract.Line("5", 100)));
        assertNull(total(new NativeCheckoutContract.Line("5", 0)));
        assertEquals("90071992547409", plain(total(new NativeCheckoutContract.Line(90071992547409L, 1))));
        assertNull(total(new NativeCheckoutContract.Line(90071992547409L, 2)));
        assertNull(NativeCheckoutView.exactTotal(new JSONArray(), "USD"));
    }

    /** The order line sent to the store carries the selection and all three exact prices; 0 (not sold) is kept, an unusable price sends none. */
    @Test public void orderLineQuotesEveryCurrencyOrNone() throws Exception {
        JSONObject item = new JSONObject().put("id", "p1").put("size", "M").put("choiceId", "shown").put("qty", 2)
                .put("category", "فساتين").put("priceTry", "1500.00").put("priceSyp", 250000).put("priceUsd", "10.50");
        assertEquals("{\"id\":\"p1\",\"size\":\"M\",\"choiceId\":\"shown\",\"qty\":2,"
                + "\"priceTry\":1500,\"priceSyp\":250000,\"priceUsd\":10.5}",
                NativeCheckoutView.quotedLine(item).toString());
        assertEquals("0", NativeCheckoutView.quotedLine(item.put("priceUsd", 0)).optString("priceUsd"));
        assertNull(NativeCheckoutView.quotedLine(item.put("priceSyp", "250000.5")));
    }

    /** A shown price is the amount × quantity in Arabic digits, or the unavailable text (with the symbol of a known currency). */
    @Test public void shownPriceIsAmountTimesQuantityOrUnavailable() {
        assertEquals("٣١٫٥ $", NativePricePresentation.display("10.5", "USD", 3));
        assertEquals("السعر غير متوفر بهذه العملة — ل.ت", NativePricePresentation.display(0, "TRY"));
        assertEquals("السعر غير متوفر بهذه العملة — ل.س", NativePricePresentation.display(5, "SYP", 100));
        assertEquals("السعر غير متوفر بهذه العملة", NativePricePresentation.display(5, "EUR"));
    }

    private static BigDecimal total(NativeCheckoutContract.Line line) {
        return NativeCheckoutContract.total(Collections.singletonList(line), "USD");
    }

    private static String plain(BigDecimal amount) { return amount == null ? null : amount.toPlainString(); }
}
