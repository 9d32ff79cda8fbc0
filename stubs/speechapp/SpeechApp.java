/*
 * Stand-in for the device's speech app, under Robolectric; not the real app. It installs the app's
 * package, answers the language-details broadcast with a given list, registers a recognition
 * service that binds, and "hears" a phrase by driving Robolectric's ShadowSpeechRecognizer.
 */
package speechapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SpeechApp {
    public static final String PACKAGE = "com.google.android.googlequicksearchbox";
    public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".RecognitionService");

    private SpeechApp() {
    }

    /** Installs the app on the Robolectric device; it answers that it supports the given languages. */
    public static void install(Context context, List<String> languages) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
        packageManager.installPackage(info);
        packageManager.addServiceIfNotPresent(SERVICE);
        packageManager.addIntentFilterForService(SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));

        BroadcastReceiver languageDetails = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getResultExtras(true).putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(languages));
            }
        };
        context.registerReceiver(languageDetails, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS), Context.RECEIVER_EXPORTED);
    }

    /**
     * Hears a phrase on the newest recognizer: ready for speech, the words heard so far as a partial
     * result after each word, then the whole phrase as the final result.
     */
    public static void hear(String phrase) {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        recognizer.triggerOnReadyForSpeech(new Bundle());
        if (!phrase.isBlank()) {
            StringBuilder heard = new StringBuilder();
            for (String word : phrase.trim().split("\\s+")) {
                heard.append(heard.length() > 0 ? " " : "").append(word);
                recognizer.triggerOnPartialResults(results(heard.toString()));
            }
        }
        recognizer.triggerOnResults(results(phrase));
    }

    public static Bundle results(String text) {
        Bundle bundle = new Bundle();
        bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
        return bundle;
    }
}
