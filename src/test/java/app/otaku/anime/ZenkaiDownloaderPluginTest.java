/*
 * Calls the ZenkaiDownloader plugin through the bridge as the web page does, then checks both its
 * answers and what lands in DownloadManager or MediaStore Downloads. The downloadUrl path hands a
 * public https URL to DownloadManager. The other path streams base64 chunks into a pending
 * Downloads row: beginFile opens a session, appendChunk writes to it, and finishFile publishes it.
 * The session must be begun first, and a finish, an abort, a bad chunk or an activity destroy ends
 * it, after which its id is unknown.
 */
package app.otaku.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ZenkaiDownloaderPluginTest {
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private ContentResolver resolver;

    @Before
    public void launch() {
        controller = LaunchedApp.launch();
        webView = controller.get().getBridge().getWebView();
        resolver = controller.get().getContentResolver();
    }

    private JSONObject call(String method, String options) throws Exception {
        return LaunchedApp.call(webView, "ZenkaiDownloader", method, options);
    }

    /**
     * Fails the test unless beginFile succeeds, then returns the session id that later chunk,
     * finish and abort calls must quote.
     */
    private String begin(String options) throws Exception {
        JSONObject begun = call("beginFile", options);
        assertTrue(begun.toString(), begun.getBoolean("success"));
        return begun.getJSONObject("data").getString("sessionId");
    }

    /**
     * Builds the options by plain string concatenation, so the id and chunk are inserted as they
     * are, without escaping.
     */
    private static String chunkOptions(String sessionId, String chunk) {
        return "{\"sessionId\":\"" + sessionId + "\",\"chunk\":\"" + chunk + "\"}";
    }

    /** The Downloads rows with this display name, pending ones too. */
    private int rowsNamed(String name) {
        // MATCH_INCLUDE is needed because a begun but unfinished file stays pending, and a default
        // MediaStore query leaves pending rows out.
        Bundle args = new Bundle();
        args.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE);
        args.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.MediaColumns.DISPLAY_NAME + "=?");
        args.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[] {name});
        try (Cursor c = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, args, null)) {
            // A null cursor counts as zero rows.
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void downloadUrlQueuesAPublicHttpsUrlUnderTheCleanedName() throws Exception {
        // The ../ prefix is stripped while the inner space is kept. When no filename is given, the
        // last path segment of the URL is used instead.
        JSONObject named = call("downloadUrl", "{\"url\":\"https://cdn.example.com/v/ep1.mp4\",\"filename\":\"../ep 1.mp4\"}");
        assertEquals("queued", named.getJSONObject("data").getString("status"));
        assertEquals("ep 1.mp4", named.getJSONObject("data").getString("filename"));
        JSONObject guessed = call("downloadUrl", "{\"url\":\"https://cdn.example.com/v/ep2.mp4\"}");
        assertEquals("ep2.mp4", guessed.getJSONObject("data").getString("filename"));

        DownloadManager dm = (DownloadManager) controller.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // Each of the two calls queued one request, and the returned downloadId looks up the first
        // one in the shadow.
        assertEquals(2, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(named.getJSONObject("data").getLong("downloadId"));
        assertEquals(Uri.parse("https://cdn.example.com/v/ep1.mp4"), shadowOf(request).getUri());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/ep 1.mp4"));
    }

    @Test
    public void downloadUrlRejectsMissingPlainAndLocalUrls() throws Exception {
        assertEquals("Download URL is required.", LaunchedApp.error(call("downloadUrl", "{\"url\":\" \"}")));
        for (String url : new String[] {"http://cdn.example.com/a.mp4", "https://localhost/a.mp4", "https://127.0.0.1/a.mp4", "https://10.0.0.5/a.mp4", "https://192.168.1.2/a.mp4", "https://172.20.0.1/a.mp4", "https://127.0.0.2/a.mp4", "https://intranet/a.mp4"}) {
            assertEquals(url, "Only public HTTPS download URLs are permitted.", LaunchedApp.error(call("downloadUrl", "{\"url\":\"" + url + "\"}")));
        }
    }

    @Test
    public void chunksSentInOrderAreSavedAndPublishedInDownloads() throws Exception {
        String id = begin("{\"filename\":\"../Show: Ep 1?.bin\"}");
        // AQID and BAUG each decode to three bytes, so writtenBytes is the running total: 3 after
        // the first chunk, then 6.
        assertEquals(3, call("appendChunk", chunkOptions(id, "AQID")).getJSONObject("data").getLong("writtenBytes"));
        assertEquals(6, call("appendChunk", chunkOptions(id, "BAUG")).getJSONObject("data").getLong("writtenBytes"));
        JSONObject finished = call("finishFile", "{\"sessionId\":\"" + id + "\"}").getJSONObject("data");
        // The cleaned name of ../Show: Ep 1?.bin is Show Ep 1 .bin: the path prefix, the colon and
        // the question mark are gone.
        assertEquals("Show Ep 1 .bin", finished.getString("filename"));

        Uri uri = Uri.parse(finished.getString("uri"));
        try (InputStream in = resolver.openInputStream(uri)) {
            // Reading the six bytes back in order shows the second chunk was appended after the
            // first, not written over it.
            assertEquals("[1, 2, 3, 4, 5, 6]", java.util.Arrays.toString(in.readAllBytes()));
        }
        try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.MIME_TYPE}, null, null)) {
            assertTrue(c.moveToFirst());
            // IS_PENDING of 0 shows that finishFile published the row. With no mimeType given, the
            // type is application/octet-stream.
            assertEquals(0, c.getInt(0));
            assertEquals("application/octet-stream", c.getString(1));
        }
        // Finishing ends the session, so a second finish is rejected.
        assertEquals("Download session not found.", LaunchedApp.error(call("finishFile", "{\"sessionId\":\"" + id + "\"}")));
    }

    @Test
    public void fileNamesAndMimeTypesAreCleanedBeforeTheFileIsMade() throws Exception {
        // A name made only of .. parts and backslashes falls back to zenkai-episode.mp4.
        assertEquals("zenkai-episode.mp4", call("beginFile", "{\"filename\":\"..\\\\..\"}").getJSONObject("data").getString("filename"));
        String longName = "a".repeat(150) + ".bin";
        // A 154-character name is cut to 140 characters, which here also drops the .bin extension.
        assertEquals("a".repeat(140), call("beginFile", "{\"filename\":\"" + longName + "\"}").getJSONObject("data").getString("filename"));
        // A valid type loses its parameter after the semicolon, and text that is not a type
        // becomes application/octet-stream.
        for (String[] mime : new String[][] {{"application/pdf; q=1", "application/pdf"}, {"not a type", "application/octet-stream"}}) {
            // Each case gets its own file name derived from the expected type, for example
            // application-pdf.bin, so the two files never collide.
            String name = mime[1].replace('/', '-') + ".bin";
            String id = begin("{\"filename\":\"" + name + "\",\"mimeType\":\"" + mime[0] + "\"}");
            Uri uri = Uri.parse(call("finishFile", "{\"sessionId\":\"" + id + "\"}").getJSONObject("data").getString("uri"));
            try (Cursor c = resolver.query(uri, new String[] {MediaStore.MediaColumns.MIME_TYPE}, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(mime[1], c.getString(0));
            }
        }
    }

    @Test
    public void badSessionsAndBadBase64AreRejectedAndEndTheWrite() throws Exception {
        // A missing id and an unknown id are told apart by their messages.
        assertEquals("Missing sessionId.", LaunchedApp.error(call("appendChunk", "{\"chunk\":\"AQID\"}")));
        assertEquals("Missing sessionId.", LaunchedApp.error(call("finishFile", "{}")));
        assertEquals("Download session not found.", LaunchedApp.error(call("appendChunk", chunkOptions("nope", "AQID"))));

        String id = begin("{\"filename\":\"broken.bin\"}");
        // beginFile creates the Downloads row before any chunk arrives.
        assertEquals(1, rowsNamed("broken.bin"));
        // AQIDB has five characters, which is not a valid base64 length. The chunk is rejected,
        // the row is deleted and the session is closed.
        assertTrue(LaunchedApp.error(call("appendChunk", chunkOptions(id, "AQIDB"))).startsWith("Invalid chunk encoding"));
        assertEquals(0, rowsNamed("broken.bin"));
        assertEquals("Download session not found.", LaunchedApp.error(call("appendChunk", chunkOptions(id, "AQID"))));
    }

    @Test
    public void abortAndDestroyDeleteThePartialFile() throws Exception {
        String aborted = begin("{\"filename\":\"aborted.bin\"}");
        call("appendChunk", chunkOptions(aborted, "AQID"));
        // abortFile succeeds, deletes the partial row and forgets the session.
        assertTrue(call("abortFile", "{\"sessionId\":\"" + aborted + "\"}").getBoolean("success"));
        assertEquals(0, rowsNamed("aborted.bin"));
        assertEquals("Download session not found.", LaunchedApp.error(call("appendChunk", chunkOptions(aborted, "AQID"))));

        begin("{\"filename\":\"open.bin\"}");
        assertEquals(1, rowsNamed("open.bin"));
        // Destroying the activity also deletes the partial row of a session still open.
        controller.pause().stop().destroy();
        assertEquals(0, rowsNamed("open.bin"));
    }
}
