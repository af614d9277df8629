package com.melnevan.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity as Android does and talks to its plugins as the web page does: a message
 * posted to the WebView's androidBridge, the reply read from the JavaScript evaluated in it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  private static final String REPLY = "window.Capacitor.fromNative(";

  protected ActivityController<MainActivity> controller;
  private int lastCallbackId;

  @Before
  public void startApp() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    TestShadows.WebViews.scripts.clear();
    TestShadows.WebViews.loadPages = false;
    controller = Robolectric.buildActivity(MainActivity.class).setup();
  }

  protected WebView webView() {
    return controller.get().getBridge().getWebView();
  }

  /** Posts a plugin call to androidBridge and returns its callbackId. */
  protected String post(String pluginId, String methodName, String options) {
    String callbackId = String.valueOf(++lastCallbackId);
    MessageHandler bridge = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
    bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + pluginId
        + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    idle();
    return callbackId;
  }

  /** Calls a plugin method and returns its reply: {success, data} or {success, error}. */
  protected JSONObject call(String pluginId, String methodName, String options) throws Exception {
    String callbackId = post(pluginId, methodName, options);
    await(() -> !replies(callbackId).isEmpty());
    return replies(callbackId).get(0);
  }

  /** The messages that reached the page for one callback, in order. */
  protected static List<JSONObject> replies(String callbackId) {
    List<JSONObject> found = new ArrayList<>();
    try {
      for (String script : TestShadows.WebViews.scripts) {
        if (!script.startsWith(REPLY)) continue;
        JSONObject message = new JSONObject(script.substring(REPLY.length(), script.length() - 1));
        if (callbackId.equals(message.getString("callbackId"))) found.add(message);
      }
    } catch (JSONException e) {
      throw new AssertionError(e);
    }
    return found;
  }

  /** Runs what the plugin threads and then the main thread have queued. */
  protected static void idle() {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Waits for work done on the plugins' own threads, idling the loopers meanwhile. */
  protected static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle();
    }
    assertTrue(condition.getAsBoolean());
  }
}
