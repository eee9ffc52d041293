package com.alnora.gsjyg.runnable;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.forshare.ShareClientNew;
import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the data server which country and city hold the last fix, loads the country, sets both on
 * the fence tool and refreshes the fence again. Nothing changes when no country holds the fix.
 */
public class GetLastCityInfoRunnable implements Runnable {

    /**
     * Runs on the fence's thread, after the refresh that asked for it.
     */
    public static void startDownTask() {
        NewFenceTool.getInstance().getInitCityListThreadPool().execute(new GetLastCityInfoRunnable());
    }

    @Override
    public void run() {
        GeoCoordinate coord = GlobalParam.getInstance().getLastLocation();
        if (coord == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject().put("action", "locate")
                    .put("lat", coord.getLatitude()).put("lng", coord.getLongitude());
            String reply = ShareClientNew.CallHttpPost(GlobalParam.getInstance().getDataServer(), request.toString());
            MyApp.saveLog("GetLastCityInfoRunnable reply=" + reply, "FenceTool.log");
            if (reply.equals("333")) {
                return;
            }
            JSONObject json = new JSONObject(reply);
            int countryId = json.getInt("country");
            if (countryId > 0 && TourDataTool.getCompleteTourDataForId(countryId, 1) != null) {
                NewFenceTool fenceTool = NewFenceTool.getInstance();
                fenceTool.setLastCountryId(countryId);
                fenceTool.setLastCityId(json.getInt("city"));
                fenceTool.startFenceDataRefresh("GetLastCityInfoRunnable");
            }
        } catch (JSONException e) {
            MyApp.saveLog("GetLastCityInfoRunnable " + e, "FenceTool.log");
        }
    }
}
