/*
 * Downloads, verifies and installs a newer APK of this same app, exposed to the web layer as a
 * Capacitor plugin. A start request gives a URL, SHA-256, size and version code. The APK is
 * streamed into a resumable ".part" file and renamed when complete, then checked for size, hash,
 * package, signer and version before it is written into a PackageInstaller session. Progress is
 * kept in a private SharedPreferences file whose "state" key drives everything, so work resumes
 * after restarts. A main-thread poller re-reads that state, restarts stalled work and sends
 * "nativeUpdateState" events to JavaScript, while a generation counter lets cancel and destroy
 * void work already running.
 */
package com.melnevan.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registered for JavaScript under the name NativeUpdater; every public plugin method resolves with
 * the same state object built by currentState, plus version fields in getInfo.
 */
@CapacitorPlugin(name = "NativeUpdater")
public class NativeUpdaterPlugin extends Plugin {
    /**
     * 250 MiB, that is 262,144,000 bytes, enforced three times: on the requested size, on the
     * running byte count while streaming, and on the finished file.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    /**
     * Delay between poller runs, which only repeat while the stored state is an active one.
     */
    private static final long POLL_INTERVAL_MS = 800L;
    private static final String UPDATE_DIRECTORY = "updates";

    /**
     * One worker thread, so a prepareInstallerAsync task queued from inside a download task only
     * starts after that download task returns.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each flag stops a second copy of its task from being queued while one is pending or running;
     * both are reset in the task's finally block.
     */
    private final AtomicBoolean downloadInProgress = new AtomicBoolean(false);
    private final AtomicBoolean preparingInstaller = new AtomicBoolean(false);
    /**
     * Captured when a download is scheduled; cancelTrackedUpdate and handleOnDestroy increment it,
     * so a running download sees the mismatch, stops at its next chunk and writes no result.
     */
    private final AtomicLong updateGeneration = new AtomicLong(0);

    /**
     * Starting values differ from any stored state name and byte count, so the first
     * emitStateIfChanged call always sends an event.
     */
    private String lastEmittedState = "";
    private long lastEmittedBytes = -1L;

    /**
     * Runs on the main looper and reposts itself every 800 ms only while isActiveState holds;
     * error, idle and permission_required end the loop until something calls scheduleStatePoll
     * again.
     */
    private final Runnable statePoller = new Runnable() {
        @Override
        public void run() {
            // After handleOnDestroy the executor takes no work; the next start's load() polls again.
            if (executor.isShutdown()) return;
            // May start a download or installer preparation; the AtomicBoolean guards make
            // repeated calls harmless while one is in flight.
            reconcileUpdateState();
            emitStateIfChanged();

            String state = preferences().getString("state", "idle");
            if (isActiveState(state)) {
                mainHandler.postDelayed(this, POLL_INTERVAL_MS);
            }
        }
    };

    @PluginMethod
    public void getInfo(PluginCall call) {
        try {
            PackageInfo packageInfo = installedPackageInfo(0);
            JSObject result = currentState();
            result.put("packageName", getContext().getPackageName());
            String versionName = packageInfo.versionName;
            // versionName can be null in PackageInfo, so it is sent as an empty string.
            result.put("versionName", versionName == null ? "" : versionName);
            result.put("versionCode", versionCode(packageInfo));
            result.put("canInstallPackages", canInstallPackages());
            call.resolve(result);
            // Starts polling so an update persisted before a restart resumes once the web side
            // asks for info.
            scheduleStatePoll();
        } catch (Exception e) {
            call.reject("No fue posible leer la version Android instalada.", "VERSION_READ_FAILED", e);
        }
    }

    @PluginMethod
    public void getUpdateState(PluginCall call) {
        // Reconciling first restarts a queued or interrupted download, so the returned state
        // reflects work that is actually running.
        reconcileUpdateState();
        call.resolve(currentState());
        scheduleStatePoll();
    }

    @PluginMethod
    public void startUpdate(PluginCall call) {
        String url = valueOrEmpty(call.getString("url"));
        // Lower-casing lets an upper-case hex digest pass the lower-case pattern in
        // validateRequest and match the lower-case output of sha256(File).
        String sha256 = valueOrEmpty(call.getString("sha256")).toLowerCase(Locale.US);
        // numericLong returns null for a missing or fractional value such as 3.5; it then becomes
        // 0 and validateRequest rejects it.
        Long sizeValue = numericLong(call, "size");
        Long versionValue = numericLong(call, "versionCode");
        long size = sizeValue == null ? 0L : sizeValue;
        long targetVersion = versionValue == null ? 0L : versionValue;

        try {
            validateRequest(url, sha256, size, targetVersion);
            long installedVersion = versionCode(installedPackageInfo(0));
            // Equal versions are refused too: installed 42 and target 42 throws here before any
            // state is touched.
            if (targetVersion <= installedVersion) {
                throw new SecurityException("La version publicada no es mas reciente que la instalada.");
            }

            SharedPreferences prefs = preferences();
            // Same version and same hash as the stored request means an update already in progress
            // may simply continue.
            boolean sameTarget = targetVersion == prefs.getLong("target_version", 0L)
                    && sha256.equals(prefs.getString("sha256", ""));
            String state = prefs.getString("state", "idle");

            // A different or finished update starts over from a clean state.
            if (!sameTarget || "installed".equals(state) || !hasTrackedUpdate()) {
                // Clears every stored key, abandons any installer session, deletes the previous
                // APK and partial file, and bumps the generation so a running download discards
                // its work.
                cancelTrackedUpdate();

                // A finished APK for this version is deleted so the new request is always
                // downloaded and checked again.
                File target = updateFile(targetVersion);
                if (target.exists() && !target.delete()) {
                    throw new IllegalStateException("No fue posible limpiar la descarga anterior.");
                }

                // total is set to the requested size right away, so percent is meaningful before
                // the first progress write.
                prefs.edit()
                        .putString("state", "queued")
                        .putString("error", "")
                        .putString("url", url)
                        .putString("sha256", sha256)
                        .putString("file_path", target.getAbsolutePath())
                        .putLong("expected_size", size)
                        .putLong("target_version", targetVersion)
                        .putLong("download_id", -1L)
                        .putLong("downloaded", 0L)
                        .putLong("total", size)
                        .remove("session_id")
                        .apply();

                // Resolves at once with state queued; the download runs on the executor and
                // reports through events.
                call.resolve(currentState());
                downloadUpdateAsync();
                scheduleStatePoll();
                return;
            }

            // Retrying after an error keeps the ".part" file, so the download resumes with a Range
            // request instead of starting over.
            if ("error".equals(state)) {
                prefs.edit().putString("state", "queued").putString("error", "").apply();
                call.resolve(currentState());
                downloadUpdateAsync();
                scheduleStatePoll();
                return;
            }

            // Settings is only reopened while the permission is still missing; once granted,
            // reconcileUpdateState moves on to verification.
            if ("permission_required".equals(state) && !canInstallPackages()) {
                openInstallPermissionSettings();
            }

            reconcileUpdateState();
            call.resolve(currentState());
            scheduleStatePoll();
        } catch (Exception e) {
            // Any validation or package lookup failure is reported with the exception's own
            // message.
            call.reject(e.getMessage(), "INVALID_UPDATE_REQUEST", e);
        }
    }

    @PluginMethod
    public void cancelUpdate(PluginCall call) {
        // cancelTrackedUpdate has already cleared every key, so these writes leave a plain idle
        // record.
        cancelTrackedUpdate();
        preferences().edit()
                .putString("state", "idle")
                .putString("error", "")
                .putLong("downloaded", 0L)
                .apply();
        call.resolve(currentState());
        // The poller was removed by cancelTrackedUpdate, so the change is emitted directly.
        emitStateIfChanged();
    }

    @Override
    protected void handleOnResume() {
        // Returning from the settings screen with the permission now granted sends the update back
        // through verifying, so hash and signature are checked again before installing.
        if ("permission_required".equals(preferences().getString("state", "idle"))
                && canInstallPackages()) {
            preferences().edit().putString("state", "verifying").apply();
        }
        scheduleStatePoll();
    }

    @Override
    public void load() {
        // Resumes any update stored in preferences as soon as the plugin loads.
        scheduleStatePoll();
    }

    @Override
    protected void handleOnDestroy() {
        mainHandler.removeCallbacks(statePoller);
        // Bumping the generation makes a running download stop at its next chunk and skip its
        // final writes.
        updateGeneration.incrementAndGet();
        // A download cut off by shutdown is recorded as queued, so the next load resumes it from
        // the ".part" file.
        if ("downloading".equals(preferences().getString("state", "idle"))) {
            preferences().edit().putString("state", "queued").apply();
        }
        // shutdownNow interrupts the worker thread; afterwards statePoller returns early.
        executor.shutdownNow();
    }

    private void downloadUpdateAsync() {
        // Settings are read on the calling thread and the generation is captured now, so a later
        // cancel is detected against this value.
        if (!downloadInProgress.compareAndSet(false, true)) return;

        SharedPreferences prefs = preferences();
        String url = prefs.getString("url", "");
        long size = prefs.getLong("expected_size", 0L);
        long targetVersion = prefs.getLong("target_version", 0L);
        long generation = updateGeneration.get();

        executor.execute(() -> {
            File target = updateFile(targetVersion);
            File temporary = new File(target.getAbsolutePath() + ".part");

            try {
                // The stored request is validated again, since preferences persist across
                // restarts.
                validateRequest(url, prefs.getString("sha256", ""), size, targetVersion);

                // An existing ".part" file sets the resume offset; one longer than the expected
                // size cannot be a prefix and is discarded.
                long downloaded = temporary.isFile() ? temporary.length() : 0L;
                if (downloaded > size) {
                    if (!temporary.isFile() || temporary.delete()) {
                        downloaded = 0L;
                    } else {
                        throw new IllegalStateException("No fue posible limpiar la descarga incompleta.");
                    }
                }

                preferences().edit()
                        .putString("state", "downloading")
                        .putString("error", "")
                        .putLong("downloaded", downloaded)
                        .putLong("total", size)
                        .apply();

                // downloadFile appends to or rewrites the ".part" file and throws
                // InterruptedException if the generation changes mid-stream.
                downloadFile(url, temporary, size, generation);
                // A cancel during the last chunk leaves the finished file unpublished; cancel
                // already reset the stored state.
                if (generation != updateGeneration.get()) return;

                if (target.exists() && !target.delete()) {
                    throw new IllegalStateException("No fue posible reemplazar la descarga anterior.");
                }
                // The APK only appears under its final name after a complete, synced download, so
                // prepareInstallerAsync never sees a partial file there.
                if (!temporary.renameTo(target)) {
                    throw new IllegalStateException("No fue posible guardar la APK descargada.");
                }

                preferences().edit()
                        .putString("state", "verifying")
                        .putLong("downloaded", size)
                        .apply();

                // Queued behind this task on the single-thread executor, so it runs once this
                // download task ends.
                prepareInstallerAsync();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Only an uncancelled run writes queued, which lets the next poll resume the
                // download.
                if (generation == updateGeneration.get()) {
                    preferences().edit().putString("state", "queued").apply();
                }
            } catch (Exception e) {
                if (generation == updateGeneration.get()) {
                    // A SecurityException means the server's bytes or headers did not match the
                    // request, so the partial file is dropped and a retry starts from byte zero;
                    // other failures keep it for resuming.
                    if (e instanceof SecurityException && temporary.isFile()) {
                        temporary.delete();
                    }
                    setError("No fue posible descargar la actualizacion: " + safeMessage(e));
                }
            } finally {
                // The flag is cleared before the main-thread post, so the poll scheduled there can
                // start a new download.
                downloadInProgress.set(false);
                mainHandler.post(() -> {
                    emitStateIfChanged();
                    scheduleStatePoll();
                });
            }
        });
    }

    private void downloadFile(String url, File target, long expectedSize, long generation)
            throws IOException, InterruptedException {
        // The existing file length is the resume offset; for example a 1000-byte request with a
        // 1000-byte file returns below without any network call.
        long downloaded = target.isFile() ? target.length() : 0L;
        if (downloaded > expectedSize) {
            if (!target.delete()) {
                throw new IllegalStateException("No fue posible limpiar la descarga incompleta.");
            }
            downloaded = 0L;
        }

        if (downloaded == expectedSize) {
            preferences().edit().putLong("downloaded", expectedSize).apply();
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            // A 3xx response fails the status check below, so bytes only come from the validated
            // host.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(true);
            // Identity encoding keeps the body's byte count equal to the file size, which the size
            // checks and Range offsets depend on.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            if (downloaded > 0L) {
                // With 4096 bytes already on disk this sends "bytes=4096-".
                connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
            }
            connection.connect();

            int status = connection.getResponseCode();
            // Only a 206 to a Range request counts as resumed; any status other than 200 or that
            // 206 fails.
            boolean resumed = downloaded > 0L && status == HttpURLConnection.HTTP_PARTIAL;
            if (status != HttpURLConnection.HTTP_OK && !resumed) {
                throw new IllegalStateException("El servidor respondio HTTP " + status + ".");
            }
            // A 200 to a Range request carries the whole file, so counting restarts at zero and
            // the output stream below opens in overwrite mode.
            if (downloaded > 0L && status == HttpURLConnection.HTTP_OK) {
                downloaded = 0L;
            }

            // A resumed download must match the requested range and the published size.
            if (resumed) {
                String contentRange = valueOrEmpty(connection.getHeaderField("Content-Range"));
                // Resuming at 4096 of 10000 requires a header like "bytes 4096-9999/10000": that
                // prefix and the "/10000" suffix.
                String expectedPrefix = "bytes " + downloaded + "-";
                String expectedSuffix = "/" + expectedSize;
                if (!contentRange.startsWith(expectedPrefix) || !contentRange.endsWith(expectedSuffix)) {
                    throw new SecurityException("El servidor no confirmo correctamente la reanudacion.");
                }
            }

            // getContentLengthLong is -1 when the header is absent, which skips this check;
            // otherwise it must equal the remaining bytes, 5904 in the example above.
            long remoteLength = connection.getContentLengthLong();
            if (remoteLength > 0L && remoteLength != expectedSize - downloaded) {
                throw new SecurityException("El servidor anuncio un tamano diferente al publicado.");
            }

            byte[] buffer = new byte[256 * 1024];
            long lastProgressSave = 0L;
            try (BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream fileOutput = new FileOutputStream(target, downloaded > 0L);
                 BufferedOutputStream output = new BufferedOutputStream(fileOutput)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per read of up to 256 KiB, so cancel or destroy takes effect
                    // within one chunk.
                    if (generation != updateGeneration.get() || Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }

                    downloaded += read;
                    // Checked before writing, so a chunk that would overrun the limit never
                    // reaches the file.
                    if (downloaded > expectedSize || downloaded > MAX_APK_BYTES) {
                        throw new SecurityException("La descarga excedio el tamano autorizado.");
                    }

                    output.write(buffer, 0, read);

                    long now = System.currentTimeMillis();
                    // Progress is persisted at most once per second; lastProgressSave starts at 0,
                    // so the first chunk is always saved.
                    if (now - lastProgressSave >= 1000L) {
                        preferences().edit().putLong("downloaded", downloaded).apply();
                        lastProgressSave = now;
                    }
                }
                output.flush();
                // Flushing and syncing before the caller renames the file keeps a crash from
                // publishing an APK whose data is not on disk.
                fileOutput.getFD().sync();
            }

            // A stream that ends early leaves fewer bytes than published, which is treated as
            // untrustworthy content.
            if (downloaded != expectedSize) {
                throw new SecurityException("La descarga termino incompleta.");
            }
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void prepareInstallerAsync() {
        if (!preparingInstaller.compareAndSet(false, true)) return;

        executor.execute(() -> {
            try {
                SharedPreferences prefs = preferences();
                // An empty stored path yields a File that is not a file, which fails the first
                // check.
                File apk = new File(prefs.getString("file_path", ""));
                long expectedSize = prefs.getLong("expected_size", 0L);
                if (!apk.isFile()) {
                    throw new IllegalStateException("Android completo la descarga, pero no se encontro la APK.");
                }
                // Size is checked before hashing so a wrong-length file is rejected without
                // reading it all.
                if (apk.length() != expectedSize) {
                    throw new SecurityException("La APK descargada tiene un tamano inesperado.");
                }
                if (apk.length() > MAX_APK_BYTES) {
                    throw new SecurityException("La actualizacion excede el tamano permitido.");
                }

                String actualSha256 = sha256(apk);
                // Both sides are lower-case hex, so a plain string comparison is enough.
                if (!actualSha256.equals(prefs.getString("sha256", ""))) {
                    throw new SecurityException("La descarga no coincide con la version publicada.");
                }

                validateApk(apk, prefs.getLong("target_version", 0L));

                // Without the install permission the task stops in permission_required;
                // handleOnResume or reconcileUpdateState starts verification again once it is
                // granted.
                if (!canInstallPackages()) {
                    prefs.edit().putString("state", "permission_required").apply();
                    openInstallPermissionSettings();
                    return;
                }

                commitInstallerSession(apk);
            } catch (Exception e) {
                // Any failure, including a session commit error, overwrites the state with error
                // and its message.
                setError(safeMessage(e));
            } finally {
                preparingInstaller.set(false);
                mainHandler.post(() -> {
                    emitStateIfChanged();
                    scheduleStatePoll();
                });
            }
        });
    }

    private void commitInstallerSession(File apk) throws IOException {
        PackageInstaller packageInstaller = getContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getContext().getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 the session asks for user confirmation.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
        }

        int sessionId = packageInstaller.createSession(params);
        // MainActivity is exported, so the status intent carries a random token that only this
        // session's PendingIntent holds; NativeUpdateStatusReceiver ignores a status without it.
        String statusToken = UUID.randomUUID().toString();
        // Saved before any bytes are written, so cancelTrackedUpdate can abandon the session even
        // if the copy below fails.
        preferences().edit()
                .putInt("session_id", sessionId)
                .putString("status_token", statusToken)
                .putString("state", "installing")
                .putString("error", "")
                .apply();

        try (PackageInstaller.Session session = packageInstaller.openSession(sessionId)) {
            try (FileInputStream input = new FileInputStream(apk);
                 OutputStream output = session.openWrite("rivex-update.apk", 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
                session.fsync(output);
            }

            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("com.melnevan.app.NATIVE_UPDATE_INSTALL_STATUS");
            intent.putExtra("status_token", statusToken);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // The installer adds status extras to the intent, so from Android 12 the PendingIntent
            // must be mutable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;

            // The session id is the request code, so each session gets its own PendingIntent
            // rather than reusing an older one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getContext(), sessionId, intent, flags, NativeUpdateStatusReceiver.makeCreatorLaunchOptions());
            session.commit(pendingIntent.getIntentSender());
        } catch (Exception e) {
            try {
                // Abandoning frees the session; the rethrown exception makes prepareInstallerAsync
                // replace the installing state with error.
                packageInstaller.abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    private void validateApk(File apk, long expectedVersion)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
        PackageManager manager = getContext().getPackageManager();
        int signatureFlag;
        // From Android 9 signing certificates come through SigningInfo; earlier releases use the
        // legacy signatures field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) signatureFlag = PackageManager.GET_SIGNING_CERTIFICATES;
        else signatureFlag = PackageManager.GET_SIGNATURES;

        // getPackageArchiveInfo returns null for a file that does not parse as an APK, which fails
        // the package check.
        PackageInfo apkInfo = manager.getPackageArchiveInfo(apk.getAbsolutePath(), signatureFlag);
        PackageInfo installedInfo = installedPackageInfo(signatureFlag);
        if (apkInfo == null || !getContext().getPackageName().equals(apkInfo.packageName)) {
            throw new SecurityException("La APK no corresponde a esta aplicacion.");
        }
        if (!sameSigner(installedInfo, apkInfo)) {
            throw new SecurityException("La APK no esta firmada por el publicador instalado.");
        }

        long apkVersion = versionCode(apkInfo);
        // The APK must carry exactly the announced version and also be newer than what is
        // installed.
        if (apkVersion != expectedVersion) {
            throw new SecurityException("La APK no coincide con la version anunciada.");
        }
        if (apkVersion <= versionCode(installedInfo)) {
            throw new SecurityException("La version descargada no es mas reciente.");
        }
    }

    private PackageInfo installedPackageInfo(int signatureFlag)
            throws PackageManager.NameNotFoundException {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), signatureFlag);
    }

    private boolean sameSigner(PackageInfo installed, PackageInfo candidate)
            throws NoSuchAlgorithmException {
        // True if any certificate of the installed app matches any certificate of the candidate,
        // compared by SHA-256 of the encoded bytes.
        for (Signature installedSignature : signatures(installed)) {
            byte[] installedHash = MessageDigest.getInstance("SHA-256")
                    .digest(installedSignature.toByteArray());
            for (Signature candidateSignature : signatures(candidate)) {
                byte[] candidateHash = MessageDigest.getInstance("SHA-256")
                        .digest(candidateSignature.toByteArray());
                if (Arrays.equals(installedHash, candidateHash)) return true;
            }
        }
        return false;
    }

    private Signature[] signatures(PackageInfo packageInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            // With several signers the current set is used; with one signer the rotation history
            // is used, so a match with an earlier certificate in that lineage also counts.
            return signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
        }
        // An empty array makes sameSigner return false, so an APK with no readable signatures is
        // rejected.
        return packageInfo.signatures == null ? new Signature[0] : packageInfo.signatures;
    }

    private boolean hasTrackedUpdate() {
        SharedPreferences prefs = preferences();
        // After cancelTrackedUpdate clears the preferences this is false, so a fresh request is
        // always set up from scratch.
        return !prefs.getString("url", "").isEmpty() && prefs.getLong("target_version", 0L) > 0L;
    }

    private void reconcileUpdateState() {
        SharedPreferences prefs = preferences();
        String state = prefs.getString("state", "idle");
        // Only resumable states continue; installing waits for the installer result, and error and
        // idle need a new request.
        if (!("queued".equals(state) || "downloading".equals(state)
                || "paused".equals(state) || "verifying".equals(state)
                || "permission_required".equals(state))) {
            return;
        }
        // Still waiting for the user, so nothing is retried.
        if ("permission_required".equals(state) && !canInstallPackages()) return;
        if (!hasTrackedUpdate()) {
            // An active state with no stored URL or version cannot be resumed, so it becomes an
            // error.
            setError("No se encontro la actualizacion pendiente.");
            return;
        }
        // A verified or permission-blocked update is checked again from the saved APK; queued,
        // downloading and paused restart the download, which is a no-op if one is running.
        if ("verifying".equals(state) || "permission_required".equals(state)) {
            prefs.edit().putString("state", "verifying").apply();
            prepareInstallerAsync();
        } else {
            downloadUpdateAsync();
        }
    }

    private void cancelTrackedUpdate() {
        SharedPreferences prefs = preferences();
        // Incremented first, so a download running now discards its result before its files are
        // deleted below.
        updateGeneration.incrementAndGet();

        int sessionId = prefs.getInt("session_id", -1);
        // Session ids are positive; -1 is the default when no session was saved.
        if (sessionId > 0) {
            try {
                getContext().getPackageManager().getPackageInstaller().abandonSession(sessionId);
            } catch (Exception ignored) {
            }
        }

        String path = prefs.getString("file_path", "");
        if (!path.isEmpty()) {
            File apk = new File(path);
            if (apk.isFile()) apk.delete();
            File partial = new File(path + ".part");
            if (partial.isFile()) partial.delete();
        }

        // Removes every key, including status_token and session_id.
        prefs.edit().clear().apply();
        mainHandler.removeCallbacks(statePoller);
    }

    private void setError(String message) {
        // error is not an active state, so the poller stops after emitting it.
        preferences().edit().putString("state", "error").putString("error", message).apply();
    }

    private void openInstallPermissionSettings() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
        // Started from the plugin's context rather than an activity, so a new task is needed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    private boolean canInstallPackages() {
        // Before Android 8 there is no per-app install permission, so installing is always allowed
        // from here.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private JSObject currentState() {
        SharedPreferences prefs = preferences();
        long downloaded = prefs.getLong("downloaded", 0L);
        // total falls back to expected_size when it was never written.
        long total = prefs.getLong("total", prefs.getLong("expected_size", 0L));

        JSObject result = new JSObject();
        result.put("state", prefs.getString("state", "idle"));
        result.put("error", prefs.getString("error", ""));
        result.put("downloaded", downloaded);
        result.put("total", total);
        // For 2,500,000 of 10,000,000 bytes this gives 25; it is capped at 100 and is 0 when total
        // is 0.
        result.put("percent", total > 0L ? Math.min(100L, Math.round(downloaded * 100.0 / total)) : 0L);
        result.put("targetVersionCode", prefs.getLong("target_version", 0L));
        result.put("canInstallPackages", canInstallPackages());
        return result;
    }

    private void emitStateIfChanged() {
        JSObject state = currentState();
        String currentStateName = state.getString("state", "idle");
        long currentBytes = state.optLong("downloaded", 0L);
        // Only the state name and byte count are compared, so a change to the error text alone
        // sends no event.
        if (currentStateName.equals(lastEmittedState) && currentBytes == lastEmittedBytes) return;
        lastEmittedState = currentStateName;
        lastEmittedBytes = currentBytes;
        notifyListeners("nativeUpdateState", state);
    }

    private void scheduleStatePoll() {
        // Removing first keeps at most one poller queued on the main looper.
        mainHandler.removeCallbacks(statePoller);
        mainHandler.post(statePoller);
    }

    private boolean isActiveState(String value) {
        // permission_required is left out, so polling stops while the user is in settings;
        // handleOnResume restarts it.
        return "queued".equals(value) || "downloading".equals(value) || "paused".equals(value)
                || "verifying".equals(value) || "installing".equals(value);
    }

    private void validateRequest(String url, String sha256, long size, long targetVersion)
            throws MalformedURLException {
        // An empty or malformed URL throws MalformedURLException here, before any network use.
        URL parsed = new URL(url);
        if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
            throw new SecurityException("La actualizacion debe usar HTTPS.");
        }
        // Exact host match, so a subdomain or a different host is rejected.
        if (!"downloads.example".equalsIgnoreCase(parsed.getHost())) {
            throw new SecurityException("El servidor de actualizacion no esta autorizado.");
        }
        // Exactly 64 lower-case hex characters, the length of a SHA-256 digest.
        if (!sha256.matches("[a-f0-9]{64}")) {
            throw new SecurityException("La actualizacion no tiene una firma SHA-256 valida.");
        }
        if (size <= 0L || size > MAX_APK_BYTES) {
            throw new SecurityException("La actualizacion tiene un tamano invalido.");
        }
        if (targetVersion <= 0L) {
            throw new SecurityException("La actualizacion no tiene una version valida.");
        }
    }

    private Long numericLong(PluginCall call, String key) {
        Object value = call.getData().opt(key);
        if (!(value instanceof Number)) return null;
        double numeric = ((Number) value).doubleValue();
        long integral = ((Number) value).longValue();
        // Rejects fractions and values a long cannot hold: 3.0 gives 3, 3.5 gives null, and 1e20
        // gives null because its long conversion saturates and no longer equals the double.
        if (!Double.isFinite(numeric) || numeric != integral) return null;
        return integral;
    }

    private String valueOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private File updateFile(long versionCode) {
        // Lives in the app's private files directory, created on first use; version 57 maps to
        // "rivex-57.apk".
        File directory = new File(getContext().getFilesDir(), UPDATE_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("No fue posible preparar la descarga.");
        }
        return new File(directory, "rivex-" + versionCode + ".apk");
    }

    private String sha256(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int read;
        try (FileInputStream input = new FileInputStream(file)) {
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        // Two lower-case hex digits per byte give 64 characters, the format validateRequest
        // requires.
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest.digest()) {
            result.append(String.format(Locale.US, "%02x", value));
        }
        return result.toString();
    }

    private long versionCode(PackageInfo packageInfo) {
        // From Android 9 the long version code is read, which also carries the major version bits.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? packageInfo.getLongVersionCode()
                : packageInfo.versionCode;
    }

    private String safeMessage(Exception e) {
        String message = e.getMessage();
        // Null or blank messages are replaced so the stored error is never empty.
        return message == null || message.trim().isEmpty()
                ? "La actualizacion fallo por un error inesperado."
                : message;
    }

    private SharedPreferences preferences() {
        // Every method reads and writes this private file; apply() updates the in-memory values at
        // once and writes to disk in the background.
        return getContext().getSharedPreferences("rivex_native_update_v2", Context.MODE_PRIVATE);
    }
}
