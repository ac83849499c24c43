/*
 * Checks which activation URLs yield a code: one accepted spelling and a list of near-misses that
 * must all give null.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

    @Test
    public void activationCodeFromUrl() {
        // Scheme and host match in any case, and the dashed lowercase key comes back as the 26
        // uppercase letters.
        assertEquals(CODE, MainActivity.activationCodeFromUrl("NodaStep://ACTIVATE#abcd-efgh-ijkl-mnop-qrst-uvwx-yz"));
        // Refused in turn: a port, user info, a query, a path, a fragment padded with 83 spaces,
        // another scheme, another host and a code one letter short.
        for (String refused : new String[] {
            "nodastep://activate:443#" + CODE, "nodastep://user@activate#" + CODE, "nodastep://activate?x=1#" + CODE,
            "nodastep://activate/path#" + CODE, "nodastep://activate#" + CODE + " ".repeat(83),
            "https://activate#" + CODE, "nodastep://other#" + CODE, "nodastep://activate#" + CODE.substring(1),
        }) {
            assertNull(refused, MainActivity.activationCodeFromUrl(refused));
        }
    }
}
