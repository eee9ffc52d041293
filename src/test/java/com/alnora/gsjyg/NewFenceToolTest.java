/*
 * Drives the app through Phone and TourDataServer to check NewFenceTool. It covers what start
 * caches, how fixes choose the containing city and fill fenceSpotList, when a refresh is skipped
 * or retried, how loaded cities and scenes add spots, how single editions fence their spots, and
 * how the fence range is picked. Phone.start resets the NewFenceTool singleton and the
 * TourDataTool caches, so each test begins fresh.
 */
package com.alnora.gsjyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.alnora.gsjyg.data.DataLoad;
import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewFenceToolTest {

    static List<String> names(List<ITourData> list) {
        List<String> names = new ArrayList<>();
        for (ITourData td : list) {
            names.add(td.getTourName());
        }
        return names;
    }

    /**
     * Reads the live SparseArray directly. The names come out in ascending key order, which is the
     * order singleEditionOfASceneFencesItsSpots compares against.
     */
    private static List<String> fenceSpots() {
        SparseArray<ITourData> spots = NewFenceTool.getInstance().fenceSpotList;
        List<ITourData> list = new ArrayList<>();
        for (int i = 0; i < spots.size(); i++) {
            list.add(spots.valueAt(i));
        }
        return names(list);
    }

    @Test
    public void startCachesTheHomeData() throws Exception {
        Phone.start();
        // The home list is expected in index_data in the app's cache folder as a serialised List,
        // with Lakeland first.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(MyApp.getInstance().getCachePath(), "index_data")))) {
            assertEquals("Lakeland", ((ITourData) ((List<?>) in.readObject()).get(0)).getTourName());
        }
        assertEquals("Lakeland", TourDataTool.getTourDataForId(TourDataTool.allCountryCacheList,
                TourDataTool.getTourDataId(1, 1)).getTourName());
    }

    @Test
    public void worldEditionFindsTheCityAndSwitchesToTheNextOne() throws Exception {
        Phone.start();
        Phone.gps(47.1, 11.0);
        assertTrue(Phone.screen().contains("Northport"));
        assertTrue(fenceSpots().containsAll(Arrays.asList("Town Hall", "Old Harbour", "Southport")));
        // 4 km away: under half the fence range, so only the changed containing city lets it through
        Phone.gps(47.064, 11.0);
        assertTrue(Phone.screen().contains("Southport"));
        assertTrue(fenceSpots().containsAll(Arrays.asList("Stone Bridge", "Museum")));
    }

    @Test
    public void smallMovesAndFixesOutsideEveryCountryBuildNothing() throws Exception {
        Phone.start();
        Phone.gps(47.1, 11.0);
        // lastTimer marks the last fence rebuild. It must not change for a fix 0.0027° (about 300
        // m) further north, nor for a fix at 30,30 that lies outside every country.
        long lastTimer = NewFenceTool.getInstance().lastTimer;
        Phone.gps(47.1027, 11.0);
        assertEquals(lastTimer, NewFenceTool.getInstance().lastTimer);
        Phone.gps(30, 30);
        assertEquals(lastTimer, NewFenceTool.getInstance().lastTimer);
        // The city from the first fix (101) and its screen both remain after the fix outside every
        // country.
        assertEquals(101, NewFenceTool.getInstance().getLastCityId());
        assertTrue(Phone.screen().contains("Northport"));
    }

    @Test
    public void aFailedRefreshIsTriedAgainOnTheNextFix() throws Exception {
        Phone.start();
        String server = GlobalParam.getInstance().getDataServer();
        // Pointing the data server at a port where nothing listens makes the first refresh fail,
        // which leaves the city id at -1.
        GlobalParam.getInstance().setDataServer(Phone.unservedAddress());
        Phone.gps(47.1, 11.0);
        assertEquals(-1, NewFenceTool.getInstance().getLastCityId());
        GlobalParam.getInstance().setDataServer(server);
        // A fix only 0.0001° (about 11 m) away still loads Northport, so the failed attempt was
        // not treated as a finished refresh.
        Phone.gps(47.1001, 11.0);
        assertTrue(Phone.screen().contains("Northport"));
    }

    @Test
    public void loadedCitiesAndScenesAddTheirSpots() throws Exception {
        Phone.start();
        Phone.gps(47.1, 11.0);
        assertFalse(fenceSpots().contains("Stone Bridge"));
        assertFalse(fenceSpots().contains("Lighthouse"));
        // Takes the monitor of fenceSpotList itself. The one-second sleep gives the load of scene
        // 201 (type 2) time to reach the point where it waits.
        synchronized (NewFenceTool.getInstance().fenceSpotList) {
            // A scene that finishes loading waits while the spot list is read
            DataLoad.startDataLoad(201, 2, 0);
            Thread.sleep(1000);
            assertFalse(fenceSpots().contains("Lighthouse"));
        }
        Phone.settle();
        assertTrue(fenceSpots().contains("Lighthouse"));
        // Calling getFenceSpotList and then settling adds the spots of the other loaded places,
        // among them Stone Bridge and Fish Market.
        NewFenceTool.getInstance().getFenceSpotList();
        Phone.settle();
        assertTrue(fenceSpots().containsAll(Arrays.asList("Stone Bridge", "Lighthouse", "Fish Market")));
    }

    @Test
    public void singleEditionOfASceneFencesItsSpots() throws Exception {
        // With app type 1 and main scene 201 of type 2, only that scene's two spots are fenced,
        // listed in key order.
        GlobalParam.getInstance().setCurrentAppType(1);
        GlobalParam.getInstance().setAppMainScene(201, 2);
        Phone.start();
        Phone.gps(47.106, 11.006);
        assertEquals(Arrays.asList("Lighthouse", "Fish Market"), fenceSpots());
    }

    @Test
    public void singleEditionOfACityFencesItsSpots() throws Exception {
        GlobalParam.getInstance().setCurrentAppType(1);
        GlobalParam.getInstance().setAppMainScene(101, 0);
        Phone.start();
        Phone.gps(47.1, 11.0);
        assertTrue(Phone.screen().contains("Northport"));
        assertTrue(fenceSpots().containsAll(Arrays.asList("Town Hall", "Clock Tower", "Old Harbour")));
    }

    @Test
    public void routeEditionListsTheRouteAndItsCities() throws Exception {
        GlobalParam.getInstance().setCurrentAppType(1);
        // Type 13 with id 1 selects a route. The spot list is the route's members in order, and
        // readRouteLineData_city keeps only its cities.
        GlobalParam.getInstance().setAppMainScene(1, 13);
        Phone.start();
        NewFenceTool fenceTool = NewFenceTool.getInstance();
        assertEquals(Arrays.asList("Northport", "Town Hall", "Lighthouse", "Southport"), names(fenceTool.getFenceSpotList()));
        assertEquals(Arrays.asList("Northport", "Southport"), names(fenceTool.readRouteLineData_city()));
    }

    @Test
    public void fenceRangeIsTheCustomRangeElseTwiceTheRadiusInMetres() throws Exception {
        // With no custom range set, a radius_km of 3 gives 2 × 3 × 1000 = 6000 m. A
        // custom_fence_range of 2500 then wins, and it is read at the next call without a restart.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("radius_km", 3).commit();
        Phone.start();
        assertEquals(6000, NewFenceTool.getInstance().getFenceRange());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("custom_fence_range", 2500).commit();
        assertEquals(2500, NewFenceTool.getInstance().getFenceRange());
    }
}
