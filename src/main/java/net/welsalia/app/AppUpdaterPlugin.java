/*
 * Moves an update package into a system install session and then asks the platform to install it.
 * There are two sources for the bytes: JS-pushed base64 chunks through begin then write, or a
 * plugin-side download through checkOnline then downloadOnline. Both sources end in commit. The
 * session fields are shared by every path and guarded by the plugin's monitor: start fills them
 * and abandon clears them. A non-null out means a transfer is open. The receiver from listen
 * outlives single sessions and settles each session's pending commit once its final status arrives.
 */
package net.welsalia.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The self-updater's native half.
 *
 * Two duties:
 *
 *  FILE TRANSFER — bytes arrive either base64-encoded over the bridge
 *  (write) or fetched directly from the pinned download prefix
 *  (downloadOnline), and are appended to a PackageInstaller session
 *  while their SHA-256 is computed.
 *
 *  INSTALL — commit() checks size and checksum, then hands the written
 *  session to the system PackageInstaller with a PendingIntent the
 *  system fires with the install status. STATUS_PENDING_USER_ACTION
 *  launches the consent dialog (only if it resolves to a system app)
 *  and keeps the call open; any other status resolves it.
 */
@CapacitorPlugin(name = "AppUpdater")
public class AppUpdaterPlugin extends Plugin {

  /**
   * Action of the status broadcast; commit pins it to this package and listen registers for it
   * unexported.
   */
  private static final String ACTION = "net.welsalia.app.UPDATE_STATUS";
  /**
   * 200 MiB, that is 209,715,200 bytes; begin rejects sizes above this and below 1024.
   */
  private static final long MAX_SIZE = 200L * 1024L * 1024L;

  /**
   * Set by start and cleared by abandon; commit nulls it after handing the session over, so a
   * later abandon cannot undo a committed install.
   */
  private PackageInstaller.Session session;
  /**
   * Non-null only while bytes may still be appended; write, commit and the download loop all test
   * it.
   */
  private OutputStream out;
  /**
   * Doubles as the PendingIntent request code in commit; -1 when no session is open.
   */
  private int sessionId = -1;
  private long expectedSize;
  private String expectedSha;
  /**
   * Bytes appended so far; the running digest has seen exactly these bytes.
   */
  private long written;
  private MessageDigest digest;
  /**
   * The commit calls waiting for their final status, by session id; abandon leaves them in place.
   */
  private final Map<Integer, PluginCall> pendingCommits = new HashMap<>();
  private BroadcastReceiver receiver;

  // What the update host offered in the last successful checkOnline.
  // downloadOnline builds the URL from it, so no URL ever crosses the
  // bridge. Guarded by this.
  private String onlineApk;
  private String onlineSha;
  /**
   * Nothing clears these, so a second downloadOnline reuses the last offer until checkOnline
   * stores a new one.
   */
  private long onlineSize;

  /**
   * Package version code and name, and whether this app may request
   * package installs.
   */
  @PluginMethod
  public void info(PluginCall call) {
    JSObject ret = new JSObject();
    try {
      PackageInfo pi = getContext().getPackageManager()
          .getPackageInfo(getContext().getPackageName(), 0);
      // getLongVersionCode exists from API 28; older devices fall back to the int field, which is
      // widened to long.
      long vc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? pi.getLongVersionCode() : pi.versionCode;
      // Explicitly long: put(String, int) would truncate the version code.
      ret.put("versionCode", vc);
      ret.put("versionName", pi.versionName);
      ret.put("agent", true);
    } catch (PackageManager.NameNotFoundException e) {
      // Only the package lookup can reject; canInstall is read after it.
      call.reject("cannot read this app's version");
      return;
    }
    // Reflects the "install unknown apps" toggle that openInstallSettings opens.
    ret.put("canInstall", getContext().getPackageManager().canRequestPackageInstalls());
    call.resolve(ret);
  }

  /**
   * Opens the system's "install unknown apps" page for THIS package.
   */
  @PluginMethod
  public void openInstallSettings(PluginCall call) {
    Intent intent = new Intent(
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        Uri.parse("package:" + getContext().getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(intent);
    call.resolve();
  }

  /**
   * Opens an install session for an update of the given size and
   * SHA-256, abandoning any session already open.
   */
  @PluginMethod
  public synchronized void begin(PluginCall call) {
    // Runs before validation, so even a rejected begin drops the previous session.
    abandon();
    // A missing size defaults to -1 and so fails the range check.
    long size = call.getData().optLong("size", -1);
    String sha = call.getString("sha256");
    if (size < 1024 || size > MAX_SIZE) { call.reject("bad size"); return; }
    // Only lowercase hex passes, because commit compares against hex(), which emits lowercase;
    // "AB…" would never match.
    if (sha == null || !sha.matches("^[0-9a-f]{64}$")) { call.reject("bad sha256"); return; }
    try {
      start(size, sha);
      call.resolve();
    } catch (Exception e) {
      // start may have created or opened the session before failing, so it is dropped here.
      abandon();
      call.reject("could not start the install: " + e.getMessage());
    }
  }

  /** Builds the session: one base.apk. */
  private void start(long size, String sha256) throws Exception {
    PackageInstaller installer = getContext().getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    // Limits the session to updating this same package.
    params.setAppPackageName(getContext().getPackageName());
    params.setSize(size);
    sessionId = installer.createSession(params);
    session = installer.openSession(sessionId);
    // The declared length lets the installer reserve space; more bytes than this are refused
    // earlier by the size checks.
    out = session.openWrite("base.apk", 0, size);
    // The fields are set only after every step that can throw, so a failure never leaves a
    // half-filled expectation.
    digest = MessageDigest.getInstance("SHA-256");
    expectedSize = size;
    expectedSha = sha256;
    written = 0;
  }

  // The only prefix plugin-side fetches may use: where OnlineUpdate builds its URLs.
  private static final String PREFIX = OnlineUpdate.BASE;

  /** Opens a connection to an address under the pinned prefix, or throws. */
  private static HttpURLConnection open(String url) throws IOException {
    // A plain prefix test; any other scheme or host is refused before connecting.
    if (!url.startsWith(PREFIX)) {
      throw new IOException("refused address");
    }
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    // With redirects off, a 3xx fails the 200 check below, so content can only come from the
    // checked address.
    conn.setInstanceFollowRedirects(false);
    conn.setConnectTimeout(15_000);
    conn.setReadTimeout(30_000);
    conn.setUseCaches(false);
    int code = conn.getResponseCode();
    if (code != HttpURLConnection.HTTP_OK) {
      conn.disconnect();
      throw new IOException("HTTP " + code);
    }
    return conn;
  }

  /** Reads a small JSON answer, capped. */
  private static byte[] readAll(HttpURLConnection conn, int max) throws IOException {
    // The stream closes on every exit; the caller still disconnects the connection.
    try (InputStream in = conn.getInputStream()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = in.read(buf)) > 0) {
        // Checked before writing: with max 16384, exactly 16384 bytes pass and one byte more
        // throws.
        if (bos.size() + n > max) throw new IOException("answer too large");
        bos.write(buf, 0, n);
      }
      return bos.toByteArray();
    }
  }

  /**
   * Fetches the update manifest. The offered apk/sha are validated and
   * stored here, never returned: the JS gets only the version and size.
   */
  @PluginMethod
  public void checkOnline(PluginCall call) {
    // Runs on its own thread and settles the call from there.
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        conn = open(OnlineUpdate.manifest(true));
        JSONObject json = new JSONObject(new String(readAll(conn, OnlineUpdate.MAX_MANIFEST), StandardCharsets.UTF_8));
        long vc = json.optLong("versionCode", -1);
        String apk = json.optString("apk", null);
        String sha = json.optString("sha256", null);
        long size = json.optLong("size", -1);
        // Null means the offer passed; any other value is a reason, quoted in the rejection.
        String problem = OnlineUpdate.problem(vc, apk, size, sha, true);
        if (problem != null) {
          call.reject("update-host.example offered a malformed update (" + problem + ")");
          return;
        }
        // Stored only after validation, so a failed check keeps the previous offer.
        synchronized (AppUpdaterPlugin.this) {
          onlineApk = apk;
          onlineSha = sha;
          onlineSize = size;
        }
        JSObject ret = new JSObject();
        ret.put("versionCode", vc);
        // Falls back to the code as text, e.g. 42 becomes "42".
        ret.put("versionName", json.optString("versionName", String.valueOf(vc)));
        ret.put("size", size);
        call.resolve(ret);
      } catch (Exception e) {
        call.reject("could not reach update-host.example: " + e.getMessage());
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  /**
   * Downloads the update stored by checkOnline straight into a new
   * install session, so the bytes never round-trip through the bridge.
   * Resolves once the whole file is written; commit() installs it.
   */
  @PluginMethod
  public void downloadOnline(PluginCall call) {
    final String apk;
    final String sha;
    final long size;
    // The three fields are read together so a concurrent checkOnline cannot mix two offers.
    synchronized (this) {
      apk = onlineApk;
      sha = onlineSha;
      size = onlineSize;
    }
    if (apk == null) {
      call.reject("check for an update first");
      return;
    }
    new Thread(() -> {
      HttpURLConnection conn = null;
      PackageInstaller.Session mine = null;
      try {
        // Abandoning and starting under one lock keeps begin, write and abort from interleaving;
        // mine remembers which session this download owns.
        synchronized (this) {
          abandon();
          try {
            start(size, sha);
          } catch (Exception e) {
            abandon();
            throw e;
          }
          mine = session;
        }
        conn = open(OnlineUpdate.apkUrl(apk));
        long clen = conn.getContentLengthLong();
        // -1 means the server sent no length; otherwise it must equal the announced size.
        if (clen != -1 && clen != size) throw new IOException("the file is not the size update-host.example announced");
        try (InputStream in = conn.getInputStream()) {
          byte[] buf = new byte[64 * 1024];
          int n;
          while ((n = in.read(buf)) > 0) {
            // Session state check per chunk: abort/destroy cancels
            // mid-download. The digest is fed while the bytes are in hand.
            synchronized (this) {
              if (out == null || session != mine) throw new IOException("cancelled");
              // E.g. expectedSize 5000, written 4096, n 1000 gives 5096, which exceeds it and
              // aborts.
              if (written + n > expectedSize) throw new IOException("the download is larger than announced");
              out.write(buf, 0, n);
              digest.update(buf, 0, n);
              written += n;
            }
          }
        }
        // Completeness and checksum are checked later by commit, not here.
        call.resolve();
      } catch (Exception e) {
        // Only an attempt still owning the session cleans it up — a
        // newer begin()/abort()/destroy() already abandoned this one.
        // mine is non-null only once start() succeeded.
        synchronized (this) {
          if (mine != null && session == mine) abandon();
        }
        call.reject("download failed: " + e.getMessage());
      } finally {
        if (conn != null) conn.disconnect();
      }
    }).start();
  }

  /**
   * Appends one base64 chunk to the open session. Chunks must be sent
   * sequentially.
   */
  @PluginMethod
  public synchronized void write(PluginCall call) {
    // Also true after commit, since commit nulls out.
    if (out == null) { call.reject("no install in progress"); return; }
    String b64 = call.getString("data");
    if (b64 == null) { call.reject("no data"); return; }
    byte[] chunk;
    // A bad chunk abandons the whole session, so the upload must restart with begin.
    try { chunk = Base64.decode(b64, Base64.DEFAULT); }
    catch (IllegalArgumentException e) { abandon(); call.reject("bad chunk"); return; }
    // Checked before writing, so an oversized chunk never reaches the session.
    if (written + chunk.length > expectedSize) {
      abandon();
      call.reject("the download is larger than announced");
      return;
    }
    try {
      out.write(chunk);
      digest.update(chunk);
      written += chunk.length;
      JSObject ret = new JSObject();
      // The running total lets the JS track progress.
      ret.put("written", written);
      call.resolve(ret);
    } catch (IOException e) {
      abandon();
      call.reject("write failed: " + e.getMessage());
    }
  }

  /**
   * Verifies size and checksum, fsyncs the written session and commits
   * it to PackageInstaller. The call is kept alive and resolved by the
   * status broadcast.
   */
  @PluginMethod
  public synchronized void commit(PluginCall call) {
    if (out == null || session == null) { call.reject("no install in progress"); return; }
    try {
      if (written != expectedSize) {
        abandon();
        call.reject("the download is incomplete");
        return;
      }
      // digest() finishes the hash, so a digest can be checked only once; both failures abandon
      // the session.
      if (!hex(digest.digest()).equals(expectedSha)) {
        abandon();
        call.reject("checksum mismatch: the download is not the announced update");
        return;
      }
      // Flushes the written bytes to the session before the stream closes; with out null, further
      // writes are refused.
      session.fsync(out);
      out.close();
      out = null;

      // The receiver must exist before the system can send the status.
      listen();
      Intent intent = new Intent(ACTION)
          .setPackage(getContext().getPackageName())
          .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
      int flags = PendingIntent.FLAG_UPDATE_CURRENT;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        flags |= PendingIntent.FLAG_MUTABLE; // the system fills in the status extras
      }
      // FLAG_MUTABLE from Android 12 lets the system add the status extras.
      PendingIntent pi = PendingIntent.getBroadcast(getContext(), sessionId, intent, flags);

      // Set before session.commit; the receiver needs this lock, so it reads the call only after
      // commit returns.
      pendingCommits.put(sessionId, call);
      call.setKeepAlive(true);
      session.commit(pi.getIntentSender());
      // The committed session is closed, not abandoned; nulling it keeps abandon away from it.
      session.close();
      session = null;
    } catch (Exception e) {
      abandon();
      call.reject("install failed: " + e.getMessage());
    }
  }

  @PluginMethod
  public synchronized void abort(PluginCall call) {
    // Resolves even when nothing was open.
    abandon();
    call.resolve();
  }

  /** The receiver is created with the first commit and lives with the plugin. */
  private void listen() {
    // One receiver serves every commit for the plugin's lifetime.
    if (receiver != null) return;
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // A missing status counts as STATUS_FAILURE and is reported as "failed".
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Reading and clearing the pending call share one lock.
        PluginCall call;
        boolean terminal;
        synchronized (AppUpdaterPlugin.this) {
          int id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
          call = pendingCommits.get(id);
          terminal = status != PackageInstaller.STATUS_PENDING_USER_ACTION;
          if (terminal) pendingCommits.remove(id);
        }
        // A status with no waiting call is ignored.
        if (call == null) return;
        if (terminal) {
          JSObject ret = new JSObject();
          ret.put("status",
              status == PackageInstaller.STATUS_SUCCESS ? "installed" : "failed");
          ret.put("message", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
          call.resolve(ret);
          // Release is needed because commit set keepAlive.
          call.release(getBridge());
          return;
        }

        // PENDING_USER_ACTION: launch the consent dialog and keep the
        // call open for the final status. Only a dialog that resolves
        // to a system app is launched.
        Intent dialog = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // If no dialog is launched, the call stays open with nothing to settle it.
        if (dialog == null || !opensSystemApp(context, dialog)) return;
        dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialog);
      }
    };
    // Unexported, so other apps cannot deliver a status to it.
    ContextCompat.registerReceiver(getContext(), receiver,
        new IntentFilter(ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
  }

  /** A relayed dialog is only ever launched if it belongs to a system app. */
  private static boolean opensSystemApp(Context context, Intent dialog) {
    // Flags 0 resolves the default handler; the test then checks the FLAG_SYSTEM bit of its
    // application.
    ResolveInfo resolved = context.getPackageManager().resolveActivity(dialog, 0);
    return resolved != null && resolved.activityInfo != null
        && resolved.activityInfo.applicationInfo != null
        && (resolved.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
  }

  /** Stops the transfer and drops the session — best effort. */
  private void abandon() {
    // Close errors are swallowed so the session is still abandoned.
    try { if (out != null) out.close(); } catch (IOException ignored) {}
    out = null;
    if (session != null) {
      try { session.abandon(); } catch (Exception ignored) {}
      session = null;
    }
    sessionId = -1;
    digest = null;
    written = 0;
    // pendingCommits is left alone: a committed install still reports
    // its status to its call.
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    // %02x on a byte prints its unsigned value: -1 gives "ff" and 10 gives "0a"; 32 digest bytes
    // make 64 characters.
    for (byte b : bytes) sb.append(String.format("%02x", b));
    return sb.toString();
  }

  @Override
  protected void handleOnDestroy() {
    // Any pending commit call is not settled here.
    abandon();
    if (receiver != null) {
      try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
      receiver = null;
    }
  }
}
