/*
 * Capacitor plugin that prints an HTML string. print validates its input and moves to the UI
 * thread, preparePrint loads the HTML into an off-screen WebView, and the first page-finished or
 * main-frame error callback either opens the Android print dialog or rejects the call. Each
 * off-screen view stays in activePrintViews until releasePrintView removes and destroys it, which
 * happens on failure, on plugin destroy, or when a timer fires. Because release only acts on views
 * still in the set, these paths can overlap without destroying a view twice.
 */
package com.melnevan.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "NativePrint")
public class NativePrintPlugin extends Plugin {
  /**
   * 10 × 60 × 1000 = 600000 ms, so every view is released ten minutes after loading starts at the
   * latest.
   */
  private static final long PRINT_VIEW_MAX_LIFETIME_MS = 10L * 60L * 1000L;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Backed by a ConcurrentHashMap; a successful remove from this set is what marks a view as
   * released.
   */
  private final Set<WebView> activePrintViews = Collections.newSetFromMap(new ConcurrentHashMap<>());

  private void openSystemPrintDialog(final PluginCall call, final WebView view, final String jobName) {
    try {
      final PrintManager printManager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
      if (printManager == null) {
        releasePrintView(view);
        call.reject("El servicio de impresión de Android no está disponible.");
        return;
      }

      final PrintAttributes attributes = new PrintAttributes.Builder()
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build();

      // The call resolves once the adapter is handed to the print service, not when printing
      // finishes. The view is not released here, so it stays alive until the timer or plugin
      // destroy frees it.
      printManager.print(jobName, view.createPrintDocumentAdapter(jobName), attributes);
      final JSObject result = new JSObject();
      result.put("jobName", jobName);
      call.resolve(result);
    } catch (RuntimeException e) {
      releasePrintView(view);
      call.reject("No se pudo abrir el servicio de impresión de Android.", e);
    }
  }

  private void preparePrint(final PluginCall call, final String html, final String jobName) {
    final WebView view = new WebView(getActivity());
    // Only the first callback that flips this from false to true settles the call, so a page that
    // both errors and finishes is resolved or rejected once.
    final AtomicBoolean opened = new AtomicBoolean(false);

    activePrintViews.add(view);
    view.getSettings().setLoadsImagesAutomatically(true);
    view.getSettings().setJavaScriptEnabled(false);
    view.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(final WebView loadedView, final String url) {
        if (!opened.compareAndSet(false, true)) {
          return;
        }
        openSystemPrintDialog(call, loadedView, jobName);
      }

      @Override
      public void onReceivedError(
        final WebView failedView,
        final WebResourceRequest request,
        final WebResourceError error
      ) {
        // Subresource errors such as a missing image are ignored so the page can still finish and
        // print; only a main-frame failure rejects.
        if (!request.isForMainFrame() || !opened.compareAndSet(false, true)) {
          return;
        }
        releasePrintView(failedView);
        call.reject("No se pudo preparar el documento para imprimir.");
      }
    });

    // Using the app WebView's current URL as the base lets relative references in the HTML resolve
    // against it; a null or blank URL falls back to a fixed localhost base.
    final String baseUrl = getBridge().getWebView().getUrl();
    view.loadDataWithBaseURL(
      (baseUrl == null || baseUrl.trim().isEmpty()) ? "https://localhost/" : baseUrl,
      html,
      "text/html",
      "UTF-8",
      null
    );

    // Free the off-screen view even if printing never finishes.
    mainHandler.postDelayed(() -> releasePrintView(view), PRINT_VIEW_MAX_LIFETIME_MS);
  }

  private void releasePrintView(final WebView view) {
    // A view that is already removed is skipped, so a second release (the timer after an error, or
    // destroy after the timer) does nothing.
    if (!activePrintViews.remove(view)) return;
    view.stopLoading();
    view.setWebViewClient(null);
    view.destroy();
  }

  @Override
  protected void handleOnDestroy() {
    // Iterates over an array copy because releasePrintView removes entries from the set during the
    // loop.
    for (final WebView view : activePrintViews.toArray(new WebView[0])) {
      releasePrintView(view);
    }
    super.handleOnDestroy();
  }

  @PluginMethod
  public void print(final PluginCall call) {
    // Missing keys default to an empty HTML string and the default job name; a null result is
    // still covered by the checks below.
    final String html = call.getString("html", "");
    final String jobName = call.getString("jobName", "Documento Orvane Suite");

    if (html == null || html.trim().isEmpty()) {
      call.reject("El documento de impresión está vacío.");
      return;
    }

    // Example: "  Factura 12  " becomes "Factura 12", while null or "   " falls back to the
    // default name.
    final String normalizedJobName = jobName == null || jobName.trim().isEmpty()
      ? "Documento Orvane Suite"
      : jobName.trim();

    // WebView creation and loading must run on the UI thread. The call is settled later from a
    // WebView callback, not here.
    getActivity().runOnUiThread(() -> preparePrint(call, html, normalizedJobName));
  }
}
