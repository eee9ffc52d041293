/*
 * Loads complete tours and caches them in memory under one int key that packs type and id.
 * getCompleteTourDataForId checks the cache, else POSTs a tour request to the data server, parses
 * the reply by type and caches it; countries also go into a second cache. Each cache is read and
 * written only while locked on itself.
 */
package com.alnora.gsjyg.data;

import android.util.SparseArray;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.forshare.ShareClientNew;
import com.alnora.gsjyg.service.GlobalParam;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class TourDataTool {
    /**
     * Type goes above the low seven digits: type 2 and id 45 give 2 * 10000000 + 45 = 20000045.
     */
    private static final int TYPE_FACTOR = 10000000;

    /**
     * Every complete tour loaded so far, by getTourDataId(type, id).
     */
    public static final SparseArray<ITourData> allSpotCacheList = new SparseArray<>();
    /**
     * The countries among them.
     */
    public static final SparseArray<ITourData> allCountryCacheList = new SparseArray<>();

    /**
     * The place the traveller is in now.
     */
    public static int localId = -1;
    public static int localType = -1;

    public static int getTourDataId(int type, int id) {
        // Splitting a key back by TYPE_FACTOR gives the same type and id for ids 0 to 9999999;
        // type 13 gives keys near 130000000, still within int.
        return type * TYPE_FACTOR + id;
    }

    public static ITourData getTourDataForId(SparseArray<ITourData> cache, int tourId) {
        synchronized (cache) {
            return cache.get(tourId);
        }
    }

    public static ITourData getCompleteTourDataForId(int tourId) {
        // 20000045 % 10000000 = 45 is the id, and 20000045 / 10000000 = 2 is the type.
        return getCompleteTourDataForId(tourId % TYPE_FACTOR, tourId / TYPE_FACTOR);
    }

    /**
     * From the cache, else from the data server (then cached); null when it cannot be had.
     */
    public static ITourData getCompleteTourDataForId(int id, int type) {
        ITourData td = getTourDataForId(allSpotCacheList, getTourDataId(type, id));
        if (td == null) {
            try {
                JSONObject request = new JSONObject().put("action", "tour").put("id", id).put("type", type);
                String reply = ShareClientNew.CallHttpPost(GlobalParam.getInstance().getDataServer(), request.toString());
                // "333" is the failure marker ShareClientNew returns. In that case td stays null
                // and nothing is cached, so the next call tries the server again.
                if (!reply.equals("333")) {
                    td = parseTourData(new JSONObject(reply));
                    putCache(td);
                }
            } catch (JSONException e) {
                // A reply that is not valid JSON, or lacks a required field, is logged and null is
                // returned without caching.
                MyApp.saveLog("getCompleteTourDataForId " + id + " " + type + " " + e, "TourDataTool.log");
            }
        }
        return td;
    }

    public static ITourData parseTourData(JSONObject json) throws JSONException {
        switch (json.getInt("type")) {
            case 0:
                return new CityObject(json);
            case 1:
                return new CountryObject(json);
            case 2:
                return new SceneObject(json);
            case 3:
                return new SpotPlace(json);
            case 13:
                return new RouteDataObject(json);
            default:
                // Unknown types become SubObject rather than failing.
                return new SubObject(json);
        }
    }

    private static void putCache(ITourData td) {
        synchronized (allSpotCacheList) {
            allSpotCacheList.put(td.getTourId(), td);
        }
        if (td.getTourType() == 1) {
            synchronized (allCountryCacheList) {
                allCountryCacheList.put(td.getTourId(), td);
            }
        }
    }

    public static void setLocalIdAndType(int id, int type) {
        localId = id;
        localType = type;
    }

    /**
     * The home list's tours are complete, so they go into the caches.
     */
    public static void initRecommendData(List<Object> lists) {
        for (Object o : lists) {
            if (o instanceof ITourData) {
                putCache((ITourData) o);
            }
        }
    }

    public static boolean isTourDataFenceRange(ITourData td, int range) {
        return ((TourData) td).isNear(range);
    }
}
