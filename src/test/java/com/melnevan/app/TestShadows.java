package com.melnevan.app;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test shadows, named in robolectric.properties, for what Robolectric's WebView does not do. */
public class TestShadows {
  /** Robolectric's getInstance throws; Capacitor's start hands the controller its client. */
  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
        }
      };
    }
  }

  /**
   * Keeps every script evaluated in a WebView (the replies to the page) and the last view loaded
   * from data (the print view), whose page finishes loading when loadPages is set.
   */
  @Implements(WebView.class)
  public static class WebViews extends ShadowWebView {
    static final List<String> scripts = new CopyOnWriteArrayList<>();
    static volatile WebView lastDataView;
    static volatile boolean loadPages;

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      super.evaluateJavascript(script, callback);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
      lastDataView = realView;
      if (loadPages) performSuccessfulPageLoadClientCallbacks();
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
  }
}
