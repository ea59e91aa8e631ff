/*
 * Handles sign-in and access tokens for the drive client. login stores the state, PKCE verifier,
 * nonce and start time. callback must consume them within ten minutes, exchange the code, check
 * the ID token claims and pass the response to accept. token returns the cached access token;
 * failing that, it tries the account bridge unless paused, then redeems the refresh token that
 * seal keeps encrypted with a keystore AES-GCM key. LOCK serializes these paths over static fields
 * shared by every instance.
 */
package cloud.ixvoro.drive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class DriveSession {
  static final String ISSUER = "https://sso.veltrano.example/realms/veltrano";
  static final String CLIENT = "YOUR_CLIENT_ID";
  static final String AUDIENCE = "YOUR_AUDIENCE_ID";
  static final String REDIRECT = "com.veltrano.drive://oauth/callback";
  static final String OK = "ok";
  static final String SIGN_IN = "sign_in_required";
  static final String UNAVAILABLE = "unavailable";
  /**
   * access and expires are static, so every instance shares one cached token; expires is a
   * wall-clock deadline in milliseconds.
   */
  private static final Object LOCK = new Object();
  private static String access;
  private static long expires;
  private final Context context;
  private final SharedPreferences prefs;

  DriveSession(Context context) {
    Context application = context.getApplicationContext();
    this.context = application == null ? context : application;
    this.prefs = context.getSharedPreferences("drive-session", Context.MODE_PRIVATE);
  }

  /**
   * 32 random bytes give 43 URL-safe characters without padding, used for the state, the PKCE
   * verifier and the nonce.
   */
  private static String random() {
    byte[] value = new byte[32];
    new SecureRandom().nextBytes(value);
    return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  Intent login() throws Exception {
    String state = random();
    String verifier = random();
    String nonce = random();
    // Committed synchronously so the pending login is stored before the intent is returned;
    // login_at starts the ten-minute window that callback enforces.
    prefs.edit()
        .putString("state", state)
        .putString("verifier", verifier)
        .putString("nonce", nonce)
        .putLong("login_at", System.currentTimeMillis())
        .commit();
    // Only the verifier is stored; callback sends it so the server can recompute this SHA-256
    // challenge.
    byte[] challenge = MessageDigest.getInstance("SHA-256")
        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
    Uri authorize = Uri.parse(ISSUER + "/protocol/openid-connect/auth").buildUpon()
        .appendQueryParameter("client_id", CLIENT)
        .appendQueryParameter("redirect_uri", REDIRECT)
        .appendQueryParameter("response_type", "code")
        .appendQueryParameter("scope", "openid profile email offline_access")
        .appendQueryParameter("state", state)
        .appendQueryParameter("nonce", nonce)
        .appendQueryParameter("code_challenge",
            Base64.encodeToString(challenge, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING))
        .appendQueryParameter("code_challenge_method", "S256")
        .build();
    return new Intent(Intent.ACTION_VIEW, authorize);
  }

  void callback(Uri uri) throws Exception {
    synchronized (LOCK) {
      // Rejects a response whose address without its query differs from REDIRECT, one with no
      // pending login or a different state, or one arriving more than 600 000 ms (ten minutes)
      // after login.
      if (!REDIRECT.equals(uri.buildUpon().clearQuery().build().toString())
          || !prefs.contains("state")
          || !prefs.getString("state", "").equals(uri.getQueryParameter("state"))
          || System.currentTimeMillis() - prefs.getLong("login_at", 0) > 600_000) {
        throw new Exception("Réponse de connexion invalide.");
      }
      String verifier = prefs.getString("verifier", "");
      String nonce = prefs.getString("nonce", "");
      // The pending values are removed before the code is checked, so each state is accepted at
      // most once, even for a cancelled response.
      prefs.edit().remove("state").remove("verifier").remove("nonce").commit();
      String code = uri.getQueryParameter("code");
      if (code == null) throw new Exception("Connexion annulée.");
      JSONObject token = DriveApi.form(ISSUER + "/protocol/openid-connect/token",
          "grant_type=authorization_code&client_id=" + CLIENT
              + "&redirect_uri=" + Uri.encode(REDIRECT)
              + "&code=" + Uri.encode(code)
              + "&code_verifier=" + Uri.encode(verifier));
      // The middle of the three dot-separated segments is decoded as base64url JSON to read the
      // claims.
      String[] parts = token.getString("id_token").split("\\.");
      if (parts.length != 3) throw new Exception("Identité invalide.");
      JSONObject id = new JSONObject(new String(Base64.decode(parts[1],
          Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8));
      // aud may be a string or an array; drive is true when CLIENT equals the string or any
      // element.
      Object audience = id.opt("aud");
      boolean drive = CLIENT.equals(audience);
      if (audience instanceof JSONArray) {
        for (int i = 0; i < ((JSONArray) audience).length(); i++)
          drive |= CLIENT.equals(((JSONArray) audience).optString(i));
      }
      // exp is in seconds; a missing exp reads as 0 and fails the check.
      if (!ISSUER.equals(id.optString("iss")) || !drive || !nonce.equals(id.optString("nonce"))
          || id.optLong("exp") * 1000 < System.currentTimeMillis()) {
        throw new Exception("Identité expirée ou invalide.");
      }
      prefs.edit()
          .putString("subject", id.getString("sub"))
          .putString("name", id.optString("name", "Mon Drive"))
          .commit();
      accept(token);
    }
  }

  /**
   * When fromAccount returns OK it has already set access, which the final return then uses.
   */
  String token() throws Exception {
    synchronized (LOCK) {
      if (access != null && System.currentTimeMillis() < expires) return access;
      String account = paused() ? UNAVAILABLE : fromAccount();
      if (!OK.equals(account)) {
        String value = prefs.getString("refresh", null);
        // Without a refresh token, the message follows the bridge result: sign-in required,
        // earlier bridge use meaning a temporary outage, or otherwise the drive's own sign-in.
        if (value == null) {
          if (SIGN_IN.equals(account))
            throw new Exception("Connectez-vous dans Veltrano Account.");
          if (prefs.getBoolean("account-bridge", false))
            throw new Exception("Veltrano Account est momentanément indisponible. Réessayez.");
          throw new Exception("Connectez-vous à Veltrano Drive.");
        }
        JSONObject token = DriveApi.form(ISSUER + "/protocol/openid-connect/token",
            "grant_type=refresh_token&client_id=" + CLIENT
                + "&refresh_token=" + Uri.encode(unseal(value)));
        accept(token);
      }
      return access;
    }
  }

  /**
   * Runs under LOCK, which is re-entered when token calls it. A null bundle gives UNAVAILABLE, and
   * a bundle without a token gives its error string; a sign-in error also ends bridge mode.
   */
  String fromAccount() {
    synchronized (LOCK) {
      Bundle result = AccountBridge.session(context, AUDIENCE);
      if (result == null) return UNAVAILABLE;
      String value = result.getString("access_token");
      if (value == null || value.isEmpty()) {
        String error = result.getString("error", "temporarily_unavailable");
        if (SIGN_IN.equals(error)) prefs.edit().remove("account-bridge").commit();
        return error;
      }
      JSONObject id = AccountBridge.claims(value);
      long now = System.currentTimeMillis();
      long expiry = id.optLong("exp") * 1_000;
      String previous = subject();
      String current = result.getString("subject", id.optString("sub", ""));
      SharedPreferences.Editor edit = prefs.edit()
          .putBoolean("account-bridge", true)
          .putString("name", id.optString("name", result.getString("email", "Mon Drive")));
      // A different subject drops the previous account's refresh token; an empty subject leaves
      // both as they are.
      if (!current.isEmpty()) {
        if (!current.equals(previous)) edit.remove("refresh");
        edit.putString("subject", current);
      }
      edit.commit();
      access = value;
      // The token is cached for at most 60 s and the cache ends 5 s before exp: exp 30 s ahead
      // gives now + 25 s, and exp ten minutes ahead or absent gives now + 60 s.
      expires = expiry > 0 ? Math.min(now + 60_000, expiry - 5_000) : now + 60_000;
      return OK;
    }
  }

  String subject() {
    return prefs.getString("subject", "");
  }

  String name() {
    return prefs.getString("name", "");
  }

  boolean bridged() {
    return prefs.getBoolean("account-bridge", false);
  }

  boolean connected() {
    return prefs.getBoolean("account-bridge", false) || prefs.contains("refresh");
  }

  /**
   * While set, token skips the bridge and relies on the refresh token.
   */
  boolean paused() {
    return prefs.getBoolean("account-paused", false);
  }

  void resume() {
    prefs.edit().remove("account-paused").commit();
  }

  /**
   * Callers hold LOCK. A response without a refresh token keeps the stored one. Lifetime is
   * expires_in minus 30 s, floored at 0: 300 gives 270 s, a missing value gives 30 s, and 20 gives
   * 0, so the next token call fetches again.
   */
  private void accept(JSONObject token) throws Exception {
    String refresh = token.optString("refresh_token", "");
    if (!refresh.isEmpty()) prefs.edit().putString("refresh", seal(refresh)).commit();
    access = token.getString("access_token");
    expires = System.currentTimeMillis()
        + Math.max(0, token.optLong("expires_in", 60) - 30) * 1_000;
  }

  void logout() {
    synchronized (LOCK) {
      boolean bridge = prefs.getBoolean("account-bridge", false);
      access = null;
      expires = 0;
      // clear drops the subject, refresh token and any pending login; the pause flag is written
      // afterwards so the bridge is not reused silently.
      SharedPreferences.Editor edit = prefs.edit().clear();
      if (bridge) edit.putBoolean("account-paused", true);
      edit.commit();
    }
  }

  private SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    String alias = "ixvoro-drive-session";
    if (!store.containsAlias(alias)) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) store.getKey(alias, null);
  }

  /**
   * The result is the base64 IV, a colon, then the base64 ciphertext with its tag; each call gets
   * a fresh IV.
   */
  private String seal(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
        + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
        Base64.NO_WRAP);
  }

  /**
   * A tampered value or lost key makes doFinal throw, and the error surfaces through token.
   */
  private String unseal(String value) throws Exception {
    String[] parts = value.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
        Base64.decode(parts[0], Base64.NO_WRAP)));
    return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)),
        StandardCharsets.UTF_8);
  }
}
