/*
 * Wraps the app context in demo mode so that storage lookups resolve to demo-specific locations.
 * Named resources (preferences, databases, named dirs) go through the policy's preferenceName
 * mapping. The standard directories get a fixed subdirectory that is created on demand, and the
 * private-file calls are rebuilt on top of the redirected files dir. getApplicationContext keeps
 * callers inside the wrapper instead of leaking the unwrapped context.
 */
package com.melrivo.store;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * In demo mode, sends preferences, databases, named dirs and private files to names chosen by the
 * policy or to a "melrivo-demo-v1" subdirectory, keeping demo data apart from the regular data.
 */
final class EnvironmentContext extends ContextWrapper {
    /**
     * Kept so that later application contexts are wrapped with the same mapping, and so that a
     * policy change can be detected.
     */
    private final AppEnvironmentPolicy environment;

    EnvironmentContext(Context base, AppEnvironmentPolicy policy) { super(base); environment = policy; }

    /**
     * Outside demo mode the base context is returned as is, so the overrides below only ever run
     * in demo.
     */
    static Context wrap(Context base) {
        return AppEnvironment.isDemo() ? new EnvironmentContext(base, AppEnvironment.policy()) : base;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(environment.preferenceName(name), mode);
    }

    /**
     * Creates the subdirectory on first use and throws rather than fall back to the shared
     * directory. A fallback would mix demo and regular data.
     */
    private File directory(File base) {
        File result = new File(base, "melrivo-demo-v1");
        if (!result.isDirectory() && !result.mkdirs()) throw new IllegalStateException("Demo storage unavailable");
        return result;
    }

    @Override
    public File getFilesDir() { return directory(super.getFilesDir()); }

    @Override
    public File getCacheDir() { return directory(super.getCacheDir()); }

    @Override
    public File getCodeCacheDir() { return directory(super.getCodeCacheDir()); }

    @Override
    public File getNoBackupFilesDir() { return directory(super.getNoBackupFilesDir()); }

    @Override
    public File getDir(String name, int mode) {
        // Named dirs reuse the preference-name mapping, so their names are transformed the same
        // way as preference files.
        return super.getDir(environment.preferenceName(name), mode);
    }

    @Override
    public File getDatabasePath(String name) {
        return super.getDatabasePath(environment.preferenceName(name));
    }

    private File file(String name) {
        // Names holding a path separator are refused, so a file can only live directly in the demo
        // files dir and not in a sibling or parent.
        if (name == null || name.contains("/") || name.contains("\\")) throw new IllegalArgumentException();
        return new File(getFilesDir(), name);
    }

    @Override
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(file(name));
    }

    @Override
    public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        // Only MODE_PRIVATE and MODE_APPEND pass this check. The append flag then decides whether
        // the stream truncates or appends to an existing file.
        if (mode != MODE_PRIVATE && mode != MODE_APPEND) throw new SecurityException("Private demo files only");
        return new FileOutputStream(file(name), (mode & MODE_APPEND) != 0);
    }

    @Override
    public boolean deleteFile(String name) { return file(name).delete(); }

    @Override
    public File getFileStreamPath(String name) { return file(name); }

    @Override
    public String[] fileList() {
        // File.list returns null when the directory cannot be read, and that is mapped to an empty
        // array as callers of fileList expect.
        String[] result = getFilesDir().list();
        return result == null ? new String[0] : result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        return super.openOrCreateDatabase(environment.preferenceName(name), mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        return super.openOrCreateDatabase(environment.preferenceName(name), mode, factory, handler);
    }

    @Override
    public boolean deleteDatabase(String name) {
        return super.deleteDatabase(environment.preferenceName(name));
    }

    @Override
    public Context getApplicationContext() {
        Context app = super.getApplicationContext();
        // The application is returned unwrapped only while it is MelrivoApplication and the global
        // policy is still this one.
        if (app instanceof MelrivoApplication && AppEnvironment.policy() == environment) return app;
        // If the application context is the wrapped base, this wrapper is returned instead of a
        // second wrapper around the same base.
        return app == getBaseContext() ? this : new EnvironmentContext(app, environment);
    }
}
