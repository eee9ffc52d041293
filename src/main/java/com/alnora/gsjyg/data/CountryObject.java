/*
 * Models a country, whose nearby list keeps only the SubObject children near the fix; spot
 * children, parsed as SpotPlace, are left out.
 */
package com.alnora.gsjyg.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class CountryObject extends TourData {
    public CountryObject(JSONObject json) throws JSONException {
        super(json);
    }

    public List<SubObject> getNearbyObjectList(int range) {
        List<SubObject> list = new ArrayList<>();
        for (ITourData td : getNearbyChildren(range)) {
            if (td instanceof SubObject) {
                list.add((SubObject) td);
            }
        }
        return list;
    }
}
