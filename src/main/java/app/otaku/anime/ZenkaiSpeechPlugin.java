/*
 * Turns speech into text by launching the installed recognizer activity through RecognizerIntent
 * and returning the first non-blank phrase. startListening builds the intent and hands it to
 * Capacitor's activity-result mechanism, which later calls handleSpeechResult with the same call.
 * Cancellation, non-OK results and empty transcripts all resolve with cancelled true rather than
 * rejecting.
 */
package app.otaku.anime;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Native speech-to-text via the device-installed speech recognition service,
 * launched through RecognizerIntent.
 */
@CapacitorPlugin(name = "ZenkaiSpeech")
public class ZenkaiSpeechPlugin extends Plugin {
    /**
     * True only if some installed activity handles ACTION_RECOGNIZE_SPEECH, which is what
     * startListening needs to launch.
     */
    private boolean canResolveRecognizer(Context context) {
        if (context == null) return false;
        Intent probe = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return probe.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Looser than startListening: it also reports true when only SpeechRecognizer is available, a
     * case in which startListening still rejects.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        Context context = getContext();
        boolean ok = canResolveRecognizer(context)
            || (context != null && SpeechRecognizer.isRecognitionAvailable(context));
        JSObject ret = new JSObject();
        ret.put("available", ok);
        call.resolve(ret);
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        Context context = getContext();
        if (context == null || !canResolveRecognizer(context)) {
            call.reject("Voice search isn't installed on this Android device.");
            return;
        }

        // Defaults to the device locale as a language tag such as "en-US". A blank language or
        // prompt leaves the extra unset, so the recognizer uses its own default.
        String language = call.getString("language", Locale.getDefault().toLanguageTag());
        String prompt = call.getString("prompt", "Say an anime title…");
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        if (language != null && !language.trim().isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language.trim());
        }
        if (prompt != null && !prompt.trim().isEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt.trim());
        }
        // Only one result is asked for, which matches handleSpeechResult keeping just the first
        // usable phrase.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        try {
            // The string must match the name of the @ActivityCallback method below, because
            // Capacitor looks the method up by that name.
            startActivityForResult(call, intent, "handleSpeechResult");
        } catch (ActivityNotFoundException e) {
            call.reject("No voice recognition service available on this device.");
        } catch (Exception e) {
            call.reject(e.getMessage() != null ? e.getMessage() : "Couldn't open voice search.");
        }
    }

    /**
     * Keeps the first non-blank phrase, trimmed. An empty result list is also reported as
     * cancelled, so the caller cannot tell silence apart from a dismissed dialog.
     */
    @ActivityCallback
    private void handleSpeechResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        JSObject ret = new JSObject();
        if (result == null || result.getResultCode() != Activity.RESULT_OK) {
            ret.put("transcript", "");
            ret.put("cancelled", true);
            call.resolve(ret);
            return;
        }
        Intent data = result.getData();
        String transcript = "";
        ArrayList<String> results = data != null
            ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            : null;
        if (results != null) {
            for (String phrase : results) {
                if (phrase != null && !phrase.trim().isEmpty()) {
                    transcript = phrase.trim();
                    break;
                }
            }
        }
        ret.put("transcript", transcript);
        ret.put("cancelled", transcript.isEmpty());
        call.resolve(ret);
    }
}
