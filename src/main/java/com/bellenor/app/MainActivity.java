/*
 * Registers the biometric and credential vault plugins before super.onCreate starts the bridge,
 * then sets FLAG_SECURE so the window is blocked from screenshots.
 */
package com.bellenor.app;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeBiometricAuthPlugin.class);
    registerPlugin(NativeCredentialVaultPlugin.class);
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  }
}
