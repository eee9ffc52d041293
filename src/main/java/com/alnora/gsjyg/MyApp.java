/*
 * Holds the application-wide state: the process's single instance, a narration service made on
 * first use, and a bitmap cache that loadMidImageUnlimited fills from the data server. onCreate
 * must run before anything reads instance or GlobalParam, because it stores this and then replaces
 * GlobalParam's instance with the build settings. The static helpers append to log files, load the
 * main tour and test a position against a tour's area.
 */
package com.alnora.gsjyg;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.data.TourData;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.service.TtsService;
import com.alnora.gsjyg.total.imagedownloader.OnImageDownloadedReturn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

public class MyApp extends Application {
    private static MyApp instance;
    private TtsService ttsService;
    /**
     * LruCache with no sizeOf override counts entries, so this keeps at most 100 bitmaps whatever
     * their size, evicting the least recently used.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<>(100);

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so getInstance and saveLog work from here on.
        instance = this;
        GlobalParam.init(this);
    }

    public static MyApp getInstance() {
        return instance;
    }

    /**
     * Appends msg as a line to the file in the app's files dir.
     */
    public static synchronized void saveLog(String msg, String file) {
        // Before onCreate there is no files dir to write to, so the message is dropped.
        if (instance == null) {
            return;
        }
        // The second argument true opens the file for appending; the method is synchronized on the
        // class, so lines from concurrent callers stay whole.
        try (FileWriter writer = new FileWriter(new File(instance.getFilesDir(), file), true)) {
            writer.write(msg + "\n");
        } catch (IOException e) {
            Log.e("MyApp", "saveLog " + file, e);
        }
    }

    /**
     * The month of the year, 1 to 12.
     */
    public int getMonth() {
        // Calendar.MONTH counts from 0, so January gives 0 + 1 = 1 and December gives 11 + 1 = 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public String getCachePath() {
        return getCacheDir().getAbsolutePath();
    }

    /**
     * The main tour of the build settings, complete; null when it cannot be loaded.
     */
    public ITourData getMainTourData(String from) {
        GlobalParam globalParam = GlobalParam.getInstance();
        saveLog("getMainTourData from " + from, "MyApp.log");
        // On a cache miss this makes a blocking HTTP POST, so it has to run off the UI thread.
        return TourDataTool.getCompleteTourDataForId(globalParam.getAppMainSceneId(), globalParam.getAppMainSceneType());
    }

    public static boolean inScene(ITourData td, GeoCoordinate coord) {
        return ((TourData) td).inScene(coord);
    }

    public static boolean isMediaPlaying() {
        return instance.getTtsService().isPlaying();
    }

    public synchronized TtsService getTtsService() {
        // Made on first use; synchronized keeps two threads from making two services.
        if (ttsService == null) {
            ttsService = new TtsService(this);
        }
        return ttsService;
    }

    /**
     * The image of that name from the memory cache, else from the data server's image path on a
     * background thread.
     */
    public void loadMidImageUnlimited(final String name, final ImageView iv, final OnImageDownloadedReturn onImageDownloadedReturn) {
        // Fails at once, on the caller's thread, without touching the cache.
        if (name == null || name.isEmpty()) {
            onImageDownloadedReturn.onFailed();
            return;
        }
        Bitmap bmp = imageCache.get(name);
        if (bmp != null) {
            // A cache hit calls back synchronously on the caller's thread with true. A download
            // calls back on a pool thread with false, so the callback must post any view change to
            // the UI thread.
            onImageDownloadedReturn.onSuccess(bmp, name, iv, true);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(GlobalParam.getInstance().getDataServer() + "image/" + name);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10000);
                    // Any code other than 200 leaves bitmap null and ends in onFailed, as does a
                    // stream that BitmapFactory cannot decode.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = conn.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    saveLog("loadMidImageUnlimited " + name + " " + e, "MyApp.log");
                }
                if (bitmap == null) {
                    onImageDownloadedReturn.onFailed();
                } else {
                    // Cached under the same name the lookup uses, so the next call for this name
                    // is a hit.
                    imageCache.put(name, bitmap);
                    onImageDownloadedReturn.onSuccess(bitmap, name, iv, false);
                }
            }
        });
    }
}
