/*
 * Speaks a tour's name and tracks whether that utterance is still going. play records the tour,
 * sets playing from the result of speak, and adds a PointTag to GlobalParam unless one with that
 * parent id and name already exists. The progress listener clears playing when the utterance ends
 * or fails.
 */
package com.alnora.gsjyg.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.rangeaudio.PointTag;

/**
 * Speaks a tour's name, remembers the tour and records it in the played list.
 */
public class TtsService implements TextToSpeech.OnInitListener {
    private final TextToSpeech textToSpeech;
    private volatile ITourData tourData;
    /**
     * The progress callbacks write this flag, and they need not run on the thread that called
     * play; volatile keeps each write visible to isPlaying.
     */
    private volatile boolean playing;

    public TtsService(Context context) {
        textToSpeech = new TextToSpeech(context, this);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                playing = false;
            }

            @Override
            public void onError(String utteranceId) {
                playing = false;
            }
        });
    }

    @Override
    public void onInit(int status) {
        MyApp.saveLog("TtsService onInit status=" + status, "TtsService.log");
    }

    public void play(ITourData td) {
        tourData = td;
        // QUEUE_FLUSH drops whatever was queued or being spoken, and the tour id serves as the
        // utterance id.
        playing = textToSpeech.speak(td.getTourName(), TextToSpeech.QUEUE_FLUSH, null, String.valueOf(td.getTourId())) == TextToSpeech.SUCCESS;
        GlobalParam globalParam = GlobalParam.getInstance();
        if (globalParam.getPointTag(td.getParentId(), td.getTourName()) == null) {
            globalParam.addPointTag(new PointTag(td.getParentId(), td.getTourName(), td));
        }
    }

    public ITourData getTourData() {
        return tourData;
    }

    public boolean isPlaying() {
        return playing;
    }
}
