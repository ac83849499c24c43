/*
 * Verifies the RSA signature over the raw payload bytes first, and only then parses the payload as
 * JSON and checks its fields. It checks schema, product, channel, time window, version format,
 * size, application id, hash format, exact download URL and notes. Any mismatch throws
 * InvalidRelease. The Android entry is returned with an added available flag.
 */
package com.ixtavo.nodastep;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class ReleaseManifestVerifier {
    static final class InvalidRelease extends Exception {
        InvalidRelease() { super("No se pudo verificar la publicación."); }
    }

    static JSONObject verify(byte[] payload, byte[] signature, byte[] publicKeyDer, long now, int currentCode, String currentVersion, int highestCode) throws Exception {
        // Size limits run before any crypto. An empty payload is refused, while an empty signature
        // just fails verification.
        if (payload.length == 0 || payload.length > 32768 || signature.length > 1024) throw new InvalidRelease();
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKeyDer)));
        verifier.update(payload);
        if (!verifier.verify(signature)) throw new InvalidRelease();
        JSONObject root = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        if (readInteger(root, "schemaVersion") != 1L || !"nodastep".equals(root.getString("product")) || !"stable".equals(root.getString("channel"))) throw new InvalidRelease();
        long publishedAt = readInteger(root, "publishedAt"), expiresAt = readInteger(root, "expiresAt");
        // publishedAt may be up to 300 seconds ahead of now: with now at 1000, 1300 passes and
        // 1301 fails. The validity window may not exceed 63,244,800 seconds.
        if (publishedAt > now + 300 || expiresAt <= now || expiresAt <= publishedAt || expiresAt - publishedAt > 63_244_800L) throw new InvalidRelease();
        JSONObject release = root.getJSONObject("releases").getJSONObject("android");
        String version = release.getString("version");
        // Three dot-separated parts from 0 to 9999 without leading zeros, so 1.02.0 and 10000.0.0
        // fail.
        if (!version.matches("(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})\\.(0|[1-9][0-9]{0,3})")) throw new InvalidRelease();
        long code = readInteger(release, "versionCode"), size = readInteger(release, "size");
        // A code equal to highestCode passes, and only lower ones are refused.
        if (code < 1 || code > Integer.MAX_VALUE || code < highestCode || size < 1 || size > 262_144_000L || !"com.ixtavo.nodastep".equals(release.getString("applicationId")) || !release.getString("sha256").matches("[a-f0-9]{64}") || !release.getString("url").equals("https://vendor.example/nodastep/releases/NodaSTEP-Android-v" + version + ".apk")) throw new InvalidRelease();
        JSONObject notes = release.getJSONObject("notes");
        for (String language : new String[] { "es", "en" }) {
            Object note = notes.get(language);
            if (!(note instanceof String) || ((String) note).length() > 2000) throw new InvalidRelease();
        }
        // Both the code and the version must exceed the installed build. Code 12 with version
        // 1.2.0, against an installed 11 with 1.2.0, gives false.
        release.put("available", code > currentCode && compareVersion(version, currentVersion) > 0);
        return release;
    }

    private static long readInteger(JSONObject object, String key) throws Exception {
        Object value = object.get(key);
        // Accepts whole numbers of any Number type, so 3.0 reads as 3, while 3.5, NaN or a quoted
        // "3" fail.
        if (!(value instanceof Number) || !Double.isFinite(((Number) value).doubleValue()) || ((Number) value).doubleValue() != ((Number) value).longValue()) throw new InvalidRelease();
        return ((Number) value).longValue();
    }

    private static int compareVersion(String left, String right) throws InvalidRelease {
        String[] a = left.split("\\."), b = right.split("\\.");
        // Parts compare as numbers, so 1.10.0 is greater than 1.9.0. A non-numeric part in
        // currentVersion throws NumberFormatException.
        if (a.length != 3 || b.length != 3) throw new InvalidRelease();
        for (int index = 0; index < 3; index++) {
            int value = Integer.compare(Integer.parseInt(a[index]), Integer.parseInt(b[index]));
            if (value != 0) return value;
        }
        return 0;
    }
}
