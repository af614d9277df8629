/*
 * Drives the print plugin from the page side. A print call makes it load the given HTML into a
 * separate WebView, and the reply depends on whether that page finishes or fails. One test lets
 * the page finish and checks both the reply and what was loaded. The other covers empty HTML and a
 * main-frame load error.
 */
package com.melnevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

/**
 * Robolectric's WebView loads no page itself (TestShadows finishes the print view's page when
 * asked), its print adapter is null, and its PrintManager only logs that printing is unavailable.
 */
public class NativePrintPluginTest extends AppTest {
  @Test
  public void printLoadsTheHtmlOffScreenAndHandsItToThePrintService() throws Exception {
    // Lets the print view's page finish as soon as its HTML is loaded, so the call can reply.
    TestShadows.WebViews.loadPages = true;
    JSONObject reply = call("NativePrint", "print", new JSONObject().put("html", "<h1>Factura</h1>").put("jobName", "  Factura 7 ").toString());

    assertTrue(reply.getBoolean("success"));
    // The job name comes back trimmed, so "  Factura 7 " becomes "Factura 7".
    assertEquals("Factura 7", reply.getJSONObject("data").getString("jobName"));
    WebView printView = TestShadows.WebViews.lastDataView;
    assertEquals("<h1>Factura</h1>", shadowOf(printView).getLastLoadDataWithBaseURL().data);
    // The HTML is loaded with the app page's own URL as its base, so relative URLs in it resolve
    // against the app.
    assertEquals(webView().getUrl(), shadowOf(printView).getLastLoadDataWithBaseURL().baseUrl);
    assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("android.software.print")));
  }

  @Test
  public void printRejectsEmptyHtmlAndAMainFrameLoadError() throws Exception {
    JSONObject empty = call("NativePrint", "print", "{\"html\":\"   \"}");
    assertFalse(empty.getBoolean("success"));
    assertEquals("El documento de impresión está vacío.", empty.getJSONObject("error").getString("message"));

    // post() does not wait for a reply. With loadPages off the page never finishes, so the test
    // reports the load error to the print view's client itself.
    String callbackId = post("NativePrint", "print", "{\"html\":\"<p>Recibo</p>\"}");
    WebView printView = TestShadows.WebViews.lastDataView;
    shadowOf(printView).getWebViewClient().onReceivedError(printView, mainFrame(), new WebResourceError() {
      @Override
      public int getErrorCode() {
        return -2;
      }

      @Override
      public CharSequence getDescription() {
        return "net::ERR_FAILED";
      }
    });
    idle();
    assertEquals("No se pudo preparar el documento para imprimir.",
        replies(callbackId).get(0).getJSONObject("error").getString("message"));
    // After the failure the plugin has removed its client from the print view.
    assertNull(shadowOf(printView).getWebViewClient());
  }

  /**
   * A request marked as the main frame, which is the kind of load error the test expects to fail
   * the print.
   */
  private static WebResourceRequest mainFrame() {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse("https://localhost/"); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
