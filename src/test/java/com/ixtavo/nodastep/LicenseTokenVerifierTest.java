/*
 * Checks LicenseTokenVerifier.verify against tokens signed here with a fresh RSA key: header
 * fields, the signature over the exact signed text, each claim, the limit on token lifetime, and
 * the clock rules that the offline flag skips. The check helper builds and signs the token, then
 * reduces the outcome to "OK" or the InvalidToken reason.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class LicenseTokenVerifierTest {
    private static final String HEADER = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
    private static final String DEVICE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * A fixed issue time in epoch seconds; every "now" in the tests is an offset from it.
     */
    private static final long IAT = 1_700_000_000L;
    private static KeyPair keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    /**
     * A claim set that passes; each test changes a single claim to show which rule refuses it.
     */
    private static JSONObject claims() throws Exception {
        return new JSONObject().put("iss", "nodastep-license-service").put("aud", "com.ixtavo.nodastep")
            .put("version", 1).put("deviceId", DEVICE).put("sub", "123e4567-e89b-12d3-a456-426614174000")
            .put("iat", IAT).put("exp", IAT + 3600);
    }

    /** Signs header and claims as a token; the verifier gets the signed input with tamper appended. */
    private static String check(String header, JSONObject claims, String tamper, long now, boolean offline) throws Exception {
        // The verifier gets the decoded header and payload bytes alongside the signed text, so a
        // change to either can be tested apart from the signature.
        byte[] headerBytes = header.getBytes(StandardCharsets.UTF_8);
        byte[] payloadBytes = claims.toString().getBytes(StandardCharsets.UTF_8);
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String input = encoder.encodeToString(headerBytes) + "." + encoder.encodeToString(payloadBytes);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        // The signed input is base64url text and therefore pure ASCII.
        signer.update(input.getBytes(StandardCharsets.US_ASCII));
        try {
            // Tamper is appended only to the signed text, so with "x" the header and payload bytes
            // still match but the signature no longer covers the input.
            LicenseTokenVerifier.verify(input + tamper, headerBytes, payloadBytes, signer.sign(),
                keys.getPublic().getEncoded(), DEVICE, now, offline);
            return "OK";
        } catch (LicenseTokenVerifier.InvalidToken error) {
            return error.reason;
        }
    }

    /**
     * Uses the valid header, no tamper and online checking.
     */
    private static String check(JSONObject claims, long now) throws Exception {
        return check(HEADER, claims, "", now, false);
    }

    @Test
    public void headerAndSignature() throws Exception {
        assertEquals("OK", check(claims(), IAT));
        // The header must name RS256 and type JWT; another algorithm or type is refused even
        // though the signature itself is good.
        assertEquals("INVALID_CODE", check("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", claims(), "", IAT, false));
        assertEquals("INVALID_CODE", check("{\"alg\":\"RS256\",\"typ\":\"JOSE\"}", claims(), "", IAT, false));
        assertEquals("INVALID_CODE", check(HEADER, claims(), "x", IAT, false));
    }

    @Test
    public void claimsAndLifetime() throws Exception {
        assertEquals("INVALID_CODE", check(claims().put("iss", "other"), IAT));
        assertEquals("INVALID_CODE", check(claims().put("aud", "com.other"), IAT));
        assertEquals("INVALID_CODE", check(claims().put("version", 2), IAT));
        assertEquals("INVALID_CODE", check(claims().put("deviceId", DEVICE.replace('0', '1')), IAT));
        // The subject must be a lowercase UUID; the same UUID in uppercase is refused.
        assertEquals("INVALID_CODE", check(claims().put("sub", "123E4567-E89B-12D3-A456-426614174000"), IAT));
        // Expiry must come after issue and at most 604800 seconds (seven days) later: IAT+604800
        // passes, IAT+604801 fails, and exp equal to iat fails.
        assertEquals("INVALID_CODE", check(claims().put("exp", IAT), IAT));
        assertEquals("OK", check(claims().put("exp", IAT + 604800), IAT));
        assertEquals("INVALID_CODE", check(claims().put("exp", IAT + 604801), IAT));
    }

    @Test
    public void clock() throws Exception {
        // Online, now may be up to 300 seconds before issue (IAT-301 gives CLOCK_INVALID), and the
        // token expires at exp itself, so IAT+3599 passes and IAT+3600 is LICENSE_EXPIRED.
        assertEquals("OK", check(claims(), IAT - 300));
        assertEquals("CLOCK_INVALID", check(claims(), IAT - 301));
        assertEquals("OK", check(claims(), IAT + 3599));
        assertEquals("LICENSE_EXPIRED", check(claims(), IAT + 3600));
        // With offline set, both of those clock cases pass.
        assertEquals("OK", check(HEADER, claims(), "", IAT - 301, true));
        assertEquals("OK", check(HEADER, claims(), "", IAT + 3600, true));
    }
}
