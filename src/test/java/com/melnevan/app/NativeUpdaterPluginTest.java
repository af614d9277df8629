/*
 * Tests the updater plugin end to end against a local HTTPS server that serves a fixed APK body,
 * answers open-ended Range requests and records each request's Range header. Before each test the
 * installed app gets version 1 with one signer, the path where the download lands gets a version-2
 * archive with the same signer, and installs are allowed; tests change these to reach other
 * branches. Each test then calls the plugin as the page does and checks its reply and state, the
 * activities it starts, the installer sessions it opens and whether the downloaded file remains.
 * The server stops after each test.
 */
package com.melnevan.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The update served over HTTPS by downloads.example: a local server on the loopback address, the
 * name pointed at it by the hosts file that surefire names. Robolectric's package manager answers
 * for the downloaded APK and the installed app what its shadow is told here.
 */
public class NativeUpdaterPluginTest extends AppTest {
  private static final String PACKAGE = "com.melnevan.app";
  private static final String ACTION = "com.melnevan.app.NATIVE_UPDATE_INSTALL_STATUS";
  private static final char[] PASSWORD = "changeit".toCharArray();
  /**
   * 32 ASCII bytes repeated 2000 times, giving a 64000-byte body.
   */
  private static final byte[] APK = "Melnevan update APK, version 2. ".repeat(2000).getBytes(UTF_8);

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Where the finished download is expected. publish() registers the version-2 archive under this
   * path, and tests check that it gets deleted.
   */
  private final File apk = new File(app.getFilesDir(), "updates/rivex-2.apk");
  /**
   * Written by the server's handler threads and read by the test thread, hence a thread-safe list.
   */
  private final List<String> ranges = new CopyOnWriteArrayList<>();
  /**
   * Starts completed, so responses go out at once. A test can swap in an uncompleted future to
   * hold the body back until it chooses; the field is volatile because the handler thread reads
   * it.
   */
  private volatile CompletableFuture<Void> bodySent = CompletableFuture.completedFuture(null);
  private HttpsServer server;

  @Before
  public void serveUpdateAndInstallVersionOne() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    // One keystore gives the server its key and the client its trust, so no system trust store is
    // involved.
    try (InputStream input = getClass().getResourceAsStream("/downloads.example.p12")) {
      keys.load(input, PASSWORD);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, PASSWORD);
    TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    trust.init(keys);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
    // Connections opened through HttpsURLConnection afterwards default to this TLS context, so
    // they accept the local server's certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

    // Port 0 picks a free port on the loopback address, and request() reads it back.
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", exchange -> {
      // String.valueOf records a missing header as the string "null", which is what the
      // full-download test compares against.
      String range = exchange.getRequestHeaders().getFirst("Range");
      ranges.add(String.valueOf(range));
      // Blocks this handler thread until bodySent completes. The request is already recorded, so a
      // test can see it arrive while the body is held back.
      bodySent.join();
      // Keeps only the digits of the header, so "bytes=1000-" gives 1000.
      int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
      if (range != null) {
        // For from = 1000 this sends "bytes 1000-63999/64000".
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (APK.length - 1) + "/" + APK.length);
      }
      // Sends 206 with the remaining 63000 bytes for that range, or 200 with all 64000 bytes when
      // no Range header was sent.
      exchange.sendResponseHeaders(range == null ? 200 : 206, APK.length - from);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(APK, from, APK.length - from);
      }
    });
    server.start();

    // Takes the package info the shadow already holds for this app, adds a signer and installs it
    // back, so checks against the installed app see version 1 signed by that signer.
    PackageInfo installed = app.getPackageManager().getPackageInfo(PACKAGE, 0);
    installed.signingInfo = signedBy("0a0b0c");
    packageManager().installPackage(installed);
    // The downloaded APK is published with the same signer as the installed app, which the
    // successful-install tests rely on.
    publish("0a0b0c");
    packageManager().setCanRequestPackageInstalls(true);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void getInfoReportsTheInstalledAppAndTheUpdateState() throws Exception {
    // With installs disallowed, getInfo reports canInstallPackages as false. The name and version
    // come from the installed package set up before the test.
    packageManager().setCanRequestPackageInstalls(false);
    JSONObject info = call("NativeUpdater", "getInfo", "{}").getJSONObject("data");
    assertEquals(PACKAGE, info.getString("packageName"));
    assertEquals("1.0", info.getString("versionName"));
    assertEquals(1, info.getLong("versionCode"));
    assertFalse(info.getBoolean("canInstallPackages"));
    assertEquals("idle", info.getString("state"));
  }

  @Test
  public void startUpdateDownloadsVerifiesAndCommitsAnInstallerSession() throws Exception {
    // Registers a listener for state events; its callbackId is later used to read every event the
    // page received.
    String events = post("NativeUpdater", "addListener", "{\"eventName\":\"nativeUpdateState\"}");
    JSONObject reply = call("NativeUpdater", "startUpdate", request(sha256(APK)));
    // The call replies once the update is queued. Download and install go on afterwards and are
    // checked through started activities and events.
    assertEquals("queued", reply.getJSONObject("data").getString("state"));

    // The started intent carries the install-status action and is aimed back at MainActivity.
    Intent status = awaitStartedActivity();
    assertEquals(ACTION, status.getAction());
    assertEquals(MainActivity.class.getName(), status.getComponent().getClassName());
    PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
    assertEquals(PACKAGE, session.getAppPackageName());
    // Exactly one request, with no Range header, since no partial file existed.
    assertEquals(Arrays.asList("null"), ranges);
    // Events keep arriving after the reply, so the test polls until the last one says installing,
    // then checks that it reports 100 percent.
    await(() -> lastEvent(events).optString("state").equals("installing"));
    assertEquals(100, lastEvent(events).optLong("percent"));
  }

  @Test
  public void startUpdateWaitsForTheInstallPermissionAndGoesOnAfterResume() throws Exception {
    // With installs disallowed the download still completes, but the plugin opens the system
    // setting for unknown sources instead of installing.
    packageManager().setCanRequestPackageInstalls(false);
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, awaitStartedActivity().getAction());

    // The state holds 64000 of 64000 bytes, so percent is 100, and keeps the target version 2 from
    // the request.
    JSONObject state = updateState();
    assertEquals("permission_required", state.getString("state"));
    assertEquals(APK.length, state.getLong("downloaded"));
    assertEquals(APK.length, state.getLong("total"));
    assertEquals(100, state.getLong("percent"));
    assertEquals(2, state.getLong("targetVersionCode"));
    assertFalse(state.getBoolean("canInstallPackages"));

    packageManager().setCanRequestPackageInstalls(true);
    // With the permission now granted, pausing and resuming the activity lets the pending install
    // go on.
    controller.pause().resume();
    assertEquals(ACTION, awaitStartedActivity().getAction());
    assertEquals("installing", updateState().getString("state"));
  }

  @Test
  public void cancelUpdateAbandonsTheSessionAndDeletesTheDownload() throws Exception {
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    awaitStartedActivity();
    // Cancelling after the install has started leaves no session, no downloaded file and a target
    // version of 0.
    JSONObject state = call("NativeUpdater", "cancelUpdate", "{}").getJSONObject("data");
    assertEquals("idle", state.getString("state"));
    assertEquals(0, state.getLong("targetVersionCode"));
    assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    assertFalse(apk.exists());
  }

  @Test
  public void aDownloadCutByTheScreensDestroyGoesOnAtTheNextStart() throws Exception {
    // An uncompleted future makes the server hold the body back, so the download is still running
    // when the activity is destroyed.
    bodySent = new CompletableFuture<>();
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    // Waits until the request has reached the server.
    await(() -> !ranges.isEmpty());
    controller.pause().stop().destroy();
    // Releases the body only after the destroy, so it arrives for a download whose activity is
    // gone.
    bodySent.complete(null);
    // A fresh MainActivity start, after which the test expects the status intent once the install
    // is under way again.
    Robolectric.buildActivity(MainActivity.class).setup();
    assertEquals(ACTION, awaitStartedActivity().getAction());
  }

  @Test
  public void startUpdateRefusesARequestThatIsNotForANewerUpdateFromTheServer() throws Exception {
    String sha = sha256(APK);
    // Each request differs from a valid one in a single field: plain HTTP, another host, a
    // malformed hash, a fractional size, or a version not above the installed 1. The replace calls
    // depend on request()'s exact JSON text.
    String[][] refused = {
      {request(sha).replace("https:", "http:"), "La actualizacion debe usar HTTPS."},
      {request(sha).replace("downloads.example", "localhost"), "El servidor de actualizacion no esta autorizado."},
      {request("abc"), "La actualizacion no tiene una firma SHA-256 valida."},
      {request(sha).replace("\"size\":" + APK.length, "\"size\":12.5"), "La actualizacion tiene un tamano invalido."},
      {request(sha).replace("\"versionCode\":2", "\"versionCode\":1"), "La version publicada no es mas reciente que la instalada."},
    };
    for (String[] request : refused) {
      JSONObject reply = call("NativeUpdater", "startUpdate", request[0]);
      assertFalse(reply.getBoolean("success"));
      assertEquals(request[1], reply.getJSONObject("error").getString("message"));
    }
    // No refused request reached the server, and the state stayed idle.
    assertTrue(ranges.isEmpty());
    assertEquals("idle", updateState().getString("state"));
  }

  @Test
  public void aDownloadWhoseHashOrSignerDoesNotMatchEndsInError() throws Exception {
    // The hash is of different bytes than the server sends, so the check after the download fails.
    call("NativeUpdater", "startUpdate", request(sha256("another APK".getBytes(UTF_8))));
    assertEquals("La descarga no coincide con la version publicada.", awaitError());

    // Publishes the archive under another signer so that, with a matching hash, the signer check
    // is what fails, and no installer session is left behind.
    publish("ffee");
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    assertEquals("La APK no esta firmada por el publicador instalado.", awaitError());
    assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
  }

  @Test
  public void startUpdateResumesAPartialDownloadWithARangeRequest() throws Exception {
    // A 1000-byte .part file next to the target path plays the role of an earlier download cut off
    // after 1000 bytes.
    apk.getParentFile().mkdirs();
    Files.write(new File(apk.getPath() + ".part").toPath(), Arrays.copyOf(APK, 1000));
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    awaitStartedActivity();
    // The plugin asks only for the rest: the Range header starts at the part file's length, and
    // the server answers 206 with 63000 bytes.
    assertEquals(Arrays.asList("bytes=1000-"), ranges);
    assertEquals("installing", updateState().getString("state"));
  }

  @Test
  public void installStatusReachesMainActivityOnNewIntentAndOnLaunch() throws Exception {
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    Intent status = awaitStartedActivity();
    // An intent built from scratch, rather than from the started status intent, leaves the state
    // at installing even with a success status.
    controller.newIntent(new Intent(ACTION).setClass(app, MainActivity.class)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertEquals("installing", updateState().getString("state"));

    Intent confirmation = new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).setPackage("com.android.packageinstaller");
    // A pending user action with a confirmation intent for the system installer puts the state
    // into awaiting confirmation, starts that intent and clears the action of the activity's own
    // intent.
    controller.newIntent(new Intent(status)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirmation));
    assertEquals("awaiting_confirmation", updateState().getString("state"));
    assertEquals(confirmation.getAction(), shadowOf(app).getNextStartedActivity().getAction());
    assertNull(controller.get().getIntent().getAction());

    // A confirmation intent aimed at this app's own package is not started, and the state records
    // an error instead.
    controller.newIntent(new Intent(status)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, new Intent(status).setPackage(PACKAGE)));
    assertEquals("No fue posible abrir la confirmacion de Android.", updateState().getString("error"));
    assertNull(shadowOf(app).getNextStartedActivity());

    // With a status message but no status code, the message goes into the error text. With
    // STATUS_FAILURE_STORAGE, whose value is 6, the code does.
    controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Espacio insuficiente"));
    assertEquals("Android rechazo la instalacion: Espacio insuficiente", updateState().getString("error"));
    controller.newIntent(new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
    assertEquals("Android rechazo la instalacion (codigo 6).", updateState().getString("error"));

    // A status intent given at launch, rather than through onNewIntent, is handled too: success
    // marks the update installed and deletes the downloaded file.
    Robolectric.buildActivity(MainActivity.class,
        new Intent(status).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)).setup();
    assertEquals("installed", updateState().getString("state"));
    assertFalse(apk.exists());
  }

  @Test
  public void receiverAppliesASuccessAndRelaunchesTheApp() throws Exception {
    call("NativeUpdater", "startUpdate", request(sha256(APK)));
    Intent status = awaitStartedActivity();
    // The broadcast copies the status intent's extras, adds a success status and is limited to
    // this package.
    app.sendBroadcast(new Intent(ACTION).setPackage(PACKAGE).putExtras(status)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    // Broadcasts are delivered on the main looper, so idle() runs them before the checks.
    idle();
    assertEquals("installed", updateState().getString("state"));
    assertFalse(apk.exists());
    // After a success the app starts itself again with a MAIN intent aimed at MainActivity.
    Intent relaunch = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
  }

  private String request(String sha256) {
    // Builds a valid request: an HTTPS URL on the server's port, the given hash, the body's exact
    // size and version 2. Tests edit this text with replace, so its field order and spacing must
    // stay as they are.
    return "{\"url\":\"https://downloads.example:" + server.getAddress().getPort() + "/app.apk\",\"sha256\":\""
        + sha256 + "\",\"size\":" + APK.length + ",\"versionCode\":2}";
  }

  private ShadowPackageManager packageManager() {
    return shadowOf(app.getPackageManager());
  }

  /** What the package manager reads from the downloaded APK: this app at version 2, signed by signer. */
  private void publish(String signer) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = PACKAGE;
    archive.setLongVersionCode(2);
    archive.signingInfo = signedBy(signer);
    packageManager().setPackageArchiveInfo(apk.getAbsolutePath(), archive);
  }

  private static SigningInfo signedBy(String signer) {
    SigningInfo signingInfo = new SigningInfo();
    // Signatures are set through the shadow, so the same signer string yields equal signatures for
    // the installed app and the archive.
    shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(signer)});
    return signingInfo;
  }

  private JSONObject updateState() throws Exception {
    return call("NativeUpdater", "getUpdateState", "{}").getJSONObject("data");
  }

  private static JSONObject lastEvent(String listener) {
    List<JSONObject> events = replies(listener);
    // Returning an empty object when nothing has arrived yet lets a polling condition call
    // optString and optLong without throwing.
    return events.isEmpty() ? new JSONObject() : events.get(events.size() - 1).optJSONObject("data");
  }

  /** The plugin starts an activity from its worker thread once it has written its state. */
  private Intent awaitStartedActivity() throws InterruptedException {
    // Peeks first so polling leaves the queue alone, then takes the intent so the next call sees
    // the following one.
    await(() -> shadowOf(app).peekNextStartedActivity() != null);
    return shadowOf(app).getNextStartedActivity();
  }

  private String awaitError() throws Exception {
    // Polls the state saved under "state" in the plugin's preferences, then reads the message
    // through getUpdateState.
    await(() -> app.getSharedPreferences("rivex_native_update_v2", 0).getString("state", "").equals("error"));
    return updateState().getString("error");
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Lower-case hex with two digits per byte: %02x on a negative byte adds 256, so -1 becomes ff,
    // and a SHA-256 digest gives 64 characters.
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
    return hex.toString();
  }
}
