/*
 * Exposes the license manager to the web layer as a Capacitor plugin. status, refresh, activate
 * and createTransfer run one at a time on a single background thread, each with a fresh manager;
 * LicenseError codes become rejection codes, and other exceptions become UNAVAILABLE. The copy and
 * share methods pass a URL on only after TransferLink.validateUrl returns it, and they run on the
 * calling thread.
 */
package com.ixtavo.nodastep;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "NodaStepLicense")
public class NodaStepLicensePlugin extends Plugin {

  /**
   * One worker thread queues the network calls so they run one after another instead of at the
   * same time.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  @PluginMethod
  public void status(PluginCall call) {
    // status may answer from storage within the 6 hour window, while refresh uses the 60 second
    // window.
    check(call, false);
  }

  @PluginMethod
  public void consumeActivationLink(PluginCall call) {
    JSObject result = new JSObject();
    // Resolved on the calling thread without the executor, with whatever
    // MainActivity.consumeActivationCode returns under code.
    result.put("code", MainActivity.consumeActivationCode());
    call.resolve(result);
  }

  @PluginMethod
  public void refresh(PluginCall call) {
    check(call, true);
  }

  private void check(PluginCall call, boolean immediate) {
    executor.execute(() -> {
      try {
        NodaStepLicenseManager manager = new NodaStepLicenseManager(getContext());
        call.resolve(manager.status(immediate));
      } catch (NodaStepLicenseManager.LicenseError error) {
        call.reject(error.getMessage(), error.code);
      } catch (Exception error) {
        call.reject("No se pudo comprobar la licencia.", "UNAVAILABLE");
      }
    });
  }

  @PluginMethod
  public void activate(PluginCall call) {
    // Defaults to an empty string, which normalizeActivationCode rejects as INVALID_CODE.
    String code = call.getString("code", "");
    executor.execute(() -> {
      try {
        NodaStepLicenseManager manager = new NodaStepLicenseManager(getContext());
        call.resolve(manager.activate(code));
      } catch (NodaStepLicenseManager.LicenseError error) {
        call.reject(error.getMessage(), error.code);
      } catch (Exception error) {
        call.reject("No se pudo contactar con el servicio.", "UNAVAILABLE");
      }
    });
  }

  @PluginMethod
  public void createTransfer(PluginCall call) {
    executor.execute(() -> {
      try {
        NodaStepLicenseManager manager = new NodaStepLicenseManager(getContext());
        call.resolve(manager.createTransfer());
      } catch (NodaStepLicenseManager.LicenseError error) {
        // Uses a fixed message but keeps the manager's code so the web layer can still tell causes
        // apart.
        call.reject("No se pudo preparar el cambio de dispositivo.", error.code);
      } catch (Exception error) {
        call.reject("No se pudo preparar el cambio de dispositivo.", "UNAVAILABLE");
      }
    });
  }

  @PluginMethod
  public void copyTransferLink(PluginCall call) {
    try {
      // An IllegalArgumentException from validation maps to INVALID_CODE; any other failure maps
      // to UNAVAILABLE.
      String url = TransferLink.validateUrl(call.getString("url", ""));
      ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
      if (clipboard == null) throw new IllegalStateException("Clipboard unavailable");
      ClipData clip = ClipData.newPlainText("NodaSTEP · Cambio de dispositivo", url);
      PersistableBundle extras = new PersistableBundle();
      // Flags the clip as sensitive through ClipDescription.EXTRA_IS_SENSITIVE so the system may
      // hide the link in clipboard previews.
      extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
      clip.getDescription().setExtras(extras);
      clipboard.setPrimaryClip(clip);
      JSObject result = new JSObject();
      result.put("copied", true);
      call.resolve(result);
    } catch (IllegalArgumentException error) {
      call.reject("El enlace de cambio no es válido.", "INVALID_CODE");
    } catch (Exception error) {
      call.reject("No se pudo copiar el enlace.", "UNAVAILABLE");
    }
  }

  @PluginMethod
  public void shareTransferLink(PluginCall call) {
    try {
      String url = TransferLink.validateUrl(call.getString("url", ""));
      Intent send = new Intent(Intent.ACTION_SEND)
          .setType("text/plain")
          .putExtra(Intent.EXTRA_TEXT, url);
      Intent chooser = Intent.createChooser(send, "Pasar NodaSTEP a mi nuevo dispositivo");
      getActivity().startActivity(chooser);
      JSObject result = new JSObject();
      result.put("shared", true);
      call.resolve(result);
    } catch (IllegalArgumentException error) {
      call.reject("El enlace de cambio no es válido.", "INVALID_CODE");
    } catch (Exception error) {
      call.reject("No se pudo abrir la opción de compartir.", "UNAVAILABLE");
    }
  }

  @Override
  protected void handleOnDestroy() {
    // Interrupts the running task and discards queued ones when the plugin is destroyed.
    executor.shutdownNow();
  }
}
