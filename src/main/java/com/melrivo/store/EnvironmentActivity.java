/*
 * Base activity that wraps its context through EnvironmentContext and routes all four
 * startActivity variants through one check. Outside demo mode every launch passes. In demo mode,
 * only explicit intents for this package and a narrowly shaped image or video document picker
 * pass; anything else shows a toast and is dropped.
 */
package com.melrivo.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

abstract class EnvironmentActivity extends Activity {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(EnvironmentContext.wrap(base));
    }

    /**
     * Returns false after showing the toast. Callers get no exception, so a refused launch simply
     * does nothing.
     */
    private boolean permit(Intent intent) {
        if (!AppEnvironment.isDemo()) return true;
        if (intent != null && intent.getComponent() != null
                && getPackageName().equals(intent.getComponent().getPackageName())) return true;
        if (safeDocumentPicker(intent)) return true;
        Toast.makeText(this,
                "بيئة تجريبية: لا اتصال أو مشاركة أو دفع أو إرسال إلى خدمات حقيقية.",
                Toast.LENGTH_LONG).show();
        return false;
    }

    // Implicit SAF open-document request only: no component, package, URI, clip data or
    // selector, only read/persistable grant flags, and only image or video MIME values.
    static boolean safeDocumentPicker(Intent intent) {
        // Categories must be exactly OPENABLE, and the flags may contain nothing beyond the two
        // grant flags.
        if (intent == null || !Intent.ACTION_OPEN_DOCUMENT.equals(intent.getAction())
                || intent.getComponent() != null || intent.getPackage() != null
                || intent.getData() != null || intent.getClipData() != null
                || intent.getSelector() != null || intent.getCategories() == null
                || intent.getCategories().size() != 1
                || !intent.hasCategory(Intent.CATEGORY_OPENABLE)
                || (intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)) != 0) return false;
        String type = intent.getType();
        boolean image = "image/*".equals(type);
        boolean video = "video/*".equals(type);
        // Only the two wildcard types pass, and the type then picks which explicit MIME list
        // applies.
        if (!image && !video) return false;
        String[] mimes = intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        // The MIME list must have between one and five entries.
        if (mimes == null || mimes.length == 0 || mimes.length > 5) return false;
        for (String mime : mimes) {
            if (mime == null || !mime.matches(image
                    ? "image/(jpeg|png|webp|gif|avif)"
                    : "video/(mp4|webm|quicktime)")) return false;
        }
        Bundle extras = intent.getExtras();
        // Any extra besides the MIME list and the multiple-selection flag rejects the intent.
        if (extras != null) for (String key : extras.keySet()) {
            if (!key.equals(Intent.EXTRA_MIME_TYPES) && !key.equals(Intent.EXTRA_ALLOW_MULTIPLE)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        // Each override calls super only when permit approves, so every launch path gets the same
        // rule.
        if (permit(intent)) super.startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (permit(intent)) super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (permit(intent)) super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (permit(intent)) super.startActivityForResult(intent, requestCode, options);
    }
}
