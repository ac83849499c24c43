/*
 * Copies a STEP or 3MF file handed in by another app into the cache and remembers its path and
 * name in private preferences. The web app then collects that record through getPendingFile. The
 * record is consumed on read, and that call is refused while no license is valid. A new file with
 * the same extension overwrites the previous copy and record.
 */
package com.ixtavo.nodastep;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@CapacitorPlugin(name = "NodaStepFiles")
public class NodaStepFilesPlugin extends Plugin {
    private static final String PREFS = "nodastep_files";
    private static final String PATH = "pending_path";
    private static final String NAME = "pending_name";

    @PluginMethod
    public void getPendingFile(PluginCall call) {
        // The check comes before the preferences are read, so a pending file is kept, not cleared,
        // until a license exists.
        if (!NodaStepLicenseManager.hasValidLicense(getContext())) {
            call.reject("Activa NodaSTEP antes de abrir un archivo.", "LICENSE_REQUIRED");
            return;
        }
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String path = prefs.getString(PATH, null);
        String name = prefs.getString(NAME, null);
        JSObject response = new JSObject();
        // When nothing is pending, the call resolves with an empty object rather than rejecting.
        if (path != null && name != null) {
            response.put("path", path);
            response.put("name", name);
            // The record is removed once returned, so a second call gets an empty object.
            prefs.edit().remove(PATH).remove(NAME).apply();
        }
        call.resolve(response);
    }

    static JSObject copyIncomingFile(Context context, Uri uri) {
        String name = displayName(context, uri);
        // The name check ignores case. For example, Part.STEP becomes part.step, which selects the
        // .step extension and the cache file incoming.step. A name such as model.obj returns null
        // without copying.
        if (name == null || !name.toLowerCase().matches(".*\\.(stp|step|3mf)$")) return null;
        String lower = name.toLowerCase();
        String extension = lower.endsWith(".3mf") ? ".3mf" : (lower.endsWith(".step") ? ".step" : ".stp");
        File destination = new File(context.getCacheDir(), "incoming" + extension);
        // The copy goes to a partial file that replaces the earlier copy only once it is complete.
        File partial = new File(context.getCacheDir(), "incoming" + extension + ".part");
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(partial, false)) {
            // A null stream returns null, and the earlier copy and the preferences are left unchanged.
            if (input == null) return null;
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } catch (Exception ignored) {
            return null;
        }
        // If the rename fails, the method returns null before the preferences are written, so the
        // stored record is not changed.
        if (!partial.renameTo(destination)) return null;
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(PATH, destination.getAbsolutePath())
            .putString(NAME, name)
            .apply();
        JSObject response = new JSObject();
        response.put("path", destination.getAbsolutePath());
        response.put("name", name);
        return response;
    }

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // Without a usable cursor, the last segment of the URI is used as the name, and that
            // name may be null.
            if (cursor == null || !cursor.moveToFirst()) return uri.getLastPathSegment();
            int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            // A provider that has no display name column falls back the same way.
            return index >= 0 ? cursor.getString(index) : uri.getLastPathSegment();
        } catch (Exception ignored) {
            return uri.getLastPathSegment();
        }
    }
}
