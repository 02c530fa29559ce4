/*
 * Saves files into the device's shared Downloads folder in two ways: it hands a checked HTTPS URL
 * to the system DownloadManager, or it receives the file from the web layer as base64 chunks and
 * writes the bytes itself. The chunked path is a session protocol. beginFile creates the
 * destination and returns a random session id, appendChunk is called repeatedly with that id, and
 * finishFile or abortFile ends the session. Open sessions live in a concurrent map that calls on
 * different threads share, while all file I/O runs on one single-threaded executor, so queued
 * tasks for a session run one after another in submission order. On Android 10+ the target is a
 * pending MediaStore Downloads row; older versions write a plain File and ask the media scanner to
 * index it.
 */
package app.otaku.anime;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native download bridge for both direct URL downloads (DownloadManager) and
 * chunked binary writes that land directly in the Android Downloads collection.
 */
@CapacitorPlugin(name = "ZenkaiDownloader")
public class ZenkaiDownloaderPlugin extends Plugin {

    /**
     * Size of the buffer wrapped around each output stream: 256 KiB = 262144 bytes. Several small
     * chunks can collect in memory before they reach the underlying file, which is why finishFile
     * flushes before it publishes the file.
     */
    private static final int WRITE_BUFFER_BYTES = 256 * 1024;
    /** Hard cap on the size of a single chunked download. */
    private static final long MAX_FILE_BYTES = 512L * 1024L * 1024L;

    /**
     * One worker thread shared by every instance of the plugin. Because it runs tasks one at a
     * time in submission order, chunk writes, finalization and aborts never overlap.
     */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Toasts are posted here because Toast needs a thread with a Looper, and most callers of
     * showToast run on the I/O executor.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Maps session id to its open write. beginFile adds entries and finishFile or cleanupSession
     * removes them, so once an id is removed, later appendChunk and finishFile calls reject it as
     * not found.
     */
    private final Map<String, ActiveWrite> sessions = new ConcurrentHashMap<>();

    /**
     * State of one chunked write: the buffered stream and one destination handle. That handle is
     * mediaStoreUri on Android 10+ and legacyFile otherwise, and the other one stays null.
     * bytesWritten and failed are only read and changed inside executor tasks; failed tells a
     * finishFile queued behind a failing chunk not to publish the file.
     */
    private static final class ActiveWrite {
        final String filename;
        final String mimeType;
        final OutputStream stream;
        final Uri mediaStoreUri;
        final File legacyFile;
        long bytesWritten = 0;
        boolean failed = false;

        ActiveWrite(String filename, String mimeType, OutputStream stream, Uri mediaStoreUri, File legacyFile) {
            this.filename = filename;
            this.mimeType = mimeType;
            this.stream = stream;
            this.mediaStoreUri = mediaStoreUri;
            this.legacyFile = legacyFile;
        }
    }

    /**
     * Checks the URL, picks a filename and enqueues a request into the public Downloads folder. It
     * resolves with status "queued" and the system download id as soon as the request is accepted,
     * not when the download ends; progress is shown only through the system notification.
     */
    @PluginMethod
    public void downloadUrl(PluginCall call) {
        String url = call.getString("url", "");
        if (url == null || url.trim().isEmpty()) {
            call.reject("Download URL is required.");
            return;
        }

        Uri uri;
        try {
            uri = Uri.parse(url.trim());
        } catch (Exception e) {
            call.reject("Invalid download URL.");
            return;
        }

        // The request is rejected before anything is enqueued; isSafePublicHttpsUri defines which
        // URIs are accepted.
        if (!isSafePublicHttpsUri(uri)) {
            call.reject("Only public HTTPS download URLs are permitted.");
            return;
        }

        String mimeType = call.getString("mimeType", null);
        String rawFilename = call.getString("filename", null);
        // The name guessed from the URL is only used when the caller gives no filename. Either
        // choice goes through sanitizeFilename, with "zenkai-download.mp4" used when nothing
        // usable is left; e.g. "../ep 1.mp4" becomes "ep 1.mp4".
        String guessedFilename = URLUtil.guessFileName(url, null, mimeType);
        String filename = sanitizeFilename(
                (rawFilename == null || rawFilename.trim().isEmpty()) ? guessedFilename : rawFilename,
                "zenkai-download.mp4"
        );

        try {
            DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            if (manager == null) {
                call.reject("Android DownloadManager is unavailable.");
                return;
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            if (mimeType != null && !mimeType.trim().isEmpty()) {
                request.setMimeType(mimeType.trim());
            }
            request.setTitle(filename);
            request.setDescription("Downloading via Zenkai");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The sanitized name contains no path separators, so it always lands directly in
            // Downloads and cannot pick a subfolder.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            long downloadId = manager.enqueue(request);
            showToast("Downloading " + filename);

            JSObject ret = new JSObject();
            ret.put("status", "queued");
            ret.put("downloadId", downloadId);
            ret.put("filename", filename);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not start Android download: " + e.getMessage());
        }
    }

    /** Create an empty file under Downloads and return a session for chunk writes. */
    @PluginMethod
    public void beginFile(PluginCall call) {
        // Name and MIME type are cleaned on the calling thread. The destination is created on the
        // I/O executor, so the call resolves later with the session id and the name actually used,
        // which on older Androids may carry a " (n)" suffix.
        String rawFilename = call.getString("filename", "zenkai-episode.mp4");
        String mimeType = sanitizeMimeType(call.getString("mimeType", "application/octet-stream"));
        String filename = sanitizeFilename(rawFilename, "zenkai-episode.mp4");

        IO_EXECUTOR.execute(() -> {
            try {
                Context context = getContext();
                // The session id is only stored once a stream is open, so a beginFile that fails
                // leaves no entry in sessions.
                String sessionId = UUID.randomUUID().toString();
                ActiveWrite write;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    // IS_PENDING = 1 keeps the row hidden from other apps while the file is
                    // incomplete. finishFile clears the flag, and an aborted write deletes the row
                    // instead.
                    values.put(MediaStore.MediaColumns.IS_PENDING, 1);

                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        call.reject("Could not create file in Android Downloads.");
                        return;
                    }
                    OutputStream stream;
                    try {
                        stream = resolver.openOutputStream(uri, "w");
                    } catch (Exception e) {
                        resolver.delete(uri, null, null);
                        throw e;
                    }
                    if (stream == null) {
                        // The row already exists at this point, so it is deleted to avoid leaving
                        // an empty pending entry behind.
                        resolver.delete(uri, null, null);
                        call.reject("Could not open output stream for Downloads file.");
                        return;
                    }
                    write = new ActiveWrite(filename, mimeType, new BufferedOutputStream(stream, WRITE_BUFFER_BYTES), uri, null);
                } else {
                    // Before Android 10 the code writes straight into the public Downloads
                    // directory and creates it if it is missing.
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists() && !dir.mkdirs()) {
                        call.reject("Could not access Downloads directory.");
                        return;
                    }
                    // Picks a name that does not overwrite an existing file; see
                    // resolveUniqueLegacyFile.
                    File outFile = resolveUniqueLegacyFile(dir, filename);
                    // Safety: ensure outFile stays under Downloads dir.
                    String canon = dir.getCanonicalPath() + File.separator;
                    // The trailing separator in canon makes a sibling directory whose name only
                    // shares the prefix, such as "Downloads2", fail this check.
                    if (!outFile.getCanonicalPath().startsWith(canon)) {
                        call.reject("Refused file path outside Downloads directory.");
                        return;
                    }
                    // FileOutputStream creates the file at once, so an empty file exists from here
                    // on; deletePartial removes it if the session fails.
                    FileOutputStream fos = new FileOutputStream(outFile);
                    // outFile.getName() carries any " (n)" suffix, so the caller learns the real
                    // name.
                    write = new ActiveWrite(outFile.getName(), mimeType,
                            new BufferedOutputStream(fos, WRITE_BUFFER_BYTES), null, outFile);
                }

                // Only from this point can appendChunk find the session.
                sessions.put(sessionId, write);

                JSObject ret = new JSObject();
                ret.put("sessionId", sessionId);
                ret.put("filename", write.filename);
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("Could not prepare file in Downloads: " + e.getMessage());
            }
        });
    }

    /**
     * Session lookup and base64 decoding happen on the calling thread; only the size check and the
     * write are queued. Each call resolves with the running byte total, which the caller can use
     * to show progress.
     */
    @PluginMethod
    public void appendChunk(PluginCall call) {
        String sessionId = call.getString("sessionId", "");
        String base64 = call.getString("chunk", "");

        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("Missing sessionId.");
            return;
        }

        ActiveWrite write = sessions.get(sessionId);
        if (write == null) {
            call.reject("Download session not found.");
            return;
        }

        final byte[] data;
        try {
            // A null chunk decodes as empty and resolves with the unchanged total. Malformed
            // base64 throws IllegalArgumentException, which discards the whole session and its
            // partial file, not just this chunk.
            data = Base64.decode(base64 != null ? base64 : "", Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            cleanupSession(sessionId, true);
            call.reject("Invalid chunk encoding: " + e.getMessage());
            return;
        }

        IO_EXECUTOR.execute(() -> {
            try {
                // The cap is checked before writing, so the file never grows past it. With 500 MiB
                // (524288000) written, a 20 MiB chunk gives 545259520 > 536870912 and the download
                // is discarded, while a chunk ending at exactly 536870912 is accepted.
                long next = write.bytesWritten + data.length;
                if (next > MAX_FILE_BYTES) {
                    write.failed = true;
                    cleanupSession(sessionId, true);
                    call.reject("File exceeds maximum allowed download size.");
                    return;
                }
                // Empty chunks are allowed and skip the write.
                if (data.length > 0) {
                    write.stream.write(data);
                    // The total only advances after write returns without throwing.
                    write.bytesWritten = next;
                }
                JSObject ret = new JSObject();
                ret.put("writtenBytes", write.bytesWritten);
                call.resolve(ret);
            } catch (Exception e) {
                // Any write failure ends the session and deletes the partial file, so the caller
                // must start again with beginFile.
                write.failed = true;
                cleanupSession(sessionId, true);
                call.reject("Failed writing download chunk: " + e.getMessage());
            }
        });
    }

    /**
     * The session is removed before the finalizing task is queued, so new appendChunk calls with
     * this id fail. Chunk tasks already queued still run first, because the executor is sequential
     * and each task holds its own reference to the write. If one of them fails, the file is
     * deleted and the finish rejected.
     */
    @PluginMethod
    public void finishFile(PluginCall call) {
        String sessionId = call.getString("sessionId", "");
        if (sessionId == null || sessionId.isEmpty()) {
            call.reject("Missing sessionId.");
            return;
        }

        ActiveWrite write = sessions.remove(sessionId);
        if (write == null) {
            call.reject("Download session not found.");
            return;
        }

        IO_EXECUTOR.execute(() -> {
            try {
                if (write.failed) throw new IOException("an earlier chunk was not written.");
                // Buffered bytes must reach the file before the MediaStore row is published or the
                // file is scanned.
                write.stream.flush();
                write.stream.close();

                Context context = getContext();
                String uriString = "";

                // Clearing IS_PENDING makes the row visible in Downloads, and the content URI is
                // returned as uri.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && write.mediaStoreUri != null) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    context.getContentResolver().update(write.mediaStoreUri, values, null, null);
                    uriString = write.mediaStoreUri.toString();
                } else if (write.legacyFile != null) {
                    // Legacy files are reported as file URIs and passed to the media scanner so
                    // they show up in media listings. The scan runs asynchronously and nothing
                    // waits for it, because the callback is null.
                    uriString = Uri.fromFile(write.legacyFile).toString();
                    MediaScannerConnection.scanFile(context,
                            new String[]{ write.legacyFile.getAbsolutePath() },
                            new String[]{ write.mimeType },
                            null
                    );
                }

                showToast("Saved " + write.filename + " to Downloads");

                JSObject ret = new JSObject();
                ret.put("saved", true);
                ret.put("filename", write.filename);
                ret.put("uri", uriString);
                call.resolve(ret);
            } catch (Exception e) {
                // The session is already gone from the map, so the stream is closed and the partial
                // file or pending row is deleted here directly.
                try {
                    write.stream.close();
                } catch (IOException ignored) {}
                deletePartial(write);
                call.reject("Failed finalizing downloaded file: " + e.getMessage());
            }
        });
    }

    /**
     * Runs on the executor, so it comes after any chunk tasks already queued for the session. It
     * always resolves: a missing or unknown id does nothing, and a second abort for the same id is
     * harmless.
     */
    @PluginMethod
    public void abortFile(PluginCall call) {
        String sessionId = call.getString("sessionId", "");
        IO_EXECUTOR.execute(() -> {
            if (sessionId != null && !sessionId.isEmpty()) {
                cleanupSession(sessionId, true);
            }
            call.resolve();
        });
    }

    /**
     * Closes every open session and deletes its partial file when the plugin is destroyed, so
     * unfinished downloads are not left in Downloads. This loop runs on the calling thread, not on
     * the executor.
     */
    @Override
    protected void handleOnDestroy() {
        for (String id : sessions.keySet()) {
            cleanupSession(id, true);
        }
        super.handleOnDestroy();
    }

    /**
     * Removing the entry first makes repeat calls return early. Close errors are ignored because
     * the write is being abandoned anyway.
     */
    private void cleanupSession(String sessionId, boolean deletePartial) {
        ActiveWrite write = sessions.remove(sessionId);
        if (write == null) return;
        try {
            write.stream.close();
        } catch (IOException ignored) {}
        if (deletePartial) {
            deletePartial(write);
        }
    }

    /**
     * Deletes the MediaStore row on Android 10+ and the plain file otherwise. Exceptions are
     * swallowed so that cleanup never replaces the error being reported to the caller.
     */
    private void deletePartial(ActiveWrite write) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && write.mediaStoreUri != null) {
                getContext().getContentResolver().delete(write.mediaStoreUri, null, null);
            } else if (write.legacyFile != null && write.legacyFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                write.legacyFile.delete();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Inserts " (n)" before the last extension until a free name is found: if "ep.mp4" exists it
     * tries "ep (1).mp4", then "ep (2).mp4", up to 999, and after that appends "-" plus a
     * millisecond timestamp. A leading dot (dot == 0), as in ".hidden", counts as having no
     * extension.
     */
    private static File resolveUniqueLegacyFile(File dir, String filename) {
        File target = new File(dir, filename);
        if (!target.exists()) return target;

        int dot = filename.lastIndexOf('.');
        String base = dot > 0 ? filename.substring(0, dot) : filename;
        String ext = dot > 0 ? filename.substring(dot) : "";
        for (int i = 1; i <= 999; i++) {
            File candidate = new File(dir, base + " (" + i + ")" + ext);
            if (!candidate.exists()) return candidate;
        }
        return new File(dir, base + "-" + System.currentTimeMillis() + ext);
    }

    private static boolean isSafePublicHttpsUri(Uri uri) {
        if (uri == null) return false;
        if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
        String host = uri.getHost();
        if (host == null || host.trim().isEmpty()) return false;

        String lower = host.toLowerCase(Locale.ROOT);
        if ("localhost".equals(lower) || lower.endsWith(".localhost")) return false;
        if ("127.0.0.1".equals(lower) || "::1".equals(lower) || "0.0.0.0".equals(lower)) return false;
        if (lower.startsWith("127.") || lower.startsWith("10.")) return false;
        if (lower.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*")) return false;
        if (lower.startsWith("192.168.")) return false;
        if (lower.startsWith("169.254.")) return false;
        return lower.contains(".");
    }

    /**
     * Drops any directory part (backslashes count as slashes), collapses runs of dots to one,
     * turns reserved and control characters into spaces, squeezes whitespace, and strips leading
     * and trailing dots and spaces. It then caps the name at 140 characters and returns fallback
     * if nothing is left; e.g. "..Show: Ep 1?.mp4" becomes "Show Ep 1 .mp4".
     */
    private static String sanitizeFilename(String raw, String fallback) {
        if (raw == null) return fallback;
        String safe = raw.replace('\\', '/').replaceAll("^.*/", "");
        safe = safe
                .replaceAll("\\.\\.+", ".")
                .replaceAll("[<>:\"/\\\\|?*\\x00-\\x1f]+", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("^[. ]+|[. ]+$", "");
        if (safe.length() > 140) {
            safe = safe.substring(0, 140).trim();
        }
        return safe.isEmpty() ? fallback : safe;
    }

    /**
     * Keeps only type/subtype and drops any parameters, so "video/mp4; codecs=avc1" becomes
     * "video/mp4". Anything that fails the token pattern, such as an empty value or a value with
     * spaces or a second slash, becomes application/octet-stream.
     */
    private static String sanitizeMimeType(String mimeType) {
        if (mimeType == null) return "application/octet-stream";
        String cleaned = mimeType.split(";")[0].trim();
        if (cleaned.matches("^[a-zA-Z0-9.+_-]+/[a-zA-Z0-9.+_-]+$")) {
            return cleaned;
        }
        return "application/octet-stream";
    }

    /**
     * Exceptions are swallowed so that a failed toast never affects a download result that has
     * already been reported.
     */
    private void showToast(String message) {
        MAIN_HANDLER.post(() -> {
            try {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {}
        });
    }
}
