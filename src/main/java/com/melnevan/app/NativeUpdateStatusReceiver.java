/*
 * Handles PackageInstaller status Intents for a self-update, whether they arrive as a broadcast
 * through onReceive or through MainActivity via handleStatusIntent. processInstallStatus accepts
 * only the expected action carrying the status token stored in shared preferences, then records
 * progress under the state and error keys. Pending user action launches the system confirmation
 * screen. Success deletes the downloaded APK and its partial file, and on the broadcast path also
 * relaunches MainActivity through a PendingIntent. Any other status is saved as an error.
 */
package com.melnevan.app;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.File;

public class NativeUpdateStatusReceiver extends BroadcastReceiver {
  /**
   * An empty saved path means nothing was recorded, so nothing is deleted. Otherwise both the APK
   * and its sibling ".part" file are removed if they exist.
   */
  private static void deleteDownloadedFiles(Context context, SharedPreferences preferences) {
    String downloadedPath = preferences.getString("file_path", "");
    if (downloadedPath.isEmpty()) return;

    File apk = new File(downloadedPath);
    if (apk.isFile()) apk.delete();

    File partial = new File(downloadedPath + ".part");
    if (partial.isFile()) partial.delete();
  }

  private static Intent getConfirmationIntent(Intent intent) {
    // API 33 and above use the typed getParcelableExtra overload; older releases fall back to the
    // deprecated untyped one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @SuppressWarnings("deprecation")
    Intent deprecatedIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    return deprecatedIntent;
  }

  /**
   * Returns true if the explicit package, the explicit component, or the resolved activity belongs
   * to this app; any single match is enough.
   */
  private static boolean targetsOwnPackage(Context context, Intent confirmation) {
    String ownPackage = context.getPackageName();
    if (ownPackage.equals(confirmation.getPackage())) return true;
    ComponentName component = confirmation.getComponent();
    if (component != null && ownPackage.equals(component.getPackageName())) return true;
    ComponentName target = confirmation.resolveActivity(context.getPackageManager());
    return target != null && ownPackage.equals(target.getPackageName());
  }

  public static boolean handleStatusIntent(Context context, Intent intent) {
    return processInstallStatus(context, intent, false);
  }

  /**
   * Returns false when the action does not match or the intent lacks the committed session's
   * status token. Every status, known or not, is then handled and returns true.
   */
  private static boolean processInstallStatus(Context context, Intent intent, boolean relaunchOnSuccess) {
    // A null intent or any other action returns false, which leaves MainActivity's intent
    // untouched.
    if (intent == null || !"com.melnevan.app.NATIVE_UPDATE_INSTALL_STATUS".equals(intent.getAction())) return false;

    // A missing status extra is read as STATUS_FAILURE and ends in the generic error branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    SharedPreferences preferences = context.getSharedPreferences(
      "rivex_native_update_v2",
      Context.MODE_PRIVATE
    );
    String statusToken = preferences.getString("status_token", "");
    // The stored token must be non-empty and equal to the intent's extra; otherwise the intent is
    // ignored and false is returned.
    if (statusToken.isEmpty() || !statusToken.equals(intent.getStringExtra("status_token"))) return false;

    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // The state is written before the launch is attempted, so any failure below overwrites it
      // with the error state.
      preferences.edit()
        .putString("state", "awaiting_confirmation")
        .putString("error", "")
        .apply();

      Intent confirmation = getConfirmationIntent(intent);
      if (confirmation == null) {
        saveErrorState(preferences, "Android no entrego la pantalla de confirmacion.");
        return true;
      }

      // Clearing the selector leaves the Intent's own fields to decide its target. Removing the
      // grant flags stops startActivity from granting this app's URI permissions to that target.
      confirmation.setSelector(null);
      confirmation.removeFlags(
        Intent.FLAG_GRANT_READ_URI_PERMISSION |
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
      );
      // A confirmation that would open this app is not launched; it is recorded as an error
      // instead.
      if (targetsOwnPackage(context, confirmation)) {
        saveErrorState(preferences, "No fue posible abrir la confirmacion de Android.");
        return true;
      }

      try {
        // NEW_TASK is required because the context may be a receiver context rather than an
        // Activity.
        confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(confirmation);
      } catch (Exception e) {
        saveErrorState(preferences, "No fue posible abrir la confirmacion de Android.");
      }
      return true;
    }

    if (status == PackageInstaller.STATUS_SUCCESS) {
      preferences.edit()
        .putString("state", "installed")
        .putString("error", "")
        .apply();
      deleteDownloadedFiles(context, preferences);
      // Only the broadcast path relaunches; handleStatusIntent passes false because it runs inside
      // the live MainActivity.
      if (relaunchOnSuccess) relaunchApp(context);
      return true;
    }

    // Example: status 4 with a null or blank message saves "Android rechazo la instalacion (codigo
    // 4)."; otherwise the message text is appended.
    String failure = (message == null || message.trim().isEmpty())
      ? "Android rechazo la instalacion (codigo " + status + ")."
      : "Android rechazo la instalacion: " + message;
    saveErrorState(preferences, failure);
    return true;
  }

  /**
   * Returns null below API 34. From API 34 it sets the creator-side background start mode, passing
   * the raw value 3 from SDK 36 and MODE_BACKGROUND_ACTIVITY_START_ALLOWED before that.
   */
  static Bundle makeCreatorLaunchOptions() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return null;

    ActivityOptions options = ActivityOptions.makeBasic();
    int mode = Build.VERSION.SDK_INT >= 36 ? 3 : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
    options.setPendingIntentCreatorBackgroundActivityStartMode(mode);
    return options.toBundle();
  }

  /**
   * Applies the same mode choice on the sender side. It has no version guard because its only
   * caller is the API 34+ branch of relaunchApp.
   */
  private static Bundle makeSenderLaunchOptions() {
    ActivityOptions options = ActivityOptions.makeBasic();
    int mode = Build.VERSION.SDK_INT >= 36 ? 3 : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED;
    options.setPendingIntentBackgroundActivityStartMode(mode);
    return options.toBundle();
  }

  /**
   * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, delivering the Intent to its
   * onNewIntent instead of stacking a new copy.
   */
  private static void relaunchApp(Context context) {
    Intent launchIntent = new Intent(context, MainActivity.class);
    launchIntent.setAction(Intent.ACTION_MAIN);
    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    launchIntent.addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK |
      Intent.FLAG_ACTIVITY_CLEAR_TOP |
      Intent.FLAG_ACTIVITY_SINGLE_TOP
    );

    // A fixed request code with FLAG_UPDATE_CURRENT makes repeated relaunches reuse one
    // PendingIntent rather than create new ones.
    int requestCode = 74639;
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      requestCode,
      launchIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE,
      makeCreatorLaunchOptions()
    );

    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // From API 34 the send uses the overload that takes sender options, so the sender side
        // opts in as well as the creator.
        pendingIntent.send(context, 0, null, null, null, null, makeSenderLaunchOptions());
      } else {
        pendingIntent.send();
      }
    } catch (PendingIntent.CanceledException exception) {
      // A cancelled PendingIntent is only logged; the installed state already saved stays as it
      // is.
      Log.w(
        "OrvaneNativeUpdater",
        "Android instalo la actualizacion, pero no permitio reabrir Orvane.",
        exception
      );
    }
  }

  /**
   * apply() writes asynchronously, so a read right after this may not yet see the new values on
   * disk.
   */
  private static void saveErrorState(SharedPreferences preferences, String message) {
    preferences.edit()
      .putString("state", "error")
      .putString("error", message)
      .apply();
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcast entry point; passing true makes a successful install relaunch the app, and the
    // boolean result is discarded.
    processInstallStatus(context, intent, true);
  }
}
