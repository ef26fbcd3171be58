package com.melrivo.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The URL rules navigation, sharing, external links and photos rest on (UrlPolicy, MediaPolicy). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start: these are rules, and the app starts once per JVM
public class UrlPolicyTest {
    /** https on the default port or 443 only, with a host, no credentials, no spaces or backslashes. */
    @Test public void safeHttpsNeedsHttpsHostAndPort443() {
        assertTrue(UrlPolicy.isSafeHttps("https://example.org/a?b=c"));
        assertTrue(UrlPolicy.isSafeHttps("https://example.org:443/"));
        assertFalse(UrlPolicy.isSafeHttps("https://example.org:444/"));
        assertFalse(UrlPolicy.isSafeHttps("http://example.org/"));
        assertFalse(UrlPolicy.isSafeHttps("https://user@example.org/"));
        assertFalse(UrlPolicy.isSafeHttps("https:///path"));
        assertFalse(UrlPolicy.isSafeHttps("https://example.org/a b"));
        assertFalse(UrlPolicy.isSafeHttps("https://example.org\\@evil.example/"));
    }

    /** The store is store.example and www.store.example in any case; look-alike hosts and other subdomains are not. */
    @Test public void storeAndWalletUrlsStayOnTheStoreHosts() {
        assertTrue(UrlPolicy.isStoreUrl("https://WWW.Store.Example/?view=cart"));
        assertFalse(UrlPolicy.isStoreUrl("https://evil-store.example/"));
        assertFalse(UrlPolicy.isStoreUrl("https://cdn.store.example/"));
        assertTrue(UrlPolicy.isWalletUrl("https://store.example/wallet"));
        assertTrue(UrlPolicy.isWalletUrl("https://store.example/wallet/"));
        assertFalse(UrlPolicy.isWalletUrl("https://store.example/wallets"));
        assertFalse(UrlPolicy.isWalletUrl("https://evil.example/wallet"));
    }

    /** A product link is rebuilt on the store home (host, query, fragment and trailing slash dropped); sharing falls back to home. */
    @Test public void productAndShareUrlsAreCanonical() {
        assertEquals("https://store.example/product/ab-1",
                UrlPolicy.productUrl("https://www.store.example/product/ab-1/?ref=x#top"));
        String longest = "https://store.example/product/" + "a".repeat(160);
        assertEquals(longest, UrlPolicy.productUrl(longest));
        assertNull(UrlPolicy.productUrl(longest + "a"));
        assertNull(UrlPolicy.productUrl("https://store.example/product/ab/more"));
        assertNull(UrlPolicy.productUrl("https://evil.example/product/ab-1"));
        assertEquals("https://store.example/product/ab-1", UrlPolicy.shareUrl("https://store.example/product/ab-1#x"));
        assertEquals("https://store.example/", UrlPolicy.shareUrl("https://evil.example/product/ab-1"));
    }

    /** Outside the app: https anywhere, tel/sms numbers, mailto without header injection, whatsapp://send; the dialog names the host or scheme. */
    @Test public void externalLinksAndTheirLabel() {
        assertTrue(UrlPolicy.canOpenExternally("https://wa.me/963911111111"));
        assertFalse(UrlPolicy.canOpenExternally("http://example.org/"));
        assertTrue(UrlPolicy.canOpenExternally("tel:+963-11-2345678"));
        assertFalse(UrlPolicy.canOpenExternally("tel:12"));
        assertTrue(UrlPolicy.canOpenExternally("sms:+963911111111"));
        assertTrue(UrlPolicy.canOpenExternally("mailto:help@store.example?subject=order"));
        assertFalse(UrlPolicy.canOpenExternally("mailto:help@store.example?subject=x%0D%0ABcc:a@evil.example"));
        assertTrue(UrlPolicy.canOpenExternally("whatsapp://send?phone=963911111111"));
        assertFalse(UrlPolicy.canOpenExternally("whatsapp://call?phone=963911111111"));
        assertFalse(UrlPolicy.canOpenExternally("javascript:alert(1)"));
        assertEquals("shop.example", UrlPolicy.destinationLabel("https://shop.example/a"));
        assertEquals("tel", UrlPolicy.destinationLabel("tel:+963911111111"));
        assertEquals("", UrlPolicy.destinationLabel("https://shop.example/a b"));
    }

    /** Photos and videos: a /media path on the store origin or an https store URL; other hosts, ports, schemes and escapes are refused. */
    @Test public void mediaResolvesOnlyOnTheStore() {
        assertEquals("https://store.example/media/%D9%81.png", MediaPolicy.resolve("/media/ف.png"));
        assertEquals("https://www.store.example/media/reel.mp4?v=2",
                MediaPolicy.resolve("https://www.store.example/media/reel.mp4?v=2"));
        assertNull(MediaPolicy.resolve("//evil.example/media/a.png"));
        assertNull(MediaPolicy.resolve("https://evil-store.example/media/a.png"));
        assertNull(MediaPolicy.resolve("https://store.example:8443/media/a.png"));
        assertNull(MediaPolicy.resolve("http://store.example/media/a.png"));
        assertNull(MediaPolicy.resolve("https://store.example/media/a.png#x"));
        assertNull(MediaPolicy.resolve("https://store.example/"));
        assertNull(MediaPolicy.resolve("/media/a%255C.png"));
    }
}
