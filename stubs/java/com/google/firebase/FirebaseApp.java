// Stand-in for Firebase's com.google.firebase.FirebaseApp (firebase-common): the default app of the
// process, holding its options. Google Play services can't be had here.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public void setDataCollectionDefaultEnabled(boolean enabled) {
        // The stand-in collects nothing.
    }
}
