/*
 * Checks SpeechRecognizerBridge against Robolectric's shadow speech recognizer by recording every
 * callback as a string and comparing the whole list in order. Helpers build a bridge, idle the
 * main looper so that posted work runs, and clear the record so the language report from
 * construction stays out. Errors and results are always injected on the newest recognizer, because
 * the tests expect the bridge to create a fresh one for each listening session and to destroy the
 * old one.
 */
package net.renvavo.speech_recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speechapp.SpeechApp;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognizerBridgeTest {
    /**
     * Each callback is appended in arrival order, so assertEquals checks both the content and the
     * sequence of the calls.
     */
    private final List<String> calls = new ArrayList<>();
    private Activity activity;

    private final RecognizerCallbackReceiver receiver = new RecognizerCallbackReceiver() {
        @Override
        public void onResult(String result) {
            calls.add("onResult: " + result);
        }

        @Override
        public void onError(String error) {
            calls.add("onError: " + error);
        }

        @Override
        public void onLanguageList(String languages) {
            calls.add("onLanguageList: " + languages);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Idling before clearing lets the construction-time onLanguageList arrive first, so it is then
     * dropped and does not appear in any expected list.
     */
    private SpeechRecognizerBridge bridge(String language) {
        SpeechRecognizerBridge bridge = new SpeechRecognizerBridge(activity, receiver, language);
        idle();
        calls.clear();
        return bridge;
    }

    /**
     * SpeechApp is installed before the bridge is built so that the service lookup and the
     * language reply both find it. start() itself adds nothing to calls; the first noError comes
     * only once speech is ready.
     */
    private SpeechRecognizerBridge started() {
        SpeechApp.install(activity, Arrays.asList("en-US", "de-DE"));
        SpeechRecognizerBridge bridge = bridge("en-US");
        bridge.start();
        idle();
        return bridge;
    }

    /**
     * Runs the tasks queued on the main looper, so that work posted there happens before the next
     * step or assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SpeechRecognizer latest() {
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    /**
     * The idle after the error lets any restart finish, so that a later latest() sees the new
     * recognizer, if one was made.
     */
    private static void fail(int errorCode) {
        shadowOf(latest()).triggerOnError(errorCode);
        idle();
    }

    @Test
    public void dictationAccumulatesTextAcrossSessionsWithAFreshRecognizer() {
        started();
        SpeechRecognizer first = latest();
        SpeechApp.hear("hello world");
        assertNotSame(first, latest());
        assertTrue(shadowOf(first).isDestroyed());
        SpeechApp.hear("good morning");

        // The first session yields "hello", then "hello world" as partials, then "hello world" as
        // the final result. The second session's partials are prefixed with that text, giving
        // "hello world good".
        assertEquals(Arrays.asList("onError: noError", "onResult: hello", "onResult: hello world", "onResult: hello world",
                "onError: noError", "onResult: hello world good", "onResult: hello world good morning",
                "onResult: hello world good morning"), calls);
    }

    @Test
    public void stopEndsTheLoopAndClearsTheText() {
        SpeechRecognizerBridge bridge = started();
        SpeechApp.hear("hello");
        bridge.stop();
        SpeechRecognizer stopped = latest();
        // While running, a blank result or NO_MATCH restarts listening; after stop the same
        // recognizer must remain.
        shadowOf(stopped).triggerOnResults(SpeechApp.results(" "));
        fail(SpeechRecognizer.ERROR_NO_MATCH);
        assertSame(stopped, latest());
        calls.clear();

        // After stop, ERROR_CLIENT is expected to come out as noError, not clientError. After the
        // restart the text starts empty, so the result is "again", not "hello again".
        fail(SpeechRecognizer.ERROR_CLIENT);
        bridge.start();
        SpeechApp.hear("again");
        assertEquals(Arrays.asList("onError: noError", "onError: noError", "onResult: again", "onResult: again"), calls);
    }

    @Test
    public void supportedLanguagesAreReported() {
        SpeechApp.install(activity, Arrays.asList("en-US", "de-DE"));
        new SpeechRecognizerBridge(activity, receiver, "en-US");
        idle();
        // The codes are joined, each followed by a comma, so the string ends with a trailing
        // comma.
        assertEquals(Arrays.asList("onLanguageList: en-US,de-DE,"), calls);
    }

    @Test
    public void noLanguageReplyGivesAnEmptyList() {
        new SpeechRecognizerBridge(activity, receiver, "en-US");
        idle();
        // With no receiver answering the language query, the list is an empty string.
        assertEquals(Arrays.asList("onLanguageList: "), calls);
    }

    @Test
    public void unsupportedLanguageBelowAndroid13IsReportedInsteadOfRestarting() {
        int sdk = Build.VERSION.SDK_INT;
        // S_V2 is the last level below Android 13. It is restored in finally so that a failing
        // assertion can't leave the lowered value for later code.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            SpeechApp.install(activity, Arrays.asList("en-US", "de-DE"));
            new SpeechRecognizerBridge(activity, receiver, "fr-FR").start();
            idle();
            SpeechRecognizer session = latest();
            fail(SpeechRecognizer.ERROR_NO_MATCH);

            assertSame(session, latest());
            // fr-FR is not in the reply, so two unsupportedLanguage reports are expected, and
            // NO_MATCH must not create a new recognizer.
            assertEquals(Arrays.asList("onLanguageList: en-US,de-DE,", "onError: unsupportedLanguage",
                    "onError: unsupportedLanguage"), calls);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void errorCodesAreReportedByName() {
        started();
        int[] codes = {SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_SERVER_DISCONNECTED, SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS,
                SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED,
                SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE};
        for (int code : codes) {
            fail(code);
        }
        shadowOf(latest()).triggerOnReadyForSpeech(new Bundle());

        // The four network and server codes all map to networkError, LANGUAGE_UNAVAILABLE maps to
        // notAvailableForTheMoment, and the final ready-for-speech gives noError.
        assertEquals(Arrays.asList("onError: networkError", "onError: networkError", "onError: networkError",
                "onError: networkError", "onError: audioError", "onError: clientError", "onError: recognizerBusy",
                "onError: insufficientPermissions", "onError: toManyRequests", "onError: unsupportedLanguage",
                "onError: notAvailableForTheMoment", "onError: noError"), calls);
    }

    @Test
    public void blankResultsAndSilenceRestartListening() {
        started();
        for (int code : new int[]{SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH}) {
            SpeechRecognizer session = latest();
            fail(code);
            // Silence and no-match each replace the recognizer without adding any call.
            assertNotSame(session, latest());
        }
        SpeechRecognizer session = latest();
        SpeechApp.hear(" ");
        assertNotSame(session, latest());
        // The blank final result also restarts listening, and only the ready-for-speech noError is
        // recorded.
        assertEquals(Arrays.asList("onError: noError"), calls);
    }

    @Test
    public void unstableTextIsReplacedByTheNextPartialAndPartialsRestartFromTheFinalText() {
        started();
        Bundle unstable = new Bundle();
        unstable.putStringArrayList("android.speech.extra.UNSTABLE_TEXT", new ArrayList<>(Arrays.asList("good")));
        // This bundle carries only UNSTABLE_TEXT, with no recognition list. The expected calls
        // show no "good" from it, and the next partial replaces it rather than adding to it.
        shadowOf(latest()).triggerOnPartialResults(unstable);
        shadowOf(latest()).triggerOnPartialResults(SpeechApp.results("good morning"));
        shadowOf(latest()).triggerOnResults(SpeechApp.results("good morning"));
        // The idle lets the next session start, so the partial "again" is appended to the final
        // text "good morning".
        idle();
        shadowOf(latest()).triggerOnPartialResults(SpeechApp.results("again"));
        assertEquals(Arrays.asList("onResult: good morning", "onResult: good morning", "onResult: good morning again"), calls);
    }

    @Test
    public void lookupReturnsTheServiceThatBinds() {
        ComponentName refusing = new ComponentName("com.example.refusing", "com.example.refusing.Service");
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        packageManager.addServiceIfNotPresent(refusing);
        packageManager.addIntentFilterForService(refusing, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(activity.getApplication()).declareComponentUnbindable(refusing);
        // The only service present cannot bind, so the lookup is expected to give null and start()
        // to report notAvailableForTheMoment.
        assertNull(SpeechRecognizerBridge.getAvailableVoiceRecognitionService(activity));
        bridge("en-US").start();
        assertEquals(Arrays.asList("onError: notAvailableForTheMoment"), calls);

        SpeechApp.install(activity, Arrays.asList("en-US"));
        // With the unbindable service still registered, the lookup is expected to return
        // SpeechApp's service as a flattened component string.
        assertEquals(SpeechApp.SERVICE.flattenToString(), SpeechRecognizerBridge.getAvailableVoiceRecognitionService(activity));
    }
}
