package com.alnora.gsjyg.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotPlace extends TourData {
    private boolean play;

    public SpotPlace(JSONObject json) throws JSONException {
        super(json);
        play = json.optBoolean("play", true);
    }

    /**
     * False for a spot with nothing to narrate.
     */
    public boolean isPlay() {
        return play;
    }
}
