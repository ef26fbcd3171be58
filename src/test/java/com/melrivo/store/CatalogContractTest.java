package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The product list rule the catalog, picker and cart rest on (NativeCatalogContract). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start: these are rules, and the app starts once per JVM
public class CatalogContractTest {
    /** The "products" array is used only when every entry is an object with an id; an empty list is usable. */
    @Test public void productsNeedAnArrayOfObjectsWithIds() throws Exception {
        JSONObject answer = new JSONObject("{\"products\":[{\"id\":\"p1\"},{\"id\":\"p2\",\"name\":\"x\"}]}");
        assertSame(answer.getJSONArray("products"), NativeCatalogContract.products(answer));
        assertEquals(0, NativeCatalogContract.products(new JSONObject("{\"products\":[]}")).length());
        assertNull(NativeCatalogContract.products(null));
        assertNull(NativeCatalogContract.products(new JSONObject("{\"products\":\"p1\"}")));
        assertNull(NativeCatalogContract.products(new JSONObject("{\"products\":[{\"name\":\"x\"},{\"id\":\"p2\"}]}")));
        assertNull(NativeCatalogContract.products(new JSONObject("{\"products\":[{\"id\":\"p1\"},\"p2\"]}")));
    }

    /** The cart refuses to change on an unusable list, with the message it shows. */
    @Test public void requireProductsRefusesAnUnusableList() throws Exception {
        NativeCatalogContract.requireProducts(new JSONArray("[{\"id\":\"p1\"}]"));
        for (JSONArray unusable : new JSONArray[]{null, new JSONArray("[{\"id\":\"\"}]")}) {
            try {
                NativeCatalogContract.requireProducts(unusable);
                fail("accepted " + unusable);
            } catch (IllegalStateException refused) {
                assertEquals("تعذر قراءة قائمة المنتجات الحالية؛ لم تتغير السلة.", refused.getMessage());
            }
        }
    }
}
