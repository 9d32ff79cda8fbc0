/*
 * Runs continuous speech recognition for an Activity and reports text, errors and the
 * supported-language list to a RecognizerCallbackReceiver. The constructor asks for language
 * details through an ordered broadcast, whose answer comes back through LanguageDetailsChecker
 * into receive() and fills the shared static language set. start() picks a recognition service by
 * test-binding, creates a fresh SpeechRecognizer with this object as listener and starts
 * listening. After results, a speech timeout or no match it calls start() again until stop() sets
 * shouldStop. Final texts of successive sessions build up in resultConcat, while partialConcat
 * holds that text plus the current session's partial.
 */
package net.renvavo.speech_recognizer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpeechRecognizerBridge implements RecognitionListener, LanguagesListReceiver {

    private static final String TAG = "SpeechRecognizer Lib";

    /**
     * Static, so every instance shares it; it stays null until the first language-details answer
     * reaches receive(), and onError() checks for that null before using it.
     */
    private static Set<String> supportedLanguages;

    /**
     * Built once in the constructor and reused by every start(), including automatic restarts.
     */
    private final Intent recognitionIntent;

    private final Activity context;
    private final String language;
    private final RecognizerCallbackReceiver callbackReceiver;

    private SpeechRecognizer speechRecognizer;

    /**
     * Set by stop() and cleared by start(); onError() and onResults() read it to choose between
     * restarting and staying stopped, and to report a client error as noError.
     */
    private boolean shouldStop = false;
    /**
     * partialConcat holds the text last reported while a session runs; resultConcat holds the
     * final text of every session since the last stop(), with a trailing space after each piece.
     */
    private StringBuilder partialConcat = new StringBuilder();
    private StringBuilder resultConcat = new StringBuilder();

    public SpeechRecognizerBridge(Activity context, RecognizerCallbackReceiver callbackReceiver, String language){
        this.context = context;
        this.callbackReceiver = callbackReceiver;
        this.language = language;

        // The answer arrives asynchronously: the checker is the final result receiver, which
        // starts from code RESULT_OK with no initial data or extras and hands the list to
        // receive().
        Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);
        LanguageDetailsChecker languageDetailsChecker = new LanguageDetailsChecker(this);
        // Only receivers in this one package can answer; if none does, the checker still runs last
        // and reports an empty list.
        detailsIntent.setPackage("com.google.android.googlequicksearchbox");
        context.sendOrderedBroadcast(detailsIntent,
                null,
                languageDetailsChecker,
                null,
                Activity.RESULT_OK,
                null,
                null);

        // Asks for free-form recognition with partial results and at most five alternatives;
        // onResults() and onPartialResults() use only the first alternative.
        recognitionIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        recognitionIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
    }

    /**
     * Reports notAvailableForTheMoment and returns null when no service can be bound; otherwise
     * the "package/class" name is parsed back into the ComponentName the recognizer is created
     * for.
     */
    private SpeechRecognizer initSpeechRecognizer() {
        String recognitionServiceName = getAvailableVoiceRecognitionService(this.context);
        if (recognitionServiceName == null) {
            callbackReceiver.onError(Errors.notAvailableForTheMoment.toString());
            return null;
        }
        Log.v(TAG, "Recognition service name for the device: " + recognitionServiceName);
        return SpeechRecognizer.createSpeechRecognizer(this.context, ComponentName.unflattenFromString(recognitionServiceName));
    }

    public void start(){
        Log.v(TAG, "Start with language: " + this.language);
        // Cleared first so that errors and results from the new session lead to another restart.
        shouldStop = false;
        // A fresh recognizer is created for every session, including each automatic restart; the
        // previous one is destroyed first so that its service connection is released.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = initSpeechRecognizer();
        // no recognition service; the error was already reported
        if (speechRecognizer == null) {
            return;
        }
        speechRecognizer.setRecognitionListener(this);
        speechRecognizer.startListening(recognitionIntent);
    }

    /**
     * Tests each service that handles the RecognitionService interface by binding it and at once
     * unbinding it. Returns the first whose bind succeeds, as "package/class", or null when the
     * list is empty or every bind fails or throws SecurityException.
     */
    public static String getAvailableVoiceRecognitionService(Activity context) {

        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(new Intent(RecognitionService.SERVICE_INTERFACE), 0);

        for (ResolveInfo info : services) {
            String name = info.serviceInfo.packageName + "/" + info.serviceInfo.name;
            // The callbacks are empty because the bind only tests whether the service can be
            // reached.
            ServiceConnection conn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {

                }

                @Override
                public void onServiceDisconnected(ComponentName name) {

                }
            };
            Intent i = new Intent(RecognitionService.SERVICE_INTERFACE);
            ComponentName cn = ComponentName.unflattenFromString(name);
            if (cn == null) {
                continue;
            }
            i.setComponent(cn);
            try {
                if (!context.bindService(i, conn, Context.BIND_AUTO_CREATE)) {
                    continue;
                }
                context.unbindService(conn);
            } catch (SecurityException e) {
                e.printStackTrace();
                continue;
            }
            return name;
        }
        return null;
    }

    /**
     * From API 33 (TIRAMISU) every language counts as supported; below that the language must be
     * in the set filled by receive(), so that set has to exist before this is called.
     */
    private boolean isLanguageSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                SpeechRecognizerBridge.supportedLanguages.contains(this.language);
    }

    public void stop(){
        Log.v(TAG, "Stop");
        shouldStop = true;

        // Emptying both buffers makes the next start() begin with no earlier text.
        resultConcat.setLength(0);
        partialConcat.setLength(0);

        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.d(TAG, "onReadyForSpeech");
        // noError goes through the error callback whenever a session is ready, so each restart
        // clears an earlier error on the receiver's side.
        callbackReceiver.onError(Errors.noError.name());
    }

    @Override
    public void onBeginningOfSpeech() {
        Log.d(TAG, "onBeginningOfSpeech");
    }

    @Override
    public void onRmsChanged(float rmsdB) {
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.d(TAG, "onBufferReceived");
    }

    @Override
    public void onEndOfSpeech() {
        Log.v(TAG, "onEndofSpeech");
    }

    @Override
    public void onError(int errorCode) {
        Log.d(TAG, "error " + errorCode);
        // Each listed platform code maps to one Errors name; codes not listed are ignored and,
        // unlike a timeout or no match, do not restart listening.
        switch (errorCode) {
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED: {
                callbackReceiver.onError(Errors.networkError.name());
                break;
            }
            case SpeechRecognizer.ERROR_AUDIO: {
                callbackReceiver.onError(Errors.audioError.name());
                break;
            }
            case SpeechRecognizer.ERROR_CLIENT: {
                // A client error after stop() is reported as noError, so a session ended on
                // purpose does not look like a failure.
                callbackReceiver.onError((shouldStop ? Errors.noError : Errors.clientError).name());
                break;
            }
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: {
                callbackReceiver.onError(Errors.recognizerBusy.name());
                break;
            }
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: {
                callbackReceiver.onError(Errors.insufficientPermissions.name());
                break;
            }
            case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS: {
                callbackReceiver.onError(Errors.toManyRequests.name());
                break;
            }
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED: {
                callbackReceiver.onError(Errors.unsupportedLanguage.name());
                break;
            }
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE: {
                callbackReceiver.onError(Errors.notAvailableForTheMoment.name());
                break;
            }
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
            case SpeechRecognizer.ERROR_NO_MATCH: {
                // an unsupported language is reported here instead of restarting
                if (SpeechRecognizerBridge.supportedLanguages != null && !isLanguageSupported()){
                    for (String lang : SpeechRecognizerBridge.supportedLanguages) {
                        Log.e(TAG, lang);
                    }
                    callbackReceiver.onError(Errors.unsupportedLanguage.name());
                    return;
                }
                Log.d(TAG, "shouldStop " + shouldStop);
                // Restarting on silence or no match keeps listening continuous until stop() is
                // called.
                if (!shouldStop){
                    start();
                }
                break;
            }
            default: {
                break;
            }
        }
    }


    @Override
    public void onResults(Bundle results) {

        // True only when a first alternative exists and is not blank; a list holding just "  " is
        // ignored here but still leads to a restart below.
        boolean hasRecognizedSomething = results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty();

        Log.d(TAG, "onResults " + results);

        // The try/catch keeps these log lines from throwing, for example when results is null.
        try {
            Log.d(TAG, "results : " + results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
            Log.d(TAG, "confidence : " + Arrays.toString(results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)));
        }
        catch(Exception ignored) {
        }

        if (hasRecognizedSomething) {

            ArrayList<String> resultsList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            String newRes = resultsList.get(0);

            // Example: resultConcat "hello " and newRes "world" give "hello world ", reported as
            // "hello world", and partialConcat is reset to that trimmed text.
            resultConcat = concat(resultConcat, newRes);
            String finalResult = resultConcat.toString().trim();
            partialConcat = new StringBuilder(finalResult);

            callbackReceiver.onResult(finalResult);

        }

        Log.d(TAG, "shouldStop " + shouldStop);
        // Listening restarts after every result, recognized or not, unless stop() has been called.
        if (!shouldStop){
            start();
        }
    }

    // concatenate the result
    private StringBuilder concat(StringBuilder stringBuilder, String newRes) {
        // A null builder gets a new one holding newRes and a space. Otherwise the given builder is
        // changed in place and returned, so callers pass a copy when the original must stay
        // unchanged.
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder(newRes).append(' ');
        }
        else{

            // Adds a separator only when needed: "hello" plus "world" gives "hello world ", "hello
            // " gets no second space, and an empty builder gets none.
            if (stringBuilder.length() > 0 &&
                    stringBuilder.charAt(stringBuilder.length()- 1) != ' ') {
                stringBuilder.append(' ');
            }

            stringBuilder.append(newRes).append(' ');
        }
        return stringBuilder;
    }

    @Override
    public void onPartialResults(Bundle partialResults){
        // Uses the same non-blank test as onResults(); a partial whose first alternative is blank
        // falls through to the unstable-text branch.
        if (partialResults != null && partialResults.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)
                && partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) != null
                && partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).size() > 0
                && !partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0).trim().isEmpty()){

            String partialResultStr = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).get(0);
            // Each partial holds all of the session's words so far, so it replaces the previous one
            // after the final text of earlier sessions.
            partialConcat = concat(new StringBuilder(resultConcat), partialResultStr);

            // Example: resultConcat "hello " and partial "wor" report "hello wor"; a later partial
            // "world" reports "hello world", not "hello wor world".
            callbackReceiver.onResult(partialConcat.toString().trim());
        }
        else {
            // When the unstable-text list is absent or empty, nothing changes.
            ArrayList<String> texts = partialResults.getStringArrayList("android.speech.extra.UNSTABLE_TEXT");
            if (texts != null && !texts.isEmpty()) {
                String str = texts.get(0);
                // Unstable text is appended but not reported; the next partial, which covers the
                // same words, replaces it.
                partialConcat = concat(partialConcat, str);
                Log.w(TAG, str);
            }
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void receive(Collection<String> languages) {
        Log.v(TAG, "languages received");
        // The new set replaces any earlier one for all instances. The list is also sent as one
        // comma-joined string with a trailing comma, so [en-US, fr-FR] gives "en-US,fr-FR,".
        SpeechRecognizerBridge.supportedLanguages = new HashSet<>(languages);
        StringBuilder builder = new StringBuilder();
        for (String l : languages) {
            builder.append(l).append(",");
        }
        callbackReceiver.onLanguageList(builder.toString());

        // An empty list, which the checker sends when no languages came back, makes every language
        // unsupported below API 33 and triggers unsupportedLanguage here.
        if (!isLanguageSupported()) {
            callbackReceiver.onError(Errors.unsupportedLanguage.name());
        }
    }
}
