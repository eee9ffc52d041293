package com.alnora.gsjyg.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A child tour not yet loaded in full: it knows its area but not its own children, so its
 * nearby list is itself while it is near.
 */
public class SubObject extends TourData {
    public SubObject(JSONObject json) throws JSONException {
        super(json);
    }

    public List<ITourData> getNearbyObjectList(int range) {
        List<ITourData> list = new ArrayList<>();
        if (isNear(range)) {
            list.add(this);
        }
        return list;
    }
}
