/*
 * Checks a signed RS256 license token whose header, payload and signature arrive already split and
 * decoded, and returns the payload claims when every check passes. Checks run in a fixed order:
 * header fields first, then the RSA signature over the signing input, then issuer, audience,
 * version, device and subject, then the issue and expiry window. Rejections throw InvalidToken
 * carrying a reason code.
 */
package com.ixtavo.nodastep;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class LicenseTokenVerifier {
    /**
     * The reason is one of INVALID_CODE, CLOCK_INVALID or LICENSE_EXPIRED, so callers can tell a
     * bad token from a clock problem or an expired license.
     */
    static final class InvalidToken extends Exception {
        final String reason;
        InvalidToken(String reason) { super(reason); this.reason = reason; }
    }

    static JSONObject verify(String signingInput, byte[] headerBytes, byte[] payloadBytes,
                             byte[] signature, byte[] publicKeyDer, String deviceId, long nowSeconds,
                             boolean allowOfflineClock) throws Exception {
        JSONObject header = new JSONObject(new String(headerBytes, StandardCharsets.UTF_8));
        if (!"RS256".equals(header.optString("alg")) || !"JWT".equals(header.optString("typ"))) {
            throw new InvalidToken("INVALID_CODE");
        }
        PublicKey key = KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(publicKeyDer));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the exact text that was signed, taken as ASCII, so it must be
        // passed unchanged rather than rebuilt from the parsed JSON.
        verifier.update(signingInput.getBytes(StandardCharsets.US_ASCII));
        if (!verifier.verify(signature)) throw new InvalidToken("INVALID_CODE");

        JSONObject payload = new JSONObject(new String(payloadBytes, StandardCharsets.UTF_8));
        // getString and getInt throw JSONException for a missing or mistyped claim, which leaves
        // as a plain exception, not as InvalidToken. The subject must be exactly 36 characters of
        // lowercase hex digits and hyphens.
        if (!"nodastep-license-service".equals(payload.getString("iss")) ||
            !"com.ixtavo.nodastep".equals(payload.getString("aud")) ||
            payload.getInt("version") != 1 || !deviceId.equals(payload.getString("deviceId")) ||
            !payload.getString("sub").matches("[a-f0-9-]{36}")) throw new InvalidToken("INVALID_CODE");
        long issuedAt = payload.getLong("iat"), expiresAt = payload.getLong("exp");
        // A token may be valid for at most 604800 seconds, which is seven days. For example, iat
        // 1000 with exp 605801 is rejected.
        if (issuedAt <= 0 || expiresAt <= issuedAt || expiresAt - issuedAt > 604800) {
            throw new InvalidToken("INVALID_CODE");
        }
        // With the offline flag set, the window checks above still apply but the device clock is
        // ignored. Otherwise up to 300 seconds of clock skew is allowed before a future iat is
        // refused.
        if (!allowOfflineClock) {
            if (issuedAt > nowSeconds + 300) throw new InvalidToken("CLOCK_INVALID");
            if (nowSeconds >= expiresAt) throw new InvalidToken("LICENSE_EXPIRED");
        }
        return payload;
    }
}
