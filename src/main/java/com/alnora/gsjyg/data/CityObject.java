/*
 * Models a city: its nearby children are those whose area edge lies within a range of the current
 * fix. getContainObjectId lists the city and its scene children whose circles hold that fix.
 */
package com.alnora.gsjyg.data;

import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CityObject extends TourData {
    public CityObject(JSONObject json) throws JSONException {
        super(json);
    }

    public List<ITourData> getNearbyObjectList(int range) {
        return getNearbyChildren(range);
    }

    /**
     * The city and its scenes that hold the current fix.
     */
    public List<ITourData> getContainObjectId() {
        List<ITourData> list = new ArrayList<>();
        GeoCoordinate coord = GlobalParam.getInstance().getLocationRough();
        // Scenes are tested only inside the city, so a fix outside the city gives an empty list
        // even within a scene's circle.
        if (inScene(coord)) {
            list.add(this);
            for (ITourData td : children) {
                if (td.getTourType() == 2 && ((TourData) td).inScene(coord)) {
                    list.add(td);
                }
            }
        }
        return list;
    }
}
