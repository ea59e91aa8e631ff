package cloud.ixvoro.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Ixvoro Account app (package com.ixvoro.account): its session provider (authority
 * com.ixvoro.account.session) and its launch activity, installed in the Robolectric phone and signed
 * with the same certificate as Drive.
 * call("session", audience) answers an access token from the sign-in stand-in for the account
 * signed in there, or error sign_in_required with nobody, or temporarily_unavailable when down.
 */
public final class AccountApp extends ContentProvider {
    public static final String PACKAGE = "com.ixvoro.account", AUTHORITY = "com.ixvoro.account.session";
    /** The account signed in there, or null. */
    public volatile String account;
    /** When true, every call answers a passing failure. */
    public volatile boolean down;
    /** How many sessions the app asked for. */
    public volatile int calls;
    private DriveServer server;

    /** Installs the app in the phone, with nobody signed in. */
    public static AccountApp install(DriveServer server) {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = PACKAGE;
        provider.name = AccountApp.class.getName();
        provider.exported = true;
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.enabled = true;
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{provider};
        // The maker signs both apps with one certificate, which Drive checks before trusting it.
        Signature maker = new Signature("ixvoro".getBytes(StandardCharsets.UTF_8));
        info.signatures = new Signature[]{maker};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{maker};
        ComponentName launcher = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        AccountApp app = Robolectric.buildContentProvider(AccountApp.class).create(provider).get();
        app.server = server;
        return app;
    }

    @Override public Bundle call(String method, String audience, Bundle extras) {
        if (!"session".equals(method)) return null;
        calls++;
        Bundle result = new Bundle();
        String email = account;
        if (down) result.putString("error", "temporarily_unavailable");
        else if (email == null) result.putString("error", "sign_in_required");
        else {
            String token = server.accessToken(email);
            JSONObject claims = server.verify(token, "access");
            result.putString("access_token", token);
            result.putString("subject", claims.optString("sub"));
            result.putString("email", email);
        }
        return result;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
}
