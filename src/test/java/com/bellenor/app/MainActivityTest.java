/*
 * Starts the app through WebLayer, which sets up MainActivity under Robolectric, then checks that
 * the bridge holds both plugins under their ids and that the activity's window is marked secure.
 */
package com.bellenor.app;

import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothPluginsAndSecuresTheWindow() throws Exception {
    WebLayer web = new WebLayer();

    assertTrue(web.bridge.getPlugin("NativeBiometricAuth").getInstance() instanceof NativeBiometricAuthPlugin);
    assertTrue(web.bridge.getPlugin("NativeCredentialVault").getInstance() instanceof NativeCredentialVaultPlugin);
    int flags = web.controller.get().getWindow().getAttributes().flags;
    // FLAG_SECURE is one bit among the window flags, so masking it passes whatever other flags are
    // set.
    assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
  }
}
