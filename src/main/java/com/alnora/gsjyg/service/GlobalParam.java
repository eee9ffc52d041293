/*
 * Holds the process-wide settings and live state: build settings read once from resources, the
 * last location fix and the played narrations. The fix and the list may be read on threads other
 * than the one writing them, so the fix is volatile and the list is locked on itself. init swaps
 * in a new instance, so it must run before any state is stored; anything set on the earlier
 * instance is lost.
 */
package com.alnora.gsjyg.service;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.R;
import com.alnora.gsjyg.rangeaudio.PointTag;

import java.util.ArrayList;

public class GlobalParam {
    /**
     * Until init runs, this default instance holds zeros and a null data server.
     */
    private static GlobalParam instance = new GlobalParam();

    private int appType;
    private int mainSceneId;
    private int mainSceneType;
    private String dataServer;
    private volatile GeoCoordinate lastLocation;
    private final ArrayList<PointTag> pointTagList = new ArrayList<>();

    public static GlobalParam getInstance() {
        return instance;
    }

    /**
     * At start: a new instance with the build settings of res/values/config.xml.
     */
    public static void init(Context context) {
        Resources res = context.getResources();
        GlobalParam globalParam = new GlobalParam();
        globalParam.setCurrentAppType(res.getInteger(R.integer.app_type));
        globalParam.setAppMainScene(res.getInteger(R.integer.main_tour_id), res.getInteger(R.integer.main_tour_type));
        globalParam.setDataServer(res.getString(R.string.data_server));
        // Assigned only after every setting is filled in.
        instance = globalParam;
    }

    /**
     * 1: single edition, 2: world edition.
     */
    public static int getCurrentAppType() {
        // Static, and reads from whichever instance is current.
        return instance.appType;
    }

    public void setCurrentAppType(int appType) {
        this.appType = appType;
    }

    public int getAppMainSceneId() {
        return mainSceneId;
    }

    public int getAppMainSceneType() {
        return mainSceneType;
    }

    public void setAppMainScene(int id, int type) {
        mainSceneId = id;
        mainSceneType = type;
    }

    public String getDataServer() {
        return dataServer;
    }

    public void setDataServer(String dataServer) {
        this.dataServer = dataServer;
    }

    /**
     * Null before the first fix.
     */
    public GeoCoordinate getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(GeoCoordinate coord) {
        lastLocation = coord;
    }

    /**
     * Never null: 0, 0 before the first fix.
     */
    public GeoCoordinate getLocationRough() {
        GeoCoordinate coord = lastLocation;
        // lastLocation is read once into coord, so a fix arriving between the test and the return
        // cannot change the result.
        return coord != null ? coord : new GeoCoordinate(0, 0);
    }

    public static boolean isWalkMode() {
        return PreferenceManager.getDefaultSharedPreferences(MyApp.getInstance()).getBoolean("walk_mode", false);
    }

    /**
     * The played narration of that name under that parent, or null.
     */
    public PointTag getPointTag(int parentId, String name) {
        synchronized (pointTagList) {
            for (PointTag pt : pointTagList) {
                // The parent id must match too, so the same name under two parents gives two tags.
                if (pt.getParentId() == parentId && pt.getPlayName().equals(name)) {
                    return pt;
                }
            }
        }
        return null;
    }

    public void addPointTag(PointTag pointTag) {
        synchronized (pointTagList) {
            pointTagList.add(pointTag);
        }
    }

    public ArrayList<PointTag> getPointTagList() {
        synchronized (pointTagList) {
            // A copy taken under the lock, so callers can iterate it while tags are being added.
            return new ArrayList<>(pointTagList);
        }
    }

    public void clearPointTagList() {
        synchronized (pointTagList) {
            pointTagList.clear();
        }
    }
}
