/*
 * Drives ZenkaiSpeech through the bridge, with a recognizer activity registered in Robolectric's
 * package manager. listen posts startListening and waits for the plugin to launch the recognizer
 * for a result. It then feeds back a chosen result code and phrase list and returns the plugin's
 * answer. Until installRecognizer runs, no activity handles the recognize-speech action, which
 * gives the unavailable case.
 */
package app.otaku.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.RecognizerIntent;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZenkaiSpeechPluginTest {
    private MainActivity activity;
    private WebView webView;
    /**
     * Holds the recognizer intent launched by the last listen, so tests can check its action and
     * extras.
     */
    private Intent launched;

    @Before
    public void launch() {
        activity = LaunchedApp.launch().get();
        webView = activity.getBridge().getWebView();
    }

    private JSONObject call(String method, String options) throws Exception {
        return LaunchedApp.call(webView, "ZenkaiSpeech", method, options);
    }

    /** Installs a speech recognizer activity on the device. */
    private void installRecognizer() throws Exception {
        ComponentName recognizer = new ComponentName("com.example.voice", "com.example.voice.Recognize");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(recognizer);
        // The filter needs CATEGORY_DEFAULT because implicit activity intents resolve only to
        // activities that declare it.
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(recognizer, filter);
    }

    /** Starts listening as the web page does and answers as the recognizer would. */
    private JSONObject listen(String options, int resultCode, String... phrases) throws Exception {
        String callbackId = LaunchedApp.post(webView, "ZenkaiSpeech", "startListening", options);
        ShadowActivity.IntentForResult started;
        // Polls up to 500 times, 10 ms apart, for the plugin to start the recognizer for a result.
        for (int tries = 0; (started = shadowOf(activity).getNextStartedActivityForResult()) == null && tries < 500; tries++) {
            Thread.sleep(10);
        }
        launched = started.intent;
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrases)));
        // Returns the result for the exact intent that was launched, so it reaches the plugin's
        // pending request.
        shadowOf(activity).receiveResult(launched, resultCode, data);
        return LaunchedApp.answer(webView, callbackId).getJSONObject("data");
    }

    @Test
    public void listeningAnswersTheFirstPhraseHeard() throws Exception {
        installRecognizer();
        // Blank phrases are skipped and the first non-blank one is trimmed. The prompt is trimmed
        // too, and the language is passed through unchanged.
        JSONObject heard = listen("{\"language\":\"ja-JP\",\"prompt\":\" Which anime? \"}", Activity.RESULT_OK, "  ", " Frieren ", "Fern");
        assertEquals("Frieren", heard.getString("transcript"));
        assertFalse(heard.getBoolean("cancelled"));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, launched.getAction());
        assertEquals("ja-JP", launched.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("Which anime?", launched.getStringExtra(RecognizerIntent.EXTRA_PROMPT));
    }

    @Test
    public void cancelledOrBlankResultsAnswerCancelled() throws Exception {
        installRecognizer();
        // RESULT_CANCELED answers cancelled even though a phrase was given. An OK result holding
        // only blank phrases also answers cancelled, with an empty transcript.
        assertTrue(listen("{}", Activity.RESULT_CANCELED, "Frieren").getBoolean("cancelled"));
        JSONObject blank = listen("{}", Activity.RESULT_OK, " ", "");
        assertTrue(blank.getBoolean("cancelled"));
        assertEquals("", blank.getString("transcript"));
    }

    @Test
    public void availabilityFollowsTheInstalledRecognizer() throws Exception {
        // Availability is checked on each call, so installing the recognizer later in the same run
        // turns isAvailable to true.
        assertFalse(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        assertEquals("Voice search isn't installed on this Android device.", LaunchedApp.error(call("startListening", "{}")));
        installRecognizer();
        assertTrue(call("isAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }
}
