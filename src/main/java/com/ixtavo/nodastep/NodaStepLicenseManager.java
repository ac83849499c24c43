/*
 * Keeps a device-bound license lease. A three-part signed token is fetched from the license
 * server, checked by LicenseTokenVerifier against the built-in public key and this installation's
 * key-derived device id, and stored in private preferences along with time anchors. status trusts
 * a recently checked token without network, otherwise renews it through request, and falls back to
 * offline verification when the server is unreachable. request signs a server challenge with an
 * Android Keystore EC key, and post does the bounded HTTPS exchange. Entry points serialize on one
 * static lock, and a static flag blocks trust after a lease write that could not be committed
 * back.
 */
package com.ixtavo.nodastep;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class NodaStepLicenseManager {

  /**
   * Carries a machine-readable code such as REVOKED, UNAVAILABLE or CLOCK_INVALID next to the
   * user-facing message; status branches on the code and the plugin forwards it as the rejection
   * code.
   */
  static final class LicenseError extends Exception {
    final String code;

    LicenseError(String code, String message) {
      super(message);
      this.code = code;
    }
  }

  private static final String LICENSE_URL = "https://activation-server.example";
  private static final String LICENSE_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCSH7SRXRPhrGRXZFUgtrCvKhLEgC5DrAkE8nR9brtF_ufN_FNjC4eHZER6qPb_dIfH-fWB2NNhHvum9cBhEaVs6CVzsGQq1ovKmqDJHMtiWQo034AUdxzMFNQK7FL7rebjJGtyXC1VSrcJPRcqY4QOlYFrFOisVjWkur-7NuPp739QjdxLM2mP-MUEEp--sx1gqrITe84M-ywsMl-gNZD7v4FkCXdI_c6lrSAAn-fYq5ulTNeU21rlH9XaLVZeJlFD61Jn0MDGhHI70bVI0xajAcMShXChQd9iUiN-LQA9fuuS1WVSV8gyN2oPBxbCMb0vHNSiBEIE_ESjGrhlYFbdtZJb9xhT9urvDSwldxAo3xOqIF4mHTCfaVH2RwKVsutrf2IU97hkGwgV-xVZDdP-r0DW9OjdZ-qExcDvyZ-WWPxA2FVh4m2SKgKxo6cCmbQM5hdJgLbp-8Mfd2wPesueSmCQrteErnqmt402tUqTcie_HjtbrDp3OnFBxvf-EulfvxG97rgd4cBI-cZOlVQEGW";
  private static final String KEY_ALIAS = "nodastep_installation_v1";
  /**
   * URL-safe alphabet with no wrapping or padding, matching the [A-Za-z0-9_-] token parts accepted
   * by verify.
   */
  private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
  /**
   * Shared by every instance because the plugin builds a new manager per call, while all of them
   * touch the same preferences file and the static recovery fields below.
   */
  private static final Object LOCK = new Object();
  /**
   * Set when a lease write failed and the earlier values could not be committed back; while set,
   * hasValidLicense, status and createTransfer refuse to trust storage. Only a successful commit
   * in saveLeaseLocked clears it.
   */
  private static boolean leaseStorageUncertain;
  /**
   * Preferences as they were before the first failed write in a run of failures, kept across later
   * failures so each retry restores the last good state rather than a half-written one.
   */
  private static Map<String, ?> leaseRecoverySnapshot;
  private final Context context;
  private final SharedPreferences preferences;

  NodaStepLicenseManager(Context context) {
    this.context = context.getApplicationContext();
    this.preferences = this.context.getSharedPreferences("nodastep_license_v1", Context.MODE_PRIVATE);
  }

  /**
   * Leaves context null, so an instance built this way suits only paths that never reach
   * bootCount.
   */
  NodaStepLicenseManager(SharedPreferences preferences) {
    this.context = null;
    this.preferences = preferences;
  }

  /**
   * Local-only check with no network: expiry is judged against trustedNow, and any failure,
   * including a missing token (the empty default fails verify), yields false.
   */
  static boolean hasValidLicense(Context context) {
    synchronized (LOCK) {
      if (leaseStorageUncertain) return false;
      try {
        NodaStepLicenseManager manager = new NodaStepLicenseManager(context);
        manager.verify(manager.preferences.getString("token", ""), false);
        return true;
      } catch (Exception ignored) {
        return false;
      }
    }
  }

  /**
   * Cached path: a token that verifies and a last_check within 60 s (immediate) or 21600 s is
   * returned without network. Example: last_check 1000 and trusted now 5000 give age 4000, so
   * status answers from storage but refresh contacts the server. A negative age means the clock
   * fell behind the last check and forces renewal.
   */
  JSObject status(boolean immediate) throws Exception {
    synchronized (LOCK) {
      if (leaseStorageUncertain) return state(false, 0, false, "UNAVAILABLE");
      if (LICENSE_URL.isEmpty() || LICENSE_PUBLIC_KEY.isEmpty()) {
        return state(false, 0, false, "SERVER_CONFIG");
      }
      String token = preferences.getString("token", "");
      if (token.isEmpty()) return state(false, 0, false, null);
      JSONObject current = null;
      try { current = verify(token, false); } catch (Exception ignored) {}
      long age;
      // A rolled-back clock from trustedNow makes age Long.MAX_VALUE, so the cached path is
      // skipped and renewal is tried.
      try { age = trustedNow() - preferences.getLong("last_check", 0); }
      catch (LicenseError error) { age = Long.MAX_VALUE; }
      if (current != null && age >= 0 && age < (immediate ? 60 : 6 * 3600)) {
        return state(true, current.getLong("exp"), false, null);
      }
      try {
        // Renewal accepts an expired token because only its sub claim is needed to name the
        // license to the server.
        JSONObject expired = verify(token, true);
        JSONObject renewed = request("renew", expired.getString("sub"));
        return accept(renewed.getString("token"));
      } catch (LicenseError error) {
        // The server rejected the token or license, so the stored token is dropped and later calls
        // stop sending it; BAD_SIGNATURE and INVALID_LICENSE both surface as INVALID_CODE.
        if (error.code.equals("REVOKED") || error.code.equals("INVALID_LICENSE") ||
            error.code.equals("BAD_SIGNATURE")) {
          preferences.edit().remove("token").commit();
          return state(false, 0, false, error.code.equals("REVOKED") ? "REVOKED" : "INVALID_CODE");
        }
        // Transient codes and IOException fall through to the offline check below; any other code
        // is reported as-is with no offline fallback.
        if (!error.code.equals("UNAVAILABLE") &&
            !error.code.equals("RATE_LIMITED") &&
            !error.code.equals("CHALLENGE_EXPIRED")) {
          return state(false, 0, false, error.code);
        }
      } catch (IOException ignored) {
        // Sin conexión: se sigue con la licencia guardada.
      }
      // Checked again because a failed saveLease inside accept may have set the flag during this
      // call.
      if (leaseStorageUncertain) return state(false, 0, false, "UNAVAILABLE");
      try {
        // The token must still be unexpired by trustedNow; offline=true tells the caller no server
        // confirmed it on this call.
        JSONObject offline = verify(token, false);
        return state(true, offline.getLong("exp"), true, null);
      } catch (LicenseError error) {
        return state(false, 0, true, error.code);
      } catch (Exception ignored) {
        return state(false, 0, false, "INVALID_CODE");
      }
    }
  }

  /**
   * Goes straight to the server without the leaseStorageUncertain check; a successful save in
   * accept is what clears that flag.
   */
  JSObject activate(String code) throws Exception {
    synchronized (LOCK) {
      JSONObject response = request("activate", normalizeActivationCode(code));
      return accept(response.getString("token"));
    }
  }

  JSObject createTransfer() throws Exception {
    synchronized (LOCK) {
      if (leaseStorageUncertain) {
        throw new LicenseError("UNAVAILABLE", "No se pudo comprobar la licencia.");
      }
      String token = preferences.getString("token", "");
      // The stored token may be expired, since only its sub is used; an empty token fails here
      // with INVALID_CODE.
      JSONObject claims = verify(token, true);
      JSONObject response = request("transfer", claims.getString("sub"));
      try {
        long expiresAt = response.getLong("expiresAt");
        String transferUrl = response.getString("transferUrl");
        // An IllegalArgumentException raised anywhere in this block, including by
        // TransferLink.validate with the current wall time in seconds, becomes UNAVAILABLE.
        String code = TransferLink.validate(
            response.getString("transferCode"),
            transferUrl,
            expiresAt,
            System.currentTimeMillis() / 1000L
        );
        JSObject result = new JSObject();
        result.put("transferCode", code);
        result.put("expiresAt", expiresAt);
        result.put("transferUrl", transferUrl);
        return result;
      } catch (IllegalArgumentException error) {
        throw new LicenseError("UNAVAILABLE", "No se pudo preparar el cambio de dispositivo.");
      }
    }
  }

  /**
   * Length is checked before trimming, so surrounding whitespace counts toward 64. A UUID is
   * returned lowercased; otherwise the input is uppercased, stripped of whitespace and hyphens,
   * and must be exactly 26 characters from A-Z and 2-7. Example: "abcde fghij-klmno pqrst uvwxyz"
   * becomes "ABCDEFGHIJKLMNOPQRSTUVWXYZ".
   */
  static String normalizeActivationCode(String value) throws LicenseError {
    if (value == null || value.length() > 64) {
      throw new LicenseError("INVALID_CODE", "Clave no válida.");
    }
    String input = value.trim();
    if (input.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
      return input.toLowerCase(Locale.ROOT);
    }
    String normalized = input.toUpperCase(Locale.ROOT).replaceAll("[\\s-]", "");
    if (!normalized.matches("[A-Z2-7]{26}")) {
      throw new LicenseError("INVALID_CODE", "Clave no válida.");
    }
    return normalized;
  }

  /**
   * Verified with allowExpired so the device clock, which is what is being tested, plays no part;
   * iat then becomes the server anchor. Example: iat 10000 and wall 10400 differ by 400 > 300, so
   * CLOCK_INVALID is thrown and nothing is saved.
   */
  private JSObject accept(String token) throws Exception {
    JSONObject claims = verify(token, true);
    long serverAnchor = claims.getLong("iat");
    long wall = System.currentTimeMillis() / 1000L;
    if (Math.abs(wall - serverAnchor) > 300) {
      throw new LicenseError("CLOCK_INVALID", "Corrige la fecha y hora del dispositivo.");
    }
    // Uptime seconds and boot count are stored so trustedNow can advance server time by uptime
    // within the same boot.
    saveLease(preferences, token, serverAnchor,
        android.os.SystemClock.elapsedRealtime() / 1000L, bootCount());
    return state(true, claims.getLong("exp"), false, null);
  }

  static void saveLease(
      SharedPreferences preferences,
      String token,
      long serverAnchor,
      long elapsedAnchor,
      int bootAnchor
  ) throws LicenseError {
    synchronized (LOCK) {
      saveLeaseLocked(preferences, token, serverAnchor, elapsedAnchor, bootAnchor);
    }
  }

  /**
   * Takes a snapshot before writing so a failed commit can be rolled back; the rollback covers
   * exactly the six keys written here.
   */
  private static void saveLeaseLocked(
      SharedPreferences preferences,
      String token,
      long serverAnchor,
      long elapsedAnchor,
      int bootAnchor
  ) throws LicenseError {
    Map<String, ?> snapshot;
    try {
      // If reading fails, nothing has been written yet, so the uncertainty flag is left as it was.
      snapshot = new HashMap<>(preferences.getAll());
    } catch (RuntimeException error) {
      throw new LicenseError("UNAVAILABLE", "No se pudo guardar la activación.");
    }
    boolean committed = false;
    try {
      // time_floor and last_check are reset to server time, so status sees an age near zero right
      // after activation or renewal.
      SharedPreferences.Editor editor = preferences.edit().putString("token", token)
          .putLong("server_anchor", serverAnchor).putLong("elapsed_anchor", elapsedAnchor)
          .putInt("boot_anchor", bootAnchor).putLong("time_floor", serverAnchor)
          .putLong("last_check", serverAnchor);
      committed = editor.commit();
    } catch (RuntimeException ignored) {
      committed = false;
    }
    if (committed) {
      leaseStorageUncertain = false;
      leaseRecoverySnapshot = null;
      return;
    }
    // Only the first failure in a run captures the snapshot; a later snapshot could already hold
    // partial writes from the earlier failure.
    if (!leaseStorageUncertain) leaseRecoverySnapshot = snapshot;
    leaseStorageUncertain = true;
    try {
      // Only a committed rollback clears the flag; the apply fallbacks are best-effort and leave
      // status denied.
      if (restoreLease(preferences, leaseRecoverySnapshot).commit()) {
        leaseStorageUncertain = false;
        leaseRecoverySnapshot = null;
      } else {
        restoreLease(preferences, leaseRecoverySnapshot).apply();
      }
    } catch (RuntimeException ignored) {
      try {
        restoreLease(preferences, leaseRecoverySnapshot).apply();
      } catch (RuntimeException ignoredAgain) {
        // Las llamadas de status siguen denegadas hasta recibir commit=true.
      }
    }
    // Throws even when the rollback committed, so accept never reports success for a lease that
    // was not saved.
    throw new LicenseError("UNAVAILABLE", "No se pudo guardar la activación.");
  }

  /**
   * Resets the six lease keys to their snapshot values and removes those absent; the casts rely on
   * the types saveLeaseLocked writes for each key.
   */
  private static SharedPreferences.Editor restoreLease(
      SharedPreferences preferences,
      Map<String, ?> snapshot
  ) {
    SharedPreferences.Editor editor = preferences.edit();
    if (snapshot.containsKey("token")) {
      editor.putString("token", (String) snapshot.get("token"));
    } else {
      editor.remove("token");
    }
    for (String key : new String[]{
        "server_anchor", "elapsed_anchor", "time_floor", "last_check"
    }) {
      if (snapshot.containsKey(key)) {
        editor.putLong(key, (Long) snapshot.get(key));
      } else {
        editor.remove(key);
      }
    }
    if (snapshot.containsKey("boot_anchor")) {
      editor.putInt("boot_anchor", (Integer) snapshot.get("boot_anchor"));
    } else {
      editor.remove("boot_anchor");
    }
    return editor;
  }

  /**
   * Shape returned to the web layer: licensed, expiresAt as the exp claim or 0, offline, and
   * reason only when given.
   */
  private JSObject state(boolean licensed, long expiresAt, boolean offline, String reason) {
    JSObject result = new JSObject();
    result.put("licensed", licensed);
    result.put("expiresAt", expiresAt);
    result.put("offline", offline);
    if (reason != null) result.put("reason", reason);
    return result;
  }

  private int bootCount() {
    // Falls back to -1 when the setting is absent; a stored negative value makes trustedNow treat
    // boot continuity as unknown.
    return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
  }

  /**
   * Without a server anchor, wall time is returned. Within the same boot it returns the later of
   * wall time and anchor plus uptime since anchoring: anchor 1000, elapsed 50, uptime 350 and wall
   * 900 give 1300. Otherwise it falls back to time_floor: floor 5000 with wall 4600 throws
   * CLOCK_INVALID, while wall 4800 returns 5000.
   */
  private long trustedNow() throws LicenseError {
    long wall = System.currentTimeMillis() / 1000L;
    long anchor = preferences.getLong("server_anchor", 0);
    long elapsed = preferences.getLong("elapsed_anchor", 0);
    long uptime = android.os.SystemClock.elapsedRealtime() / 1000L;
    if (anchor == 0) return wall;
    int storedBoot = preferences.getInt("boot_anchor", -2);
    int currentBoot = bootCount();
    // Uptime below the stored uptime means the device rebooted, which also covers an unchanged
    // boot count.
    if (storedBoot < 0 || currentBoot != storedBoot || uptime < elapsed) {
      long floor = preferences.getLong("time_floor", anchor);
      if (wall < floor - 300) {
        throw new LicenseError("CLOCK_INVALID", "Corrige la fecha y hora y conéctate.");
      }
      return Math.max(wall, floor);
    }
    return Math.max(wall, anchor + (uptime - elapsed));
  }

  /**
   * Cheap shape checks come before decoding: at most 8192 chars and three non-empty base64url
   * parts. The -1 split limit keeps trailing empty parts, so "a.b." fails. The signing input is
   * header.payload exactly as received.
   */
  private JSONObject verify(String token, boolean allowExpired) throws Exception {
    if (token == null || token.isEmpty() || token.length() > 8192) {
      throw new LicenseError("INVALID_CODE", "Activa NodaSTEP.");
    }
    String[] parts = token.split("\\.", -1);
    if (parts.length != 3) {
      throw new LicenseError("INVALID_CODE", "Licencia no válida.");
    }
    for (String part : parts) {
      if (!part.matches("[A-Za-z0-9_-]+")) {
        throw new LicenseError("INVALID_CODE", "Licencia no válida.");
      }
    }
    // With allowExpired, trustedNow is not consulted, so a clock error cannot block renewal or
    // transfer.
    long now = allowExpired ? 0 : trustedNow();
    try {
      JSONObject claims = LicenseTokenVerifier.verify(
          parts[0] + "." + parts[1],
          Base64.decode(parts[0], B64),
          Base64.decode(parts[1], B64),
          Base64.decode(parts[2], B64),
          Base64.decode(LICENSE_PUBLIC_KEY, B64),
          deviceId(),
          now,
          allowExpired
      );
      // time_floor only ever rises; apply writes it asynchronously.
      if (!allowExpired) {
        // Guarda el mayor instante visto para detectar relojes atrasados.
        preferences.edit()
            .putLong("time_floor", Math.max(now, preferences.getLong("time_floor", 0)))
            .apply();
      }
      return claims;
    } catch (LicenseTokenVerifier.InvalidToken error) {
      // The verifier's reason becomes the code that status compares against REVOKED, BAD_SIGNATURE
      // and the rest.
      throw new LicenseError(error.reason, "La licencia no es válida o necesita renovación.");
    }
  }

  /**
   * Creates a P-256 signing key under a fixed alias on first use and reuses it afterwards; losing
   * the alias changes both deviceId and the public key sent to the server.
   */
  private java.security.KeyPair installationKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (!store.containsAlias(KEY_ALIAS)) {
      KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
      generator.initialize(new KeyGenParameterSpec.Builder(
              KEY_ALIAS,
              KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
          .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
          .setDigests(KeyProperties.DIGEST_SHA256)
          .build());
      generator.generateKeyPair();
    }
    PrivateKey priv = (PrivateKey) store.getKey(KEY_ALIAS, null);
    PublicKey pub = store.getCertificate(KEY_ALIAS).getPublicKey();
    return new java.security.KeyPair(pub, priv);
  }

  private String publicKey() throws Exception {
    return Base64.encodeToString(installationKey().getPublic().getEncoded(), B64);
  }

  /**
   * Lowercase hex of the SHA-256 of the encoded public key, always 64 characters.
   */
  private String deviceId() throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(installationKey().getPublic().getEncoded());
    StringBuilder output = new StringBuilder();
    for (byte item : digest) output.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
    return output.toString();
  }

  /**
   * Fetches a challenge for this action and device, then signs the lines NODASTEP/1, action,
   * nonce, device and body, e.g. "NODASTEP/1\nrenew\n<nonce>\n<device>\n<sub>". The body travels
   * as code for activate and as licenseId otherwise.
   */
  private JSONObject request(String action, String body) throws Exception {
    String device = deviceId();
    JSONObject challenge = post("/api/v1/challenge", new JSONObject()
        .put("action", action)
        .put("deviceId", device));
    String nonce = challenge.getString("challenge");
    String canonical = "NODASTEP/1\n" + action + "\n" + nonce + "\n" + device + "\n" + body;
    Signature signer = Signature.getInstance("SHA256withECDSA");
    signer.initSign(installationKey().getPrivate());
    signer.update(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8));

    JSONObject request = new JSONObject()
        .put("challenge", nonce)
        .put("deviceId", device)
        .put("publicKey", publicKey())
        .put("signature", Base64.encodeToString(signer.sign(), B64));
    request.put(action.equals("activate") ? "code" : "licenseId", body);
    return post("/api/v1/" + action, request);
  }

  private JSONObject post(String path, JSONObject payload) throws Exception {
    // Refuses a non-HTTPS base URL or an empty key before any network use.
    if (!LICENSE_URL.startsWith("https://") || LICENSE_PUBLIC_KEY.isEmpty()) {
      throw new LicenseError("SERVER_CONFIG", "Servicio de licencias pendiente.");
    }
    HttpsURLConnection connection = (HttpsURLConnection) new URL(LICENSE_URL + path).openConnection();
    connection.setConnectTimeout(5000);
    connection.setReadTimeout(8000);
    // Redirects are not followed; a 3xx is turned into UNAVAILABLE below.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    byte[] body = payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    connection.setFixedLengthStreamingMode(body.length);
    try {
      try (OutputStream output = connection.getOutputStream()) {
        output.write(body);
      }
      int code = connection.getResponseCode();
      if (code >= 500) throw new LicenseError("UNAVAILABLE", "Servicio no disponible.");
      if (code >= 300 && code < 400) throw new LicenseError("UNAVAILABLE", "Servicio no disponible.");
      // Error bodies are read too so the server's error code can be surfaced.
      InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
      if (stream == null) throw new IOException("No response body");
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = stream) {
        byte[] chunk = new byte[2048];
        for (int read; (read = input.read(chunk)) != -1; ) {
          // Stops at 16384 bytes so an oversized reply fails as IOException, which status treats
          // as offline.
          if (output.size() + read > 16384) throw new IOException("Response too large");
          output.write(chunk, 0, read);
        }
      }
      JSONObject json = new JSONObject(output.toString("UTF-8"));
      if (code >= 400) {
        // A missing error field yields UNAVAILABLE, which status treats as transient and answers
        // offline.
        throw new LicenseError(json.optString("error", "UNAVAILABLE"), "No se pudo validar la licencia.");
      }
      return json;
    } finally {
      connection.disconnect();
    }
  }
}
