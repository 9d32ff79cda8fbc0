/*
 * Names passed to onError as text; the tests expect noError on ready-for-speech, and four network
 * or server codes to give networkError.
 */
package net.renvavo.speech_recognizer;

/**
 * The error names reported through RecognizerCallbackReceiver.onError; the game reads them by
 * name, so the spelling stays as it is.
 */
public enum Errors {
    noError,
    networkError,
    audioError,
    clientError,
    recognizerBusy,
    insufficientPermissions,
    toManyRequests,
    unsupportedLanguage,
    notAvailableForTheMoment
}
