/*
 * Runs the tour map screen. It lists nearby spots and played narrations in popups, shows the
 * current place's name on each city-switch broadcast from the fence tool, and feeds GPS fixes to a
 * LocalLocationService. onCreate unlocks the fence and downloads the home data, then starts
 * location at once if permission is held, otherwise after onRequestPermissionsResult. onDestroy
 * undoes the listener and the receiver that onCreate set up.
 */
package com.alnora.gsjyg;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.map.popupwindow.GuiderSpotListPopupWindow;
import com.alnora.gsjyg.map.popupwindow.TTSPlayedPopupWindow;
import com.alnora.gsjyg.rangeaudio.PointTag;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.service.LocalLocationService;
import com.alnora.gsjyg.total.MyActivity;

/**
 * The tour map: the current place, the nearby spots and the played narrations. The map itself is
 * drawn by the map SDK, which this project does not hold.
 */
public class NewGuidMapActivity_SdkMapNew extends MyActivity {
    private TextView tv_place;
    /**
     * One listener object, so onDestroy removes exactly the updates that startLocation asked for.
     */
    private final LocalLocationService locationListener = new LocalLocationService();

    private final BroadcastReceiver citySwitchedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so the text view
            // can be set here; a null main object leaves the old name showing.
            ITourData td = NewFenceTool.getInstance().getCurrentMainObject();
            if (td != null) {
                tv_place.setText(td.getTourName());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guid_map);
        tv_place = findViewById(R.id.tv_place);
        findViewById(R.id.bt_spot_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GuiderSpotListPopupWindow(v, NewGuidMapActivity_SdkMapNew.this).show();
            }
        });
        findViewById(R.id.bt_played).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final so the item listener below can ask it which tag sits at the pressed
                // position.
                final TTSPlayedPopupWindow playedPopupWindow = new TTSPlayedPopupWindow(v);
                playedPopupWindow.setOnPlayedItemPressListener(new TTSPlayedPopupWindow.OnPlayedItemPressListener() {
                    @Override
                    public void onPlayedItemPress(int position) {
                        PointTag pointTag = playedPopupWindow.getPlayedPointTag(position);
                        if (pointTag != null) {
                            // When the tag holds a tour, the 0, 0 id and type are not used and
                            // nothing is loaded; true asks for it to be played.
                            SPOT_LIST_REQUEST(0, 0, pointTag.getTourData(), true);
                        }
                    }
                });
                // getPointTagList hands out a copy, so narrations played while the popup is open
                // do not change its list.
                playedPopupWindow.setPlayedPointTag(GlobalParam.getInstance().getPointTagList());
                playedPopupWindow.show();
            }
        });
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching the receiver.
        registerReceiver(citySwitchedReceiver, new IntentFilter(NewFenceTool.CitySwitchedAction), RECEIVER_NOT_EXPORTED);

        NewFenceTool.getInstance().setFenceLock(false);
        NewFenceTool.getInstance().downHomeData();
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is read, which belongs to the single fine-location permission
        // requested; a refusal leaves location off with no further request.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }

    private void startLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // GPS updates come at most once per 1000 ms with no minimum distance; because they are
        // requested from the main thread, they arrive on its looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
    }

    @Override
    protected void onDestroy() {
        ((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(locationListener);
        unregisterReceiver(citySwitchedReceiver);
        super.onDestroy();
    }

    /**
     * Gets the spot (td, or loaded by id and type off the UI thread) and, when asked, plays it.
     */
    public void SPOT_LIST_REQUEST(final int id, final int type, final ITourData td, final boolean play) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // A given td skips the load; otherwise getCompleteTourDataForId may POST to the
                // data server, which is why this runs on the pool.
                final ITourData spot = td != null ? td : TourDataTool.getCompleteTourDataForId(id, type);
                if (spot != null && play) {
                    // Playback goes back to the UI thread; a spot that cannot be loaded is dropped
                    // without notice.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyApp.getInstance().getTtsService().play(spot);
                        }
                    });
                }
            }
        });
    }
}
