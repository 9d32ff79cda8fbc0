/*
 * Callback that takes the speech app's supported languages as a collection of codes.
 */
package net.renvavo.speech_recognizer;

import java.util.Collection;

/**
 * Receives the languages that the speech app supports, forwarded by LanguageDetailsChecker.
 */
public interface LanguagesListReceiver {
    void receive(Collection<String> languages);
}
