/*
 * Tests activation-code normalization and how saveLease acts when a commit reports failure.
 * failingCommits wraps the real preferences so every edit is still written but commit returns
 * false while the failing field is set, letting the test see both what saveLease leaves in storage
 * and how the manager answers until a later commit succeeds.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
public class NodaStepLicenseManagerTest {
    private static final String CODE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Read by the editor proxy on every commit; flipping it switches commits between reporting
     * failure and success.
     */
    private boolean failing;

    /**
     * Returns the normalized code, or the error code when normalization throws.
     */
    private static String normalized(String value) {
        try {
            return NodaStepLicenseManager.normalizeActivationCode(value);
        } catch (NodaStepLicenseManager.LicenseError error) {
            return error.code;
        }
    }

    @Test
    public void normalizeActivationCode() {
        // A UUID is trimmed and lowercased rather than treated as a letter code.
        assertEquals("123e4567-e89b-12d3-a456-426614174000", normalized(" 123E4567-E89B-12D3-A456-426614174000 "));
        assertEquals(CODE, normalized("abcd efgh-ijkl mnop-qrst uvwx-yz"));
        // Thirty-eight spaces plus 26 letters is 64 characters and passes; one more leading space,
        // 65 characters, is refused even though trimming would leave the same code.
        String padded = " ".repeat(38) + CODE.toLowerCase();
        assertEquals(CODE, normalized(padded));
        assertEquals("INVALID_CODE", normalized(" " + padded));
        assertEquals("INVALID_CODE", normalized(CODE.substring(1)));
        // A digit in place of a letter is refused, as is null.
        assertEquals("INVALID_CODE", normalized(CODE.replace('B', '1')));
        assertEquals("INVALID_CODE", normalized(null));
    }

    /** The real preferences, whose commits write and then report failure while failing is set. */
    private SharedPreferences failingCommits(SharedPreferences real) {
        ClassLoader loader = getClass().getClassLoader();
        return (SharedPreferences) Proxy.newProxyInstance(loader, new Class<?>[] { SharedPreferences.class }, (proxy, method, args) -> {
            // Every call except edit goes straight to the real preferences.
            if (!method.getName().equals("edit")) return method.invoke(real, args);
            SharedPreferences.Editor editor = real.edit();
            return Proxy.newProxyInstance(loader, new Class<?>[] { SharedPreferences.Editor.class }, (self, call, values) -> {
                // Every editor call reaches the real editor first, so a commit still writes while
                // failing makes it report false.
                Object result = call.invoke(editor, values);
                if (call.getName().equals("commit")) return (Boolean) result && !failing;
                // Calls that return the editor return the proxy instead, so a chained commit still
                // passes through this handler.
                return result == editor ? self : result;
            });
        });
    }

    @Test
    public void failedSaveRestoresTheLeaseAndDeniesUntilACommitSucceeds() throws Exception {
        // The keystore stub must be installed before the manager is built.
        AndroidKeyStoreStub.install();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences real = context.getSharedPreferences("nodastep_license_v1", Context.MODE_PRIVATE);
        // Seeds an earlier lease with an anchor value, so the test can see whether a failed save
        // leaves them as they were.
        real.edit().putString("token", "e30.e30.e30").putLong("server_anchor", 5).commit();
        SharedPreferences preferences = failingCommits(real);
        NodaStepLicenseManager manager = new NodaStepLicenseManager(context);

        failing = true;
        NodaStepLicenseManager.LicenseError error = assertThrows(NodaStepLicenseManager.LicenseError.class,
            () -> NodaStepLicenseManager.saveLease(preferences, "a.b.c", 1000, 10, 1));
        assertEquals("UNAVAILABLE", error.code);
        assertEquals("e30.e30.e30", real.getString("token", null));
        assertEquals(5, real.getLong("server_anchor", 0));
        assertFalse(real.contains("time_floor") || real.contains("boot_anchor"));
        // After a failed save, the static licence check, status and createTransfer all deny with
        // UNAVAILABLE.
        assertFalse(NodaStepLicenseManager.hasValidLicense(context));
        assertEquals("UNAVAILABLE", manager.status(false).getString("reason"));
        assertEquals("UNAVAILABLE", assertThrows(NodaStepLicenseManager.LicenseError.class, manager::createTransfer).code);

        failing = false;
        // Once a commit succeeds, the manager stops answering UNAVAILABLE and reports the stored
        // token on its own merits, which here is INVALID_CODE.
        NodaStepLicenseManager.saveLease(preferences, "e30.e30.e30", 1000, 10, 1);
        assertEquals("INVALID_CODE", manager.status(false).getString("reason"));
        assertEquals("INVALID_CODE", assertThrows(NodaStepLicenseManager.LicenseError.class, manager::createTransfer).code);
    }
}
