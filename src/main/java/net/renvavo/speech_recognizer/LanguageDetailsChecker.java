/*
 * Receives the result of an ordered broadcast and passes the supported-language list from its
 * result extras to a LanguagesListReceiver. When the extras carry no list, it passes an empty list
 * instead.
 */
package net.renvavo.speech_recognizer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;
import java.util.List;

public class LanguageDetailsChecker extends BroadcastReceiver {
    private final LanguagesListReceiver receiver;

    public LanguageDetailsChecker(LanguagesListReceiver receiver){
        this.receiver = receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // With true, getResultExtras creates an empty Bundle when none was returned, so the key
        // check below never runs on null.
        Bundle results = getResultExtras(true);

        if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            List<String> list = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            receiver.receive(list);
        }
        else {
            receiver.receive(new ArrayList<>());
        }
    }
}
