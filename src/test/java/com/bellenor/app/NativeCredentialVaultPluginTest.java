/*
 * Checks the credential vault plugin end to end: calls go through WebLayer with a deviceId and an
 * optional credential, and the tests read the SharedPreferences file the plugin writes, where each
 * entry is keyed as credential: followed by the device id. Encryption keys come from the
 * AndroidKeyStore provider that WebLayer registers, which keeps them in memory, so a value stored
 * earlier in the same process can be decrypted again. The tests cover a full round trip, removal,
 * input validation, and an entry moved to another id.
 */
package com.bellenor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCredentialVaultPluginTest {
  private static final String DEVICE_ID = "3f2b8c1e-9a4d-4e6f-8b21-5c7d9e0a1b2c";
  private static final String OTHER_DEVICE_ID = "a1b2c3d4-e5f6-4a7b-9c8d-0e1f2a3b4c5d";
  private static final String CREDENTIAL = "Zm5eSbDcMsI9gJI4EEDmP4MxwX9iAHsiZl6jKCVgu7G";

  private WebLayer web;
  private SharedPreferences preferences;

  @Before
  public void startApp() throws Exception {
    web = new WebLayer();
    // This name and mode must match the ones the plugin uses, or these reads would not see its
    // entries.
    preferences = web.controller.get()
      .getSharedPreferences("healthy_pockets_credential_vault", Context.MODE_PRIVATE);
  }

  private JSONObject vault(String method, String deviceId, String credential) throws Exception {
    JSONObject options = new JSONObject().put("deviceId", deviceId);
    // retrieve and remove pass null, so the options carry no credential key at all.
    if (credential != null) options.put("credential", credential);
    return web.call("NativeCredentialVault", method, options);
  }

  /**
   * Asserts that the call failed and returns its error message for comparison.
   */
  private static String error(JSONObject answer) throws Exception {
    assertFalse(answer.getBoolean("success"));
    return answer.getJSONObject("error").getString("message");
  }

  @Test
  public void storeKeepsTheCredentialEncryptedAndRetrieveGivesItBack() throws Exception {
    assertTrue(vault("store", DEVICE_ID, CREDENTIAL).getBoolean("success"));

    String stored = preferences.getString("credential:" + DEVICE_ID, null);
    // The stored value must be two Base64 parts joined by a dot, and the plain credential must not
    // appear anywhere in it.
    assertTrue(stored.matches("[A-Za-z0-9+/=]+\\.[A-Za-z0-9+/=]+"));
    assertFalse(stored.contains(CREDENTIAL));
    JSONObject answer = vault("retrieve", DEVICE_ID, null);
    assertEquals(CREDENTIAL, answer.getJSONObject("data").getString("credential"));
  }

  @Test
  public void removeDeletesTheEntryAndResolvesWhenThereIsNone() throws Exception {
    vault("store", DEVICE_ID, CREDENTIAL);

    assertTrue(vault("remove", DEVICE_ID, null).getBoolean("success"));
    assertFalse(preferences.contains("credential:" + DEVICE_ID));
    // Retrieving after removal still resolves, rather than rejecting the call.
    assertEquals("", vault("retrieve", DEVICE_ID, null).getJSONObject("data").getString("credential"));
    // Removing an id that was never stored also resolves.
    assertTrue(vault("remove", OTHER_DEVICE_ID, null).getBoolean("success"));
  }

  @Test
  public void badInputIsRejectedAndStoresNothing() throws Exception {
    String invalid = "Invalid credential vault request.";
    // Not version 4: the third group must start with 4.
    assertEquals(invalid, error(vault("store", "3f2b8c1e-9a4d-1e6f-8b21-5c7d9e0a1b2c", CREDENTIAL)));
    // A credential shortened by one character, or one with a plus sign appended, is rejected with
    // the same message as the wrong-version id.
    assertEquals(invalid, error(vault("store", DEVICE_ID, CREDENTIAL.substring(1))));
    assertEquals(invalid, error(vault("store", DEVICE_ID, CREDENTIAL.substring(1) + "+")));
    // None of the rejected calls may leave anything in the preferences file.
    assertTrue(preferences.getAll().isEmpty());
  }

  @Test
  public void anEntryCopiedUnderAnotherDeviceIdFailsToDecrypt() throws Exception {
    vault("store", DEVICE_ID, CREDENTIAL);
    String stored = preferences.getString("credential:" + DEVICE_ID, null);
    // Copying the encrypted value byte for byte under another id makes retrieve fail, so
    // decryption depends on the id the entry was stored under, not only on the stored bytes.
    preferences.edit().putString("credential:" + OTHER_DEVICE_ID, stored).commit();

    assertEquals(
      "Secure credential retrieval failed. Pair this device again.",
      error(vault("retrieve", OTHER_DEVICE_ID, null))
    );
  }
}
