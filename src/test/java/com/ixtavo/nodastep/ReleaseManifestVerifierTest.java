/*
 * Checks ReleaseManifestVerifier.verify against manifests signed here with a fresh RSA key, as if
 * version 3.5.1 with version code 37 were installed at NOW. Size and signature checks come first,
 * then the envelope and its dates, then each release field and whether the release counts as
 * newer. The check helper signs the JSON text and reduces the outcome to "available", "current" or
 * "invalid".
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReleaseManifestVerifierTest {
    /**
     * A fixed time in epoch seconds; the manifest dates and every boundary in these tests are
     * offsets from it.
     */
    private static final long NOW = 1_700_000_000L;
    private static KeyPair keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * A valid manifest whose download URL embeds the version, so the URL and version must change
     * together.
     */
    private static JSONObject manifest(String version, int code) throws Exception {
        JSONObject release = new JSONObject().put("version", version).put("versionCode", code).put("size", 1000)
            .put("applicationId", "com.ixtavo.nodastep").put("sha256", "ab".repeat(32))
            .put("url", "https://vendor.example/nodastep/releases/NodaSTEP-Android-v" + version + ".apk")
            .put("notes", new JSONObject().put("es", "Notas").put("en", "Notes"));
        return new JSONObject().put("schemaVersion", 1).put("product", "nodastep").put("channel", "stable")
            .put("publishedAt", NOW - 60).put("expiresAt", NOW + 86400)
            .put("releases", new JSONObject().put("android", release));
    }

    private static JSONObject manifest() throws Exception {
        return manifest("3.6.0", 38);
    }

    private static JSONObject release(JSONObject manifest) throws Exception {
        return manifest.getJSONObject("releases").getJSONObject("android");
    }

    private static byte[] sign(byte[] payload) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(payload);
        return signer.sign();
    }

    /**
     * highest is passed straight through; releaseFields shows that a versionCode below it is
     * refused.
     */
    private static JSONObject verify(byte[] payload, byte[] signature, int highest) throws Exception {
        return ReleaseManifestVerifier.verify(payload, signature, keys.getPublic().getEncoded(), NOW, 37, "3.5.1", highest);
    }

    /** "available", "current" or "invalid". */
    private static String check(JSONObject manifest, int highest) throws Exception {
        // The signature covers these exact bytes, so any change to the JSON after signing would
        // fail as a bad signature.
        byte[] payload = manifest.toString().getBytes(StandardCharsets.UTF_8);
        try {
            return verify(payload, sign(payload), highest).getBoolean("available") ? "available" : "current";
        } catch (ReleaseManifestVerifier.InvalidRelease error) {
            return "invalid";
        }
    }

    /**
     * With highest at 0, no version code is refused for being below it.
     */
    private static String check(JSONObject manifest) throws Exception {
        return check(manifest, 0);
    }

    @Test
    public void sizesAndSignatureComeFirst() throws Exception {
        // An empty payload is refused, and so is a 32769-byte one, even though each carries a
        // valid signature.
        assertThrows(ReleaseManifestVerifier.InvalidRelease.class, () -> verify(new byte[0], sign(new byte[0]), 0));
        byte[] large = new byte[32769];
        assertThrows(ReleaseManifestVerifier.InvalidRelease.class, () -> verify(large, sign(large), 0));
        byte[] payload = manifest().toString().getBytes(StandardCharsets.UTF_8);
        // A 1025-byte signature is refused before any parsing.
        assertThrows(ReleaseManifestVerifier.InvalidRelease.class, () -> verify(payload, new byte[1025], 0));
        // A bad signature over text that isn't JSON fails as a bad signature, not as bad JSON.
        byte[] text = "not json".getBytes(StandardCharsets.UTF_8);
        assertThrows(ReleaseManifestVerifier.InvalidRelease.class, () -> verify(text, sign("other".getBytes()), 0));
    }

    @Test
    public void envelopeAndDates() throws Exception {
        assertEquals("available", check(manifest()));
        // schemaVersion must be the number 1; the string "1" is refused.
        assertEquals("invalid", check(manifest().put("schemaVersion", 2)));
        assertEquals("invalid", check(manifest().put("schemaVersion", "1")));
        assertEquals("invalid", check(manifest().put("product", "other")));
        assertEquals("invalid", check(manifest().put("channel", "beta")));
        // publishedAt may be up to 300 seconds after NOW; 301 seconds is refused.
        assertEquals("available", check(manifest().put("publishedAt", NOW + 300)));
        assertEquals("invalid", check(manifest().put("publishedAt", NOW + 301)));
        // A manifest expiring exactly at NOW is already invalid.
        assertEquals("invalid", check(manifest().put("expiresAt", NOW)));
        // The span from publishedAt to expiresAt is capped: 63,244,000 + 800 = 63,244,800 seconds
        // (732 days) passes, one second more fails.
        assertEquals("available", check(manifest().put("publishedAt", NOW - 63_244_000L).put("expiresAt", NOW + 800)));
        assertEquals("invalid", check(manifest().put("publishedAt", NOW - 63_244_000L).put("expiresAt", NOW + 801)));
    }

    @Test
    public void releaseFields() throws Exception {
        // A version part with a leading zero is refused, as is a part of 10000.
        assertEquals("invalid", check(manifest("3.06.0", 38)));
        assertEquals("invalid", check(manifest("10000.0.0", 38)));
        // A versionCode of 38 below a highest of 39 is refused; a highest equal to the code still
        // passes.
        assertEquals("invalid", check(manifest(), 39));
        assertEquals("available", check(manifest(), 38));
        JSONObject fraction = manifest();
        // A fractional versionCode is refused rather than truncated.
        release(fraction).put("versionCode", 38.5);
        assertEquals("invalid", check(fraction));
        JSONObject application = manifest();
        release(application).put("applicationId", "com.other");
        assertEquals("invalid", check(application));
        JSONObject digest = manifest();
        // The digest must be lowercase hex; the same digest in uppercase is refused.
        release(digest).put("sha256", "AB".repeat(32));
        assertEquals("invalid", check(digest));
        JSONObject url = manifest();
        // A URL naming another version than the manifest's is refused.
        release(url).put("url", "https://vendor.example/nodastep/releases/NodaSTEP-Android-v3.7.0.apk");
        assertEquals("invalid", check(url));
        JSONObject notes = manifest();
        // A note that is not a string is refused, and so are notes of 2000 and 2001 characters.
        release(notes).getJSONObject("notes").put("en", 1);
        assertEquals("invalid", check(notes));
        release(notes).getJSONObject("notes").put("en", "n".repeat(2000)).put("es", "n".repeat(2001));
        assertEquals("invalid", check(notes));
    }

    @Test
    public void availableOnlyWhenCodeAndVersionAreHigher() throws Exception {
        // A release is available only when both the code and the version are higher: a higher code
        // alone or a higher version alone gives "current".
        assertEquals("current", check(manifest("3.5.1", 38)));
        assertEquals("current", check(manifest("3.6.0", 37)));
        // Version parts compare as numbers, so 3.5.10 is newer than the installed 3.5.1.
        assertEquals("available", check(manifest("3.5.10", 38)));
    }
}
