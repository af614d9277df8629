/*
 * Capacitor host activity that registers the update and print plugins. It passes each launch or
 * new Intent to the install-status handler and clears the action once that handler consumes it.
 */
package com.melnevan.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  private void clearInstallAction(Intent intent) {
    if (NativeUpdateStatusReceiver.handleStatusIntent(this, intent)) {
      // With the action cleared, the handler's action check fails on any later pass over the same
      // Intent, so the status is not processed twice.
      intent.setAction(null);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate, which sets up the Capacitor bridge that loads
    // them.
    registerPlugin(NativeUpdaterPlugin.class);
    registerPlugin(NativePrintPlugin.class);
    super.onCreate(savedInstanceState);
    clearInstallAction(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Storing the new Intent makes later getIntent calls see it rather than the launch Intent.
    setIntent(intent);
    clearInstallAction(intent);
  }
}
