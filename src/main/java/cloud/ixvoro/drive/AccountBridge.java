/*
 * Talks to a companion account app through its content provider. Each provider method call first
 * checks that the provider at AUTHORITY is owned by PACKAGE and signed with this app's
 * certificate, then returns the Bundle from the call, with null meaning a refusal or a runtime
 * error. organizations parses a JSON string from that Bundle, and claims reads a token's payload
 * locally.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class AccountBridge {
    static final String AUTHORITY = "com.ixvoro.account.session";
    static final String PACKAGE = "com.ixvoro.account";
    static final Uri URI = Uri.parse("content://" + AUTHORITY);

    private AccountBridge() {}

    /**
     * True only when the provider for AUTHORITY belongs to PACKAGE, signed with this app's own
     * certificate; any runtime error from the package manager counts as not installed.
     */
    static boolean available(Context context) {
        try { ProviderInfo provider = context.getPackageManager().resolveContentProvider(AUTHORITY, 0); return provider != null && PACKAGE.equals(provider.packageName) && context.getPackageManager().checkSignatures(context.getPackageName(), PACKAGE) == PackageManager.SIGNATURE_MATCH; }
        catch (RuntimeException error) { return false; }
    }

    /**
     * Returns null both when the provider check fails and when the call throws a runtime error, so
     * callers cannot tell the two apart.
     */
    private static Bundle call(Context context, String method, String arg) {
        if (!available(context)) return null;
        try { return context.getContentResolver().call(URI, method, arg, null); }
        catch (RuntimeException error) { return null; }
    }

    static Bundle session(Context context, String intent) { return call(context, "session", intent); }
    static Bundle account(Context context) { return call(context, "account", null); }

    static JSONArray organizations(Context context) {
        Bundle result = call(context, "organizations", null);
        // A missing Bundle, a Bundle without the key (through the "[]" default) and unparsable
        // JSON all give an empty array.
        if (result == null) return new JSONArray();
        try { return new JSONArray(result.getString("organizations", "[]")); }
        catch (JSONException error) { return new JSONArray(); }
    }

    /**
     * Null when the package has no launch activity or the package manager throws.
     */
    static Intent launch(Context context) {
        try { return context.getPackageManager().getLaunchIntentForPackage(PACKAGE); }
        catch (RuntimeException error) { return null; }
    }

    // Reads the payload part of a JWT without verifying its signature.
    static JSONObject claims(String token) {
        // A null token or an undecodable payload lands in the catch and yields an empty object.
        try {
            String[] parts = token.split("\\.");
            // split drops trailing empty strings, so "a.b." gives two parts and an empty object,
            // as does any other shape than header.payload.signature.
            if (parts.length != 3) return new JSONObject();
            byte[] body = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP);
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception ignored) { return new JSONObject(); }
    }
}
