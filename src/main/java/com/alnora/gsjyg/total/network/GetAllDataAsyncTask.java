/*
 * Fetches the home list for one month in the background. It posts {"action":"home","month":…} to
 * GlobalParam's data server and parses each element of the reply array with
 * TourDataTool.parseTourData. onPostExecute then hands a MainActivityDataReturn to the callback on
 * the UI thread.
 */
package com.alnora.gsjyg.total.network;

import android.content.Context;
import android.os.AsyncTask;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.forshare.ShareClientNew;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.total.fragment.MainActivityDataReturn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the home list of a month; the callback gets a MainActivityDataReturn.
 */
public class GetAllDataAsyncTask extends AsyncTask<Void, Void, MainActivityDataReturn> {
    private final int month;
    private final ServerConnectionReturn2 serverConnectionReturn2;

    public GetAllDataAsyncTask(int month, ServerConnectionReturn2 serverConnectionReturn2, Context context, boolean showProgress) {
        this.month = month;
        this.serverConnectionReturn2 = serverConnectionReturn2;
    }

    @Override
    protected MainActivityDataReturn doInBackground(Void... voids) {
        List<Object> lists = new ArrayList<>();
        try {
            JSONObject request = new JSONObject().put("action", "home").put("month", month);
            String reply = ShareClientNew.CallHttpPost(GlobalParam.getInstance().getDataServer(), request.toString());
            // A reply of "333" counts as a failure. Any other reply must be a JSON array; if it is
            // not, the JSONException is logged and a failed result is returned.
            if (!reply.equals("333")) {
                JSONArray array = new JSONArray(reply);
                for (int i = 0; i < array.length(); i++) {
                    lists.add(TourDataTool.parseTourData(array.getJSONObject(i)));
                }
                return new MainActivityDataReturn(MainActivityDataReturn.STATUS_OK, lists);
            }
        } catch (JSONException e) {
            MyApp.saveLog("GetAllDataAsyncTask " + e, "GetAllDataAsyncTask.log");
        }
        // Reached on the "333" reply or on a parse error. After a parse error, lists keeps the
        // tours parsed before the bad element, for example two of three.
        return new MainActivityDataReturn(MainActivityDataReturn.STATUS_FAILED, lists);
    }

    @Override
    protected void onPostExecute(MainActivityDataReturn mainActivityDataReturn) {
        serverConnectionReturn2.ServerConnectionReturn2(mainActivityDataReturn);
    }
}
