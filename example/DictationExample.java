/*
 * Plays the game's side against Robolectric and prints every callback, so their order for given
 * languages and phrases can be seen. SpeechApp is installed before the bridge is built, and the
 * looper is idled just after, because the tests expect the language reply to arrive then.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import net.renvavo.speech_recognizer.RecognizerCallbackReceiver;
import net.renvavo.speech_recognizer.SpeechRecognizerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import speechapp.SpeechApp;

/**
 * Does the Unity game's part: creates the bridge with a callback receiver that prints each call,
 * starts it, lets the stand-in speech app hear each phrase, then stops it. Inputs are the system
 * properties language, languages (comma-separated) and heard (phrases separated by |).
 */
@RunWith(RobolectricTestRunner.class)
public class DictationExample {
    @Test
    public void run() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // An unset languages property splits into one empty code, so the app reports a single
        // empty language.
        SpeechApp.install(game, Arrays.asList(System.getProperty("languages", "").split(",")));

        SpeechRecognizerBridge bridge = new SpeechRecognizerBridge(game, new RecognizerCallbackReceiver() {
            @Override
            public void onResult(String result) {
                System.out.println("onResult: " + result);
            }

            @Override
            public void onError(String error) {
                System.out.println("onError: " + error);
            }

            @Override
            public void onLanguageList(String languages) {
                System.out.println("onLanguageList: " + languages);
            }
        }, System.getProperty("language", "en-US"));
        shadowOf(Looper.getMainLooper()).idle();

        bridge.start();
        // The -1 limit keeps empty pieces: heard "a|" gives "a" and then a blank phrase, which the
        // tests expect to restart listening without a result.
        for (String phrase : System.getProperty("heard", "").split("\\|", -1)) {
            SpeechApp.hear(phrase);
        }
        bridge.stop();
    }
}
