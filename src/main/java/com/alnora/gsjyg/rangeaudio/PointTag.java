package com.alnora.gsjyg.rangeaudio;

import com.alnora.gsjyg.data.ITourData;

/**
 * A narration that was played: the spot's parent id and name, and the tour it plays.
 */
public class PointTag {
    private final int parentId;
    private final String playName;
    private final ITourData tourData;

    public PointTag(int parentId, String playName, ITourData tourData) {
        this.parentId = parentId;
        this.playName = playName;
        this.tourData = tourData;
    }

    public int getParentId() {
        return parentId;
    }

    public String getPlayName() {
        return playName;
    }

    public ITourData getTourData() {
        return tourData;
    }
}
