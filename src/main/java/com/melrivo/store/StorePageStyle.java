/*
 * Decides whether a WebView page should get the app's store styling and, if so, injects it by
 * script. apply() checks both the requested URL and the WebView's current URL through styledUrl()
 * and UrlPolicy. It then builds one stylesheet from the theme variables plus the fixed CSS rules,
 * and evaluates a script that checks the live location again before tagging the root element and
 * writing the stylesheet. The script reuses one style element by id, so calling apply() again, for
 * example after a theme change, replaces the rules instead of adding more.
 */
package com.melrivo.store;

import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Injects app-only styling into store pages shown in a WebView. Every rule is scoped to
 * html[data-melrivo-app], so the page's markup is unaffected until the injected script sets that
 * attribute.
 */
final class StorePageStyle {
    /**
     * These rules read colours from the --app-* variables that apply() prepends for the current
     * theme. A new rule needs the same html[data-melrivo-app] prefix, and !important to beat the
     * page's own non-important declarations. Primary buttons use a fixed #c2185b instead of
     * var(--app-accent), so they keep that colour in dark theme too. Checkout fields stay in one
     * column below a 600px viewport and switch to two at 600px and wider.
     */
    private static final String CSS = "html[data-melrivo-app],html[data-melrivo-app] body {background:var(--app-bg)!important;color:var(--app-ink)!important;}\n"
            + "html[data-melrivo-app] .reference-header,html[data-melrivo-app] .melrivo-bottom-tabs {display:none!important;}\n"
            + "html[data-melrivo-app] .product-page {--store-blush:var(--app-bg);--store-surface:var(--app-surface);--store-rose:var(--app-soft);--wine:var(--app-accent);--ink:var(--app-ink);--muted:var(--app-muted);--line:var(--app-line);padding:12px 14px 100px!important;background:var(--app-bg)!important;min-height:100dvh;}\n"
            + "html[data-melrivo-app] .product-page-topbar,\n"
            + "html[data-melrivo-app] .product-page-header,\n"
            + "html[data-melrivo-app] .product-breadcrumbs,\n"
            + "html[data-melrivo-app] .product-page nav.breadcrumbs {display:none!important;}\n"
            + "html[data-melrivo-app] .product-detail-shell {display:flex!important;flex-direction:column!important;gap:18px!important;max-width:760px!important;margin:0 auto!important;padding:0!important;}\n"
            + "html[data-melrivo-app] .product-gallery {position:static!important;min-width:0;}\n"
            + "html[data-melrivo-app] .product-main-image {height:42dvh!important;min-height:220px;max-height:440px;aspect-ratio:auto!important;object-fit:contain!important;border-radius:20px!important;background:var(--app-surface)!important;border:1px solid var(--app-line);overflow:hidden;}\n"
            + "html[data-melrivo-app] .product-main-image img {width:100%!important;height:100%!important;min-height:0!important;max-height:100%!important;aspect-ratio:auto!important;object-fit:contain!important;object-position:center!important;}\n"
            + "html[data-melrivo-app] .product-thumbnails {display:flex!important;overflow-x:auto;gap:8px!important;padding:10px 0!important;}\n"
            + "html[data-melrivo-app] .product-thumbnails button {flex:0 0 58px;min-height:58px;border-radius:12px!important;background:var(--app-surface)!important;border-color:var(--app-line)!important;}\n"
            + "html[data-melrivo-app] .product-thumbnails button.active {border:2px solid var(--app-accent)!important;}\n"
            + "html[data-melrivo-app] .product-detail-info {padding:0!important;color:var(--app-ink)!important;min-width:0;}\n"
            + "html[data-melrivo-app] .product-eyebrow {color:var(--app-muted)!important;}\n"
            + "html[data-melrivo-app] .detail-price-row {display:flex;flex-wrap:wrap;align-items:center;gap:12px;padding:16px!important;background:var(--app-surface)!important;border:1px solid var(--app-line);border-radius:18px;}\n"
            + "html[data-melrivo-app] .detail-price {font-size:1.65rem!important;color:var(--app-accent)!important;}\n"
            + "html[data-melrivo-app] :is(.product-purchase-panel,.product-description-card,.product-facts,.detail-benefits) {background:var(--app-surface)!important;border:1px solid var(--app-line)!important;border-radius:18px!important;box-shadow:none!important;color:var(--app-ink)!important;}\n"
            + "html[data-melrivo-app] .product-purchase-panel {padding:16px!important;margin-top:14px!important;}\n"
            + "html[data-melrivo-app] :is(button,input,select,textarea) {font:inherit;}\n"
            + "html[data-melrivo-app] :is(button,select,input:not([type=checkbox]):not([type=radio])) {min-height:48px;}\n"
            + "html[data-melrivo-app] :is(.product-options button,.checkout-form input,.checkout-form select,.detail-price-row select) {border-radius:12px!important;background:var(--app-surface)!important;color:var(--app-ink)!important;border:1px solid var(--app-line)!important;padding:12px!important;}\n"
            + "html[data-melrivo-app] .product-options button[aria-pressed=true] {background:var(--app-soft)!important;border:2px solid var(--app-accent)!important;color:var(--app-accent)!important;}\n"
            + "html[data-melrivo-app] :is(.order-now,.checkout-submit,.primary) {background:#c2185b!important;color:#fff!important;border-radius:14px!important;min-height:50px;box-shadow:none!important;}\n"
            + "html[data-melrivo-app] :is(.share-now,.measurement-help,.copy-order,.success-back) {color:var(--app-accent)!important;border-color:var(--app-line)!important;}\n"
            + "html[data-melrivo-app] :is(.detail-actions,.success-actions) {display:flex!important;flex-wrap:wrap;gap:10px!important;}\n"
            + "html[data-melrivo-app] .detail-actions button {flex:1 1 140px;}\n"
            + "html[data-melrivo-app] :is(.detail-description,.product-facts b,.detail-benefits b,.product-options,.checkout-form label,.drawer-head h3) {color:var(--app-ink)!important;}\n"
            + "html[data-melrivo-app] :is(.purchase-assurance,.detail-benefits small,.product-facts span,.quick-order-promise,.checkout-summary-item small) {color:var(--app-muted)!important;}\n"
            + "html[data-melrivo-app] .mobile-purchase-bar {background:var(--app-surface)!important;border-top:1px solid var(--app-line)!important;box-shadow:0 -4px 20px #00000008!important;padding:12px 16px!important;gap:12px!important;}\n"
            + "html[data-melrivo-app] .mobile-purchase-bar>div {color:var(--app-accent)!important;}\n"
            + "html[data-melrivo-app] .checkout-modal-wrap {padding:0!important;background:var(--app-bg)!important;align-items:stretch!important;}\n"
            + "html[data-melrivo-app] .checkout-modal {width:100%!important;max-width:760px!important;max-height:100dvh!important;height:100%!important;border:0!important;border-radius:0!important;background:var(--app-bg)!important;box-shadow:none!important;color:var(--app-ink)!important;overflow-y:auto!important;}\n"
            + "html[data-melrivo-app] .checkout-modal .drawer-head {position:sticky;top:0;z-index:2;background:var(--app-bg)!important;border-bottom:1px solid var(--app-line);padding:14px 0!important;}\n"
            + "html[data-melrivo-app] .checkout-modal .icon {color:var(--app-ink)!important;background:var(--app-soft)!important;min-width:48px;border-radius:14px;}\n"
            + "html[data-melrivo-app] .checkout-form {gap:16px!important;}\n"
            + "html[data-melrivo-app] :is(.checkout-fields label>span,.checkout-currency>span,.checkout-summary-item b,.checkout-order-summary>header b,.checkout-success h4) {color:var(--app-ink)!important;}\n"
            + "html[data-melrivo-app] :is(.payment-currency-note,.checkout-fields label>span small,.checkout-more-items,.checkout-total>span small,.checkout-success p,.checkout-success>small) {color:var(--app-muted)!important;}\n"
            + "html[data-melrivo-app] :is(.checkout-order-summary>header,.detail-benefits>div,.quick-order-promise) {background:var(--app-surface)!important;border-color:var(--app-line)!important;}\n"
            + "html[data-melrivo-app] :is(.checkout-order-summary>header strong,.checkout-order-summary>header small,.checkout-total>span b,.checkout-success p b) {color:var(--app-accent)!important;}\n"
            + "html[data-melrivo-app] .checkout-form :is(input,textarea)::placeholder {color:var(--app-muted)!important;opacity:1;}\n"
            + "html[data-melrivo-app] .checkout-modal .drawer-head {padding-inline:16px!important;}\n"
            + "html[data-melrivo-app] :is(.checkout-order-summary,.checkout-selection,.checkout-total,.success-order-summary) {background:var(--app-surface)!important;border:1px solid var(--app-line)!important;border-radius:18px!important;color:var(--app-ink)!important;padding:16px!important;}\n"
            + "html[data-melrivo-app] .checkout-summary-image {border-radius:12px!important;overflow:hidden;}\n"
            + "html[data-melrivo-app] .checkout-fields {display:grid!important;grid-template-columns:minmax(0,1fr)!important;gap:14px!important;}\n"
            + "html[data-melrivo-app] :is(.checkout-form label,.checkout-fields label) {line-height:1.7;}\n"
            + "html[data-melrivo-app] .quick-checkout-note {background:var(--app-soft)!important;color:var(--app-ink)!important;border-color:var(--app-line)!important;border-radius:14px!important;}\n"
            + "html[data-melrivo-app] .checkout-success {color:var(--app-ink)!important;}\n"
            + "html[data-melrivo-app] :is(button,input,select,textarea,a):focus-visible {outline:3px solid var(--app-accent)!important;outline-offset:3px;}\n"
            + "html[data-melrivo-app] :is(button,input,select):disabled {opacity:.55;}\n"
            + "@media(min-width:600px){html[data-melrivo-app] .checkout-fields {grid-template-columns:repeat(2,minmax(0,1fr))!important;}}\n";

    private StorePageStyle() {
    }

    /**
     * Accepts any value for which UrlPolicy.productUrl is non-null. Otherwise it accepts only
     * store URLs whose path is exactly "/" and whose view query parameter is cart, account or add.
     * For example, "/?view=cart" passes, "/checkout?view=cart" fails on the path, and
     * "/?view=Cart" fails because the comparison is case-sensitive.
     */
    private static boolean styledUrl(String value) {
        if (UrlPolicy.productUrl(value) != null) return true;
        if (!UrlPolicy.isStoreUrl(value)) return false;
        Uri uri = Uri.parse(value);
        // getQueryParameter gives null when view is absent, and the equals calls below are made on
        // the literals, so a null view simply yields false.
        String view = uri.getQueryParameter("view");
        return "/".equals(uri.getPath())
                && ("cart".equals(view)
                || "account".equals(view)
                || "add".equals(view));
    }

    /**
     * Both URLs must qualify. requestedUrl is what the caller asked to load, and view.getUrl() is
     * what the WebView currently reports, so a page that has moved somewhere unlisted is left
     * alone. darkTheme only chooses the variable set; the rule list is the same in both themes.
     */
    static void apply(WebView view, String requestedUrl, boolean darkTheme) {
        boolean product = UrlPolicy.productUrl(requestedUrl) != null
                && UrlPolicy.productUrl(view.getUrl()) != null;
        // Returns early unless both URLs are product pages or both pass styledUrl. A mixed pair,
        // such as a product request while the WebView is on the cart view, still passes, because
        // styledUrl accepts both kinds.
        if (!product && !(styledUrl(requestedUrl) && styledUrl(view.getUrl()))) return;
        // The theme block defines every --app-* variable the CSS rules read, and it comes first in
        // the same stylesheet. In light theme --app-accent equals the fixed #c2185b on primary
        // buttons, but in dark theme the two differ. color-scheme tells the page's native form
        // controls which palette to draw.
        String appliedCss = "html[data-melrivo-app]{"
                + (darkTheme ? "--app-bg:#100d10;--app-surface:#1d171d;--app-ink:#fff8fc;--app-muted:#d1b8c4;--app-line:#49313d;--app-soft:#35212c;--app-accent:#f3a8c4;color-scheme:dark;"
                : "--app-bg:#f6f6f8;--app-surface:#fff;--app-ink:#272a34;--app-muted:#737782;--app-line:#e5e5ea;--app-soft:#fce8f0;--app-accent:#c2185b;color-scheme:light;") + "}" + CSS;
        // The script repeats the URL check against location inside the page, because
        // evaluateJavascript runs in whatever document is loaded when it executes. It requires
        // https and one of two fixed hostnames. The path must then be /product/ followed by 1 to
        // 160 letters, digits, underscores or hyphens with an optional trailing slash, or the root
        // path with view set to cart, account or add. So /product/abc/ passes and /product/a.b
        // does not. JSONObject.quote turns the CSS into an escaped, double-quoted string literal,
        // so quotes or newlines in it cannot break the script.
        String script = "(function(){"
                + "if(location.protocol!=='https:'||!['store.example','www.store.example'].includes(location.hostname))return;"
                + "if(!/^\\/product\\/[A-Za-z0-9_-]{1,160}\\/?$/.test(location.pathname)&&!(location.pathname==='/'&&['cart','account','add'].includes(new URLSearchParams(location.search).get('view'))))return;"
                + "document.documentElement.setAttribute('data-melrivo-app','');"
                + "var s=document.getElementById('melrivo-app-presentation');"
                + "if(!s){s=document.createElement('style');s.id='melrivo-app-presentation';document.head.appendChild(s);}"
                + "s.textContent=" + JSONObject.quote(appliedCss)
                + ";})();";
        // When the checks pass, the script sets the root attribute, which activates every scoped
        // rule. It finds the style element by id and creates it in document.head only the first
        // time. The null callback discards the script's result, so the caller is never told
        // whether the page-side checks passed.
        view.evaluateJavascript(script, null);
    }
}
