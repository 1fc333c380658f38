/*
 * Starts the Capacitor bridge activity, registering both plug-ins before super.onCreate builds the
 * bridge from them.
 */
package tech.alnevia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(P2PWebPlugin.class);
    registerPlugin(P2PBiometricPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
