/*
 * Validates 26-character transfer codes in the A-Z2-7 alphabet, and the links that carry them.
 */
package com.ixtavo.nodastep;

final class TransferLink {
    private static final String PREFIX = "https://vendor.example/nodastep/trasladar/#clave=";

    static String code(String value) {
        if (value == null || value.length() > 64) throw new IllegalArgumentException("Invalid transfer");
        // Spaces and hyphens are stripped after the 64-character cap. Lowercase is not converted,
        // so it fails.
        String normalized = value.replaceAll("[\\s-]", "");
        if (!normalized.matches("[A-Z2-7]{26}")) throw new IllegalArgumentException("Invalid transfer");
        return normalized;
    }

    static String validate(String value, String variable, long expiresAt, long now) {
        String code = code(value);
        // Expiry must be after now and at most 86,700 seconds ahead, and the link must equal the
        // prefix plus the normalized code.
        if (expiresAt <= now || expiresAt > now + 86_700L || !(PREFIX + code).equals(variable)) {
            throw new IllegalArgumentException("Invalid transfer");
        }
        return code;
    }

    static String validateUrl(String value) {
        if (value == null || !value.matches("https://vendor\\.example/nodastep/trasladar/#clave=[A-Z2-7]{26}")) {
            throw new IllegalArgumentException("Invalid transfer");
        }
        return value;
    }
}
