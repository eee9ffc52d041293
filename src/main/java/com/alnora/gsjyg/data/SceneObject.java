/*
 * Models a scene, whose nearby list is its children whose area edge lies within the range of the
 * current fix.
 */
package com.alnora.gsjyg.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class SceneObject extends TourData {
    public SceneObject(JSONObject json) throws JSONException {
        super(json);
    }

    public List<ITourData> getNearbyObjectList(int range) {
        return getNearbyChildren(range);
    }
}
