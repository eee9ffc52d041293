/*
 * Checks the spot-list and played-list popups through Phone. It covers which nearby spots are
 * listed, with their distances, order and count, what a tap speaks, how the row being spoken is
 * marked, what an empty list says, and how the played list replays and clears.
 */
package com.alnora.gsjyg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;

import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.stubs.Phone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class PopupWindowTest {

    private static String firstRow() {
        String screen = Phone.screen();
        // Skips "[popup]\n" (8 characters) plus the two spaces that start each text line in
        // Phone.screen, then keeps the rest of that line.
        return screen.substring(screen.indexOf("[popup]\n") + 10).split("\n")[0];
    }

    @Test
    public void spotListShowsNearbyPlayableSpotsAndPlaysTheTappedOne() throws Exception {
        Phone.start();
        Phone.gps(47.1, 11.0);
        // Waiting until the pool's completed count grows catches the moment the load has ended but
        // the main looper, which the test has not idled, has not yet applied it.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long loads = pool.getCompletedTaskCount();
        Phone.views("bt_spot_list").get(0).performClick();
        while (pool.getCompletedTaskCount() == loads) {
            Thread.sleep(20);
        }
        // The shown list changes on the UI thread only, after its load
        assertEquals(0, ((RecyclerView) Phone.views("recyclerView").get(0)).getAdapter().getItemCount());
        Phone.settle();
        assertEquals("Town Hall | Distance: 67m", firstRow());
        assertTrue(Phone.screen().contains("Old Harbour | Distance: 807m"));
        assertFalse(Phone.screen().contains("Silent Garden"));
        Phone.tap("ll_main", 0);
        assertTrue(Phone.screen().endsWith("[spoken] Town Hall"));
        Phone.tap("bt_spot_list", 0);
        // "Town Hall" has 9 characters, so the speech shadow's onDone is due 900 ms later on the
        // looper clock. settle does not advance that clock, so the row still shows Playing.
        assertEquals("Town Hall | Distance: 67m | Playing", firstRow());
        assertFalse(Phone.screen().contains("Lighthouse"));
    }

    @Test
    public void spotListKeepsTheTwentyNearestPlayableSpotsWithinTheRadius() throws Exception {
        Phone.start();
        // Sets the position directly instead of through a fix, so no fence refresh replaces the
        // spots put in below.
        GlobalParam.getInstance().setLastLocation(new GeoCoordinate(47.1, 11.0));
        String spot = "{\"type\": 3, \"lng\": 11.0, \"radius\": 50, \"parentType\": 0, \"parentId\": 101, ";
        for (int i = 0; i < 24; i++) {
            // 100 m further north each, the last one 6 km away
            double lat = 47.1 + (i == 23 ? 0.054 : 0.0009 * (i + 1));
            putFenceSpot(new JSONObject(spot + "\"id\": " + (5000 + i) + ", \"name\": \"Spot " + i + "\", \"lat\": " + lat + "}"));
        }
        putFenceSpot(new JSONObject(spot + "\"id\": 5100, \"name\": \"Silent\", \"lat\": 47.1, \"play\": false}"));
        putFenceSpot(new JSONObject(spot.replace("\"parentType\": 0", "\"parentType\": 2") + "\"id\": 5101, \"name\": \"In scene\", \"lat\": 47.1}"));
        Phone.tap("bt_spot_list", 0);
        // The spot 6 km away, the silent one and the one inside a scene (parentType 2) are left
        // out, and the remaining 23 are cut to the 20 nearest.
        assertEquals(20, ((RecyclerView) Phone.views("recyclerView").get(0)).getAdapter().getItemCount());
        assertTrue(firstRow().startsWith("Spot 0 |"));
        Phone.tap("content", 0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("walk_mode", true).commit();
        Phone.tap("bt_spot_list", 0);
        // With walk_mode on, the spot inside a scene is listed, and at 0 m it comes first.
        assertTrue(firstRow().startsWith("In scene |"));
    }

    private static void putFenceSpot(JSONObject json) throws Exception {
        NewFenceTool.getInstance().fenceSpotList.put(TourDataTool.getTourDataId(3, json.getInt("id")), TourDataTool.parseTourData(json));
    }

    @Test
    public void spotListWithNothingNearbySaysSoWithTheRadius() throws Exception {
        Phone.start();
        Phone.gps(30, 30);
        Phone.tap("bt_spot_list", 0);
        assertEquals("No spot within 5 km", firstRow());
    }

    @Test
    public void playedListPlaysAnItemAgainAndClears() throws Exception {
        NewGuidMapActivity_SdkMapNew activity = (NewGuidMapActivity_SdkMapNew) Phone.start();
        // Requests spot 3002 of type 3 directly; after settling, Clock Tower is the first played
        // item.
        activity.SPOT_LIST_REQUEST(3002, 3, null, true);
        Phone.settle();
        Phone.tap("bt_played", 0);
        assertEquals("Clock Tower", firstRow());
        assertTrue(Phone.screen().contains("  Clear\n"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Clearing the last spoken text means the assertion below sees only the replay from
        // tapping the item.
        shadowOf(tts).clearLastSpokenText();
        Phone.tap("tv_item", 0);
        assertEquals("Clock Tower", shadowOf(tts).getLastSpokenText());
        Phone.tap("bt_played", 0);
        Phone.tap("bt_clear_tts_list", 0);
        assertEquals("Nothing played yet", firstRow());
    }
}
