/*
 * Builds a tour and its child tree from the server's JSON and tests positions against it. Each
 * test measures from the tour's centre with LocalLocationService.compDist and compares the result
 * against radius, using GlobalParam's last fix, which is 0, 0 before any fix. getTourId packs type
 * and id through TourDataTool, so tours can be cached under one int.
 */
package com.alnora.gsjyg.data;

import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.service.LocalLocationService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of a tour as the data server sends them. Its area is a circle of radius metres
 * around lat, lng. Children of type 3 are SpotPlace, other children SubObject.
 */
public class TourData implements ITourData, Serializable {
    protected int id;
    protected int type;
    protected String name;
    protected double lat;
    protected double lng;
    protected int radius;
    public int parentType;
    public int parentId;
    protected String thumb;
    /**
     * Filled only by the constructor, so every child is a SpotPlace or SubObject and the casts to
     * TourData below hold.
     */
    protected List<ITourData> children = new ArrayList<>();

    public TourData(JSONObject json) throws JSONException {
        // id, type, name, lat and lng are required and throw JSONException when missing. The rest
        // fall back to defaults, radius to 0, so with no radius only a fix under one unit from the
        // centre counts as inside.
        id = json.getInt("id");
        type = json.getInt("type");
        name = json.getString("name");
        lat = json.getDouble("lat");
        lng = json.getDouble("lng");
        radius = json.optInt("radius");
        parentType = json.optInt("parentType", -1);
        parentId = json.optInt("parentId", -1);
        thumb = json.optString("thumb", null);
        JSONArray array = json.optJSONArray("children");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject child = array.getJSONObject(i);
            // Each child's constructor parses that child's own children, so the whole tree is
            // built here; a child without a type throws and fails the whole parse.
            children.add(child.getInt("type") == 3 ? new SpotPlace(child) : new SubObject(child));
        }
    }

    public boolean inScene(GeoCoordinate coord) {
        // The distance is truncated to an int first: with radius 500, a distance of 500.9 gives
        // 500 and counts as inside.
        return getToSelfDistance(coord.getLatitude(), coord.getLongitude()) <= radius;
    }

    /**
     * Near within a range: the distance from the current fix to the area's edge is under range.
     */
    public boolean isNear(int range) {
        GeoCoordinate coord = GlobalParam.getInstance().getLocationRough();
        // Example: distance 1200, radius 500 and range 800 give 700 < 800, so the tour is near. A
        // fix inside the circle gives a negative value and is near for any positive range.
        return getToSelfDistance(coord.getLatitude(), coord.getLongitude()) - radius < range;
    }

    protected List<ITourData> getNearbyChildren(int range) {
        List<ITourData> list = new ArrayList<>();
        for (ITourData td : children) {
            if (((TourData) td).isNear(range)) {
                list.add(td);
            }
        }
        return list;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getTourType() {
        return type;
    }

    @Override
    public int getTourId() {
        return TourDataTool.getTourDataId(type, id);
    }

    @Override
    public String getTourName() {
        return name;
    }

    @Override
    public int getToSelfDistance(double lat, double lng) {
        return (int) LocalLocationService.compDist(lat, lng, this.lat, this.lng);
    }

    @Override
    public int getParentType() {
        return parentType;
    }

    @Override
    public int getParentId() {
        return parentId;
    }

    @Override
    public String getThumbName() {
        return thumb;
    }

    @Override
    public double getTourLat() {
        return lat;
    }

    @Override
    public double getTourLng() {
        return lng;
    }
}
