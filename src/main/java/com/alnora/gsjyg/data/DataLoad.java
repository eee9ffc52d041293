package com.alnora.gsjyg.data;

import com.alnora.gsjyg.floatwindow.NewFenceTool;

import java.util.HashSet;
import java.util.Set;

public class DataLoad {
    private static final Set<Integer> loadingSet = new HashSet<>();

    /**
     * True when the complete tour is cached. Otherwise one load starts on the fence's thread, and a
     * loaded city or scene is handed to the fence tool; false is returned.
     */
    public static boolean startDataLoad(final int id, final int type, int flag) {
        final int key = TourDataTool.getTourDataId(type, id);
        if (TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, key) != null) {
            return true;
        }
        synchronized (loadingSet) {
            if (!loadingSet.add(key)) {
                return false;
            }
        }
        NewFenceTool.getInstance().getInitCityListThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                ITourData td = TourDataTool.getCompleteTourDataForId(id, type);
                synchronized (loadingSet) {
                    loadingSet.remove(key);
                }
                if (td instanceof CityObject) {
                    NewFenceTool.getInstance().cityLoadFinish((CityObject) td);
                } else if (td instanceof SceneObject) {
                    NewFenceTool.getInstance().sceneLoadFinish((SceneObject) td);
                }
            }
        });
        return false;
    }
}
