/*
 * Copies model files into the app cache with copyIncomingFile, checks the returned path and
 * original name, and checks what is recorded as the pending file after copies that succeed and
 * copies that fail.
 */
package com.ixtavo.nodastep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NodaStepFilesPluginTest {
    @Test
    public void copyIncomingFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File folder = Files.createTempDirectory("incoming").toFile();
        File cached = null;
        // The extension is matched in any case and kept as its lowercase self, so ".Stp" and
        // ".sTeP" go to different cache files while the returned name stays as given.
        for (String[] names : new String[][] { { "a.Stp", "incoming.stp" }, { "b.sTeP", "incoming.step" }, { "c.3MF", "incoming.3mf" } }) {
            File source = new File(folder, names[0]);
            Files.writeString(source.toPath(), names[0]);
            JSObject file = NodaStepFilesPlugin.copyIncomingFile(context, Uri.fromFile(source));
            cached = new File(context.getCacheDir(), names[1]);
            assertEquals(cached.getAbsolutePath(), file.getString("path"));
            assertEquals(names[0], file.getString("name"));
            assertEquals(names[0], Files.readString(cached.toPath()));
        }
        File other = new File(folder, "d.stl");
        Files.writeString(other.toPath(), "stl");
        // An unsupported extension and a source that does not exist both return null.
        assertNull(NodaStepFilesPlugin.copyIncomingFile(context, Uri.fromFile(other)));
        assertNull(NodaStepFilesPlugin.copyIncomingFile(context, Uri.fromFile(new File(folder, "missing.step"))));
        // The pending record still names the last successful copy, so the two failed copies after
        // it did not overwrite it.
        SharedPreferences pending = context.getSharedPreferences("nodastep_files", Context.MODE_PRIVATE);
        assertEquals("c.3MF", pending.getString("pending_name", null));
        assertEquals(cached.getAbsolutePath(), pending.getString("pending_path", null));
    }
}
