package com.alnora.gsjyg.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A route: its children are the cities and spots along it, in order.
 */
public class RouteDataObject extends TourData {
    public RouteDataObject(JSONObject json) throws JSONException {
        super(json);
    }

    public List<ITourData> getAllITourData() {
        return children;
    }
}
