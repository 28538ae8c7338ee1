/*
 * Drives the biometric plugin the way the page would: each test posts a call through WebLayer,
 * steers Robolectric's biometric shadows and reads the answer the bridge sends back to the page.
 * authenticate does not settle at once, so it is posted and the plugin thread is run to open the
 * prompt; the answer appears only when a later run of the main thread follows the shadow prompt
 * finishing. The tests cover each way a waiting call ends: success, a platform error, a busy
 * rejection of a second call, and cancellation when the activity is destroyed.
 */
package com.bellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class NativeBiometricAuthPluginTest {
  private WebLayer web;

  @Before
  public void startApp() throws Exception {
    web = new WebLayer();
  }

  /** Posts authenticate and lets the plugin open the prompt; returns the call's callback id. */
  private String authenticate(JSONObject options) throws Exception {
    String callbackId = web.post("NativeBiometricAuth", "authenticate", options);
    // A null answer after the plugin thread has run shows the call is still pending on the open
    // prompt rather than already settled.
    assertNull(web.answer(callbackId));
    return callbackId;
  }

  @Test
  public void checkAvailabilityReportsTheWeakBiometricStatus() throws Exception {
    JSONObject available = web.call("NativeBiometricAuth", "checkAvailability", new JSONObject());
    // The data object is compared as a JSON string, so its key order matters as well as its
    // values.
    assertEquals("{\"available\":true,\"status\":0}", available.getJSONObject("data").toString());

    ShadowBiometricManager sensor = Shadow.extract(web.controller.get().getSystemService(BiometricManager.class));
    // Once the shadow manager reports it cannot authenticate, the status the plugin reports
    // changes and available turns false with it.
    sensor.setCanAuthenticate(false);
    JSONObject unavailable = web.call("NativeBiometricAuth", "checkAvailability", new JSONObject());
    assertEquals("{\"available\":false,\"status\":12}", unavailable.getJSONObject("data").toString());
  }

  @Test
  public void authenticateOpensThePromptAndResolvesOnSuccess() throws Exception {
    String callbackId = authenticate(new JSONObject().put("reason", "Confirma para ver tus datos"));

    BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
    assertEquals("Desbloquear Healthy Pockets", prompt.getTitle().toString());
    assertEquals("Confirma para ver tus datos", prompt.getDescription().toString());
    assertEquals(
      BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL,
      prompt.getAllowedAuthenticators()
    );
    // A single failed attempt leaves the prompt open, so no answer reaches the page until the
    // later success.
    ShadowBiometricPrompt.failCurrentSessionOnce();
    assertNull(web.reply(callbackId));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(web.reply(callbackId).getBoolean("success"));
  }

  @Test
  public void authenticateRejectsWithThePlatformErrorCode() throws Exception {
    String callbackId = authenticate(new JSONObject());
    // With no reason option, the prompt falls back to a fixed description.
    assertEquals(
      "Tus datos permanecen en este dispositivo.",
      ShadowBiometricPrompt.getCurrentPrompt().getDescription().toString()
    );

    // The error number given to the prompt reappears in the rejection code, as BIOMETRIC_ERROR_
    // followed by that number.
    ShadowBiometricPrompt.authenticateCurrentSessionWithError(10, "Cancelado por el usuario");
    JSONObject answer = web.reply(callbackId);
    assertFalse(answer.getBoolean("success"));
    assertEquals("BIOMETRIC_ERROR_10", answer.getJSONObject("error").getString("code"));
  }

  @Test
  public void aSecondCallWhileOneWaitsIsBusyAndTheFirstStillResolves() throws Exception {
    String first = authenticate(new JSONObject());

    // The second call is answered at once with a busy error while the first prompt stays open, and
    // the first must still resolve afterwards.
    JSONObject second = web.call("NativeBiometricAuth", "authenticate", new JSONObject());
    assertEquals("BIOMETRIC_BUSY", second.getJSONObject("error").getString("code"));
    ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    assertTrue(web.reply(first).getBoolean("success"));
  }

  @Test
  public void destroyingTheActivityCancelsTheWaitingCall() throws Exception {
    String callbackId = authenticate(new JSONObject());

    // Taking the activity through pause, stop and destroy is what rejects the waiting call; reply
    // then runs the main thread to pick up that rejection.
    web.controller.pause().stop().destroy();
    JSONObject answer = web.reply(callbackId);
    assertEquals("BIOMETRIC_CANCELLED", answer.getJSONObject("error").getString("code"));
  }
}
