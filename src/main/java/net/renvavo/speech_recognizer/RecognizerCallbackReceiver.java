/*
 * Three string callbacks: the accumulated text, an Errors name, and the languages, each followed
 * by a comma.
 */
package net.renvavo.speech_recognizer;

/**
 * Implemented by the game that loads the plug-in and handed to SpeechRecognizerBridge.
 */
public interface RecognizerCallbackReceiver {
    void onResult(String result);

    void onError(String error);

    void onLanguageList(String languages);
}
