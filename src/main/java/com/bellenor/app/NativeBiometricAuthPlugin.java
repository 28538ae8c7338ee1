/*
 * Gives the web layer two bridge calls: one reports whether weak-class biometrics can be used, and
 * the other shows a system prompt that also accepts the device PIN, pattern or password. Only one
 * authentication may be pending at a time. The pending call is kept in a field that the prompt
 * callbacks, the setup error path and plugin teardown all clear, so each call is settled once. The
 * prompt is built on the UI thread, and its callbacks run on the main executor.
 */
package com.bellenor.app;

import android.os.Build;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeBiometricAuth")
public class NativeBiometricAuthPlugin extends Plugin {
  /**
   * Holds the authenticate call still waiting for a result, or null when no prompt is open;
   * callbacks compare against it before settling.
   */
  private PluginCall pendingCall;

  @Override
  protected void handleOnDestroy() {
    // Rejects the outstanding call when the plugin is destroyed, so the web side still gets an
    // answer after the prompt goes away with the activity.
    if (pendingCall != null) {
      pendingCall.reject(
        "La ventana biométrica se cerró. Intenta de nuevo.",
        "BIOMETRIC_CANCELLED"
      );
      pendingCall = null;
    }
  }

  @PluginMethod
  public void checkAvailability(PluginCall call) {
    try {
      // Any status other than BIOMETRIC_SUCCESS sets available to false, and the raw code is
      // returned in status so the caller can tell why.
      int status = BiometricManager.from(getContext()).canAuthenticate(
        BiometricManager.Authenticators.BIOMETRIC_WEAK
      );
      JSObject result = new JSObject();
      result.put("available", status == BiometricManager.BIOMETRIC_SUCCESS);
      result.put("status", status);
      call.resolve(result);
    } catch (RuntimeException error) {
      call.reject(
        "No se pudo consultar la biometría del dispositivo.",
        "BIOMETRIC_UNAVAILABLE",
        error
      );
    }
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    FragmentActivity activity = getActivity();
    if (activity == null) {
      call.reject(
        "No se pudo abrir la ventana de autenticación.",
        "BIOMETRIC_UNAVAILABLE"
      );
      return;
    }

    activity.runOnUiThread(() -> {
      // BiometricPrompt adds a fragment, which cannot be committed once the activity is finishing,
      // destroyed or has saved its state, so the call is rejected early.
      if (
        activity.isFinishing()
          || activity.isDestroyed()
          || activity.getSupportFragmentManager().isStateSaved()
      ) {
        call.reject(
          "Vuelve a abrir la app e intenta de nuevo.",
          "BIOMETRIC_UNAVAILABLE"
        );
        return;
      }

      // A second request is refused rather than replacing the first, which would leave the first
      // call unsettled.
      if (pendingCall != null) {
        call.reject("Ya hay una verificación en curso.", "BIOMETRIC_BUSY");
        return;
      }
      pendingCall = call;

      try {
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
          @Override
          public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
            // Ignores a result for a call that was already settled, for example by
            // handleOnDestroy.
            if (pendingCall != call) return;
            pendingCall = null;
            call.resolve();
          }

          @Override
          public void onAuthenticationError(int errorCode, CharSequence errString) {
            if (pendingCall != call) return;
            pendingCall = null;
            // The error code is appended to the reject code, so code 13 gives BIOMETRIC_ERROR_13;
            // the platform message is used when present.
            call.reject(
              errString == null ? "No se pudo confirmar la identidad." : errString.toString(),
              "BIOMETRIC_ERROR_" + errorCode
            );
          }

          @Override
          public void onAuthenticationFailed() {
            // The prompt stays open for another attempt.
          }
        };

        BiometricPrompt prompt = new BiometricPrompt(
          activity,
          ContextCompat.getMainExecutor(activity),
          callback
        );
        // The caller's optional reason becomes the description, with default text when it is
        // absent.
        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder()
          .setTitle("Desbloquear Healthy Pockets")
          .setSubtitle("Usa tu huella o reconocimiento facial")
          .setDescription(call.getString("reason", "Tus datos permanecen en este dispositivo."));

        // From API 30 the allowed authenticators are set as a bitmask; older versions use the
        // deprecated flag that also permits PIN, pattern or password.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          builder.setAllowedAuthenticators(
            BiometricManager.Authenticators.BIOMETRIC_WEAK
              | BiometricManager.Authenticators.DEVICE_CREDENTIAL
          );
        } else {
          builder.setDeviceCredentialAllowed(true);
        }

        prompt.authenticate(builder.build());
      } catch (RuntimeException error) {
        // Clears the slot so a later attempt is not refused as busy when the prompt could not be
        // built or shown.
        pendingCall = null;
        call.reject(
          "No se pudo abrir la biometría. Intenta de nuevo o usa tu PIN.",
          "BIOMETRIC_UNAVAILABLE",
          error
        );
      }
    });
  }
}
