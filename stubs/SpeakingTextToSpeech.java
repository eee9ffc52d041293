/*
 * Stand-in for the phone's speech engine: Robolectric's TextToSpeech shadow, except that an
 * utterance lasts as long as speaking it takes, ten characters a second on the looper's clock,
 * instead of ending at once. Registered in src/test/resources/robolectric.properties.
 */
package com.alnora.gsjyg.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class SpeakingTextToSpeech extends ShadowTextToSpeech {

    @Implementation
    @Override
    protected int speak(CharSequence text, int queueMode, Bundle params, final String utteranceId) {
        int result = super.speak(text, queueMode, params, null);
        final UtteranceProgressListener listener = getUtteranceProgressListener();
        if (result == TextToSpeech.SUCCESS && utteranceId != null && listener != null) {
            listener.onStart(utteranceId);
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onDone(utteranceId);
                }
            }, text.length() * 100L);
        }
        return result;
    }
}
