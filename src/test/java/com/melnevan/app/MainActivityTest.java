/*
 * Starts the app once and checks that its bridge registers both native plugins, and that a call
 * from the page reaches the updater plugin and comes back with its state.
 */
package com.melnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends AppTest {
  @Test
  public void startBuildsTheBridgeWithBothPluginsAndAnswersThePage() throws Exception {
    Bridge bridge = controller.get().getBridge();
    assertNotNull(bridge.getPlugin("NativeUpdater"));
    assertNotNull(bridge.getPlugin("NativePrint"));
    System.out.println("Started " + controller.get().getClass().getName() + " at " + webView().getUrl()
        + " with plugins NativeUpdater (" + bridge.getPlugin("NativeUpdater").getInstance().getClass().getName()
        + ") and NativePrint (" + bridge.getPlugin("NativePrint").getInstance().getClass().getName() + ")");

    // An empty options object is enough, and a fresh start has no update under way, so the state
    // is idle.
    JSONObject reply = call("NativeUpdater", "getUpdateState", "{}");
    assertTrue(reply.getBoolean("success"));
    assertEquals("idle", reply.getJSONObject("data").getString("state"));
  }
}
