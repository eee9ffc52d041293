/*
 * Stand-in for the phone: hosts the app in Robolectric, with the tour data server stand-in behind
 * it. Run on request only (mvn -B test -Dtest=Phone -Dsteps="gps 47.1 11.0;tap bt_spot_list"): it
 * starts the app and its launcher activity, grants the location permission, then carries out the
 * steps, separated by ';': "gps LAT LNG" (a GPS fix), "tap ID" or "tap ID N" (click the view, or
 * the N-th one from 0, with that id name, on the screen or in an open popup). After the start and
 * each step it lets the app's background work settle and prints the texts on the screen and in
 * each open popup, and the last text the app spoke. The tests drive the app through it too.
 */
package com.alnora.gsjyg.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.service.GlobalParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws Exception {
        start();
        System.out.println("== start\n" + screen());
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].equals("gps")) {
                gps(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
            } else if (words[0].equals("tap")) {
                tap(words[1], words.length > 2 ? Integer.parseInt(words[2]) : 0);
            } else if (!words[0].isEmpty()) {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            System.out.println("== " + step.trim() + "\n" + screen());
        }
    }

    /**
     * Starts the data server and the launcher activity. The app's singletons of an earlier test in
     * this JVM are dropped first, as a new process would.
     */
    public static Activity start() throws Exception {
        Field fenceTool = NewFenceTool.class.getDeclaredField("instance");
        fenceTool.setAccessible(true);
        fenceTool.set(null, null);
        TourDataTool.allSpotCacheList.clear();
        TourDataTool.allCountryCacheList.clear();
        Application app = RuntimeEnvironment.getApplication();
        TourDataServer.start(GlobalParam.getInstance().getDataServer());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        settle();
        return activity;
    }

    public static void gps(double lat, double lng) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    /**
     * Clicks the index-th shown view with that id name; a row of a list is clicked as its item. As
     * on a phone, a tap outside an open popup only closes that popup.
     */
    public static void tap(String idName, int index) throws InterruptedException {
        List<View> found = views(idName);
        if (index >= found.size()) {
            throw new IllegalArgumentException("no view " + idName + " " + index + " on\n" + screen());
        }
        View view = found.get(index);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        View top = windows.get(windows.size() - 1);
        if (view.getRootView() != top) {
            top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -1, -1, 0));
            settle();
            return;
        }
        for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
            if (child.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) child.getParent();
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
        }
        view.performClick();
        settle();
    }

    /**
     * The shown views with that id name, on the screen, then in each open popup.
     */
    public static List<View> views(String idName) {
        Application app = RuntimeEnvironment.getApplication();
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            find(root, id, found);
        }
        return found;
    }

    private static void find(View view, int id, List<View> found) {
        if (view.isShown() && view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /**
     * The texts shown, a line for the text views side by side in one group; then what was spoken.
     */
    public static String screen() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = 0; i < roots.size(); i++) {
            sb.append(i == 0 ? "[screen]\n" : "[popup]\n");
            texts(roots.get(i), sb);
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return sb.append("[spoken] ").append(tts == null ? "" : shadowOf(tts).getLastSpokenText()).toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (!view.isShown() || !(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        List<String> line = new ArrayList<>();
        for (int i = 0; i <= group.getChildCount(); i++) {
            View child = i < group.getChildCount() ? group.getChildAt(i) : null;
            if (child instanceof TextView) {
                if (child.isShown() && ((TextView) child).getText().length() > 0) {
                    line.add(((TextView) child).getText().toString());
                }
                continue;
            }
            if (!line.isEmpty()) {
                sb.append("  ").append(String.join(" | ", line)).append('\n');
                line.clear();
            }
            if (child != null) {
                texts(child, sb);
            }
        }
    }

    /**
     * The data server's address with a port where nothing listens.
     */
    public static String unservedAddress() throws IOException {
        URI address = URI.create(GlobalParam.getInstance().getDataServer());
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName(address.getHost()))) {
            return address.getScheme() + "://" + address.getHost() + ":" + socket.getLocalPort() + "/";
        }
    }

    /**
     * Runs the main looper until it, the fence's thread and the background pool stay idle.
     */
    public static void settle() throws InterruptedException {
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 3; ) {
            boolean busy = !mainLooper.isIdle() || busy(NewFenceTool.getInstance().getInitCityListThreadPool())
                    || busy(AsyncTask.THREAD_POOL_EXECUTOR);
            mainLooper.idle();
            quiet = busy ? 0 : quiet + 1;
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app did not settle in 30 s");
            }
            Thread.sleep(20);
        }
    }

    private static boolean busy(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }
}
