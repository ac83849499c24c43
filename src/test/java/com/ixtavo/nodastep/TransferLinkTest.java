/*
 * Tests TransferLink's static checks: code strips separators from a grouped code and rejects
 * lowercase, short or over-padded input; validate compares a code, a link and two times;
 * validateUrl accepts only the exact https link.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class TransferLinkTest {
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LINK = "https://vendor.example/nodastep/trasladar/#clave=" + CODE;

    @Test
    public void code() {
        assertEquals(CODE, TransferLink.code("ABCD-EFGH IJKL-MNOP QRST-UVWX YZ"));
        // 26 letters plus 38 dashes gives 64 characters, which is accepted; one more dash, 65, is
        // rejected.
        String padded = CODE + "-".repeat(38);
        assertEquals(CODE, TransferLink.code(padded));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.code(padded + "-"));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.code(CODE.toLowerCase()));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.code(CODE.substring(1)));
    }

    @Test
    public void validate() {
        long now = 1_700_000_000L;
        // The third argument must be later than now and at most 86,700 above it: now+86,700
        // passes, while now+86,701 and now itself fail.
        assertEquals(CODE, TransferLink.validate(CODE, LINK, now + 86_700L, now));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validate(CODE, LINK, now + 86_701L, now));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validate(CODE, LINK, now, now));
        // Only CODE holds an uppercase 'A', so the link now carries "BBCD…", which no longer
        // matches CODE.
        String other = LINK.replace('A', 'B');
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validate(CODE, other, now + 60, now));
    }

    @Test
    public void validateUrl() {
        assertEquals(LINK, TransferLink.validateUrl(LINK));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validateUrl(LINK + "A"));
        // Downgrading the scheme to http must fail.
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validateUrl(LINK.replace("https", "http")));
        assertThrows(IllegalArgumentException.class, () -> TransferLink.validateUrl(null));
    }
}
