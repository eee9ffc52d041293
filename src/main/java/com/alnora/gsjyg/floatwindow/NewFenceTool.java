/*
 * Keeps the location-based "fence", the sets of cities and points of interest near the user's last
 * known position, and rebuilds them when the user moves or the places containing them change. A
 * single shared instance holds three id-keyed lists: candidate cities or sub-areas
 * (fenceCityList), the places currently containing the user (fenceObjectList), and nearby spots
 * (fenceSpotList). A refresh starts from startFenceDataRefresh, which works only after
 * setFenceLock(false) and runs on one worker thread. It goes to fenceDataRefresh, which decides
 * whether the fence is stale. Depending on app and scene type it then runs the world path
 * (country, then its nearby cities, then their nearby spots) or the single-entry path built from
 * the app's main tour data. Load-finish callbacks and the home-data download merge later-arriving
 * data into the same lists.
 */
package com.alnora.gsjyg.floatwindow;

import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.data.CityObject;
import com.alnora.gsjyg.data.CountryObject;
import com.alnora.gsjyg.data.DataLoad;
import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.data.RouteDataObject;
import com.alnora.gsjyg.data.SceneObject;
import com.alnora.gsjyg.data.SubObject;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.happytour.utils.DefinitionAdv;
import com.alnora.gsjyg.runnable.GetLastCityInfoRunnable;
import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.service.LocalLocationService;
import com.alnora.gsjyg.total.MyActivity;
import com.alnora.gsjyg.total.fragment.MainActivityDataReturn;
import com.alnora.gsjyg.total.network.GetAllDataAsyncTask;
import com.alnora.gsjyg.total.network.ServerConnectionReturn2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewFenceTool {
    
    /**
     * Action string of the broadcast sent from setLastCityId whenever a new, valid current city is
     * chosen.
     */
    public static final String CitySwitchedAction = "CitySwitched";
    
    private static NewFenceTool instance = null;
    
    /**
     * 999 lies outside any real latitude or longitude, so it marks "no fence computed yet". These
     * coordinates, with lastTimer, record the position and time of the last successful refresh and
     * are only updated when a refresh reports success.
     */
    public double lastLat = 999;
    public double lastLng = 999;
    /**
     * Starts locked: neither startFenceDataRefresh variant does anything until setFenceLock(false)
     * is called.
     */
    private boolean FenceLock = true;
    public long lastTimer = 0;
    /**
     * Milliseconds (60 s). A refresh is skipped only when it falls inside this window after the
     * last success and another refresh still holds processLock.
     */
    public static final long timeout = 60000;
    /**
     * Keyed by tour id. Holds cities or sub-areas near the user. It is guarded by synchronizing on
     * the list itself, as are the other two lists.
     */
    public SparseArray<ITourData> fenceCityList = new SparseArray<>();
    public SparseArray<ITourData> fenceSpotList = new SparseArray<>();
    /**
     * Snapshot of getCurrentContainObject taken after each city-list rebuild. checkFenceObject
     * compares it with a fresh result to detect that the user entered or left an area.
     */
    public SparseArray<ITourData> fenceObjectList = new SparseArray<>();
    private int lastCountryId = -1;
    private int lastCityId = -1;
    /**
     * Twice the configured radius, converted from km by the factor 1000. For example, a radius of
     * 5 gives 10000, and fenceDataRefresh then skips refreshes for moves under 5000.
     */
    private int DefFenceRange = DefinitionAdv.getRadiusKm() * 1000 * 2;

    /**
     * A single thread, so background refreshes queued by startFenceDataRefresh run one at a time,
     * in order.
     */
    private ExecutorService initCityListThreadPool = Executors.newFixedThreadPool(1);

    /**
     * Set for the duration of fenceDataRefresh's rebuild. Combined with the timeout, it stops a
     * second caller from starting while a rebuild is under way.
     */
    private boolean processLock = false;
    
    /**
     * Creates the shared instance lazily while holding the GlobalParam class lock, so concurrent
     * first calls still produce one object.
     */
    public static NewFenceTool getInstance() {
        synchronized (GlobalParam.class) {
            if (instance == null) {
                instance = new NewFenceTool();
            }
        }
        return instance;
    }
    
    
    /**
     * Puts position and timer back to their initial state. The next fenceDataRefresh then measures
     * distance from the 999 sentinel and is not held back by the 60 s window.
     */
    public void resetFenceTool()
    {
            synchronized (NewFenceTool.class) {
                lastLat = 999;        
                lastLng = 999;
                lastTimer = 0;
            }
    
    }
    
    public void setFenceLock(boolean status)
    {
        FenceLock = status;
    }
    

    /**
     * A positive custom range wins. Zero or a negative value falls back to DefFenceRange. Every
     * caller that sizes a nearby-object query goes through here, so the two choices never mix
     * within one list.
     */
    public int getFenceRange() {

        int range = DefinitionAdv.getCustomFenceRange();
        if (range > 0)
        {
            MyApp.saveLog(" getFenceRange 自定义值: " + range, "fenceDataRefresh.log");
        }
        else
        {
            MyApp.saveLog( "DefFenceRange = " + DefFenceRange , "fenceDataRefresh.log");
            range = DefFenceRange;
        }
        return range;
    }
    
    
    public int getLastCountryId()
    {
        return lastCountryId;
    }
    
    /**
     * A change of country resets the position and timer state so that the next refresh rebuilds
     * the fence instead of being skipped as "not moved far enough".
     */
    public void setLastCountryId(int lastCountryIdIn)
    {
        MyApp.saveLog("lastCountryIdIn() called " + "lastCountryIdIn=" + lastCountryIdIn, "FenceTool.log");
        if(lastCountryId != lastCountryIdIn)
        {
            resetFenceTool();
        }
        lastCountryId = lastCountryIdIn;
    }
    
    public int getLastCityId()
    {
        return lastCityId;
    }
    
    /**
     * Runs only when the id actually changes. The old city's entry is removed from fenceCityList
     * first, under the key built from the old id with type 0. For a valid new id, the city is then
     * marked as the local data, its complete data is requested and the CitySwitched broadcast goes
     * out. Setting -1 just clears the id, with no load and no broadcast.
     */
    public void setLastCityId(int lastCityIdin)
    {
        MyApp.saveLog( "setLastCityId() called " + "lastCityIdin=" + lastCityIdin, "FenceTool.log");
        if(lastCityId != lastCityIdin)
        {
            int key = TourDataTool.getTourDataId(0, lastCityId);
            fenceCityList.remove(key);
        
            lastCityId = lastCityIdin;
            if(lastCityId != -1)
            {
                TourDataTool.setLocalIdAndType(lastCityIdin, 0);
                TourDataTool.getCompleteTourDataForId(lastCityIdin, 0);
		        Intent mIntent = new Intent(CitySwitchedAction);
		        MyApp.getInstance().sendBroadcast(mIntent);
            }
        }
    }
    
    
    public List<ITourData> getFenceSpotList()
    {
        return getFenceSpotList(false);
    }
    
    /**
     * With app type 1 and main scene type 13, the fence is bypassed and the route's data is
     * returned instead. Otherwise the result is a fresh list copied under the spot-list lock, so
     * callers can iterate it while refreshes continue. Each SubObject copied also gets a data load
     * started. bWithSceneSpot is not read.
     */
    public List<ITourData> getFenceSpotList(boolean bWithSceneSpot)
    {
        List<ITourData> list;
        if (GlobalParam.getCurrentAppType() == 1 && 
            GlobalParam.getInstance().getAppMainSceneType() == 13 )
        {
            list = readRouteLineData();
        }
        else

        {
            list = new ArrayList<ITourData>();
            synchronized (fenceSpotList) {
                int size = fenceSpotList.size();
                MyApp.saveLog("getFenceSpotList() called " + "size=" + size, "FenceTool.log");
                for(int i=0;i < size; i++)
                {
                    ITourData td = fenceSpotList.valueAt(i);
                    if(td != null)
                    {
                        list.add(td);
                        if(td instanceof SubObject)
                        {
                            DataLoad.startDataLoad(td.getId(), td.getTourType(), 0);
                        }
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Accepts the loaded city only if its id is already in fenceCityList, so cities outside the
     * current fence are ignored. The richer object replaces the placeholder, and its nearby
     * objects are merged into the spot list.
     */
    public void cityLoadFinish(CityObject cityObj)
    {
        if(cityObj != null)
        {
            MyApp.saveLog("cityLoadFinish    " + cityObj.getTourName(), "fenceDataRefresh.log");
            ITourData td = fenceCityList.get(cityObj.getTourId());
            if(td != null)
            {
                synchronized (fenceCityList) {
                    fenceCityList.put(cityObj.getTourId(), cityObj);
                }
                syncCityObject(cityObj);
            }
        }
    }
    
    /**
     * Two cases decide whether a freshly loaded scene joins the fence. If the scene is already a
     * spot, its nearby objects are merged in. If not, and its parent is in the city list, its
     * nearby objects plus the scene itself are added. A scene matching neither case is dropped.
     */
    public void sceneLoadFinish(SceneObject obj)
    {
        if(obj != null)
        {
            MyApp.saveLog("sceneLoadFinish    " + obj.getTourName(), "fenceDataRefresh.log");
            synchronized (fenceSpotList) {
                ITourData td = fenceSpotList.get(obj.getTourId());
                if(td != null)
                {
                    MyApp.saveLog(" sceneLoadFinish fenceSpotList ok.  " + obj.getTourName(), "fenceDataRefresh.log");
                    List<ITourData> list = obj.getNearbyObjectList(getFenceRange());
                    for(int i=0;i < list.size(); i++)
                    {
                        fenceSpotList.put(list.get(i).getTourId(), list.get(i));
                    }
                }
                else
                {
                    // The parent key is built from parentType and parentId the same way city keys
                    // are built, for example type 0 with the parent's id.
                    int key = TourDataTool.getTourDataId(obj.parentType, obj.parentId);
                    ITourData td1 = fenceCityList.get(key);
                    if(td1 != null)
                    {
                        List<ITourData> list = obj.getNearbyObjectList(getFenceRange());
                        for(int i=0;i < list.size(); i++)
                        {
                            fenceSpotList.put(list.get(i).getTourId(), list.get(i));
                        }
                        fenceSpotList.put(obj.getTourId(), obj);//把自己加进去
                    }
                }
            }
        }
    }
    
    /**
     * Fetches home data asynchronously. On STATUS_OK the list is cached to disk only when it is
     * non-empty, recommendations are initialised from it even when it is empty, and a fence
     * refresh is queued. Any other status does nothing.
     */
    public void downHomeData()
    {
        GetAllDataAsyncTask getAllDataAsyncTask = new GetAllDataAsyncTask(MyApp.getInstance().getMonth(), new ServerConnectionReturn2() {
            @Override
            public void ServerConnectionReturn2(Object o) {
                MainActivityDataReturn mainActivityDataReturn = (MainActivityDataReturn)o;
                int status = mainActivityDataReturn.getStatus();
                if(status == MainActivityDataReturn.STATUS_OK){
                    List<Object> lists = mainActivityDataReturn.getLists();
                    if(lists.size() > 0){
                        MyActivity.saveObject(lists, MyApp.getInstance().getCachePath(), "index_data");
                    }
                    
                    TourDataTool.initRecommendData(lists);
                    startFenceDataRefresh("downHomeData");
                }
            }
        }, null ,false);
        
        getAllDataAsyncTask.execute();   
        
    }
    
    public List<ITourData> getPointPlayList()
    {
        return getFenceSpotList();
    }
    
    /**
     * Recreates the pool if it was set to null. It stays single-threaded, so queued refreshes
     * still run one after another.
     */
    public ExecutorService getInitCityListThreadPool() {
        if(initCityListThreadPool == null)
        {
            initCityListThreadPool = Executors.newFixedThreadPool(1);
        }
        return initCityListThreadPool;
    }
    
    /**
     * Queues fenceDataRefresh on the worker thread and returns at once. The lock check happens
     * here, at queue time, not when the task runs.
     */
    public void startFenceDataRefresh(String strFrom)
    {
        MyApp.saveLog(" startFenceDataRefresh called" + " FenceLock=" + FenceLock + " from=" + strFrom, "fenceDataRefresh.log");
        if(!FenceLock)
        {
            getInitCityListThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    fenceDataRefresh();
                }
            });            
        }
    }
    
    /**
     * Same gate as startFenceDataRefresh, but rebuilds on the caller's thread and blocks until
     * done.
     */
    public void startFenceDataRefresh_direct(String strFrom)
    {
        MyApp.saveLog(" startFenceDataRefresh_direct called" + " FenceLock=" + FenceLock+ " from=" + strFrom, "fenceDataRefresh.log");
        if(!FenceLock)
        {
            fenceDataRefresh();
        }
    }
    
    
    /**
     * Returns true when the fence needs rebuilding. With app type 1 and scene type 2, the spot
     * list is built only once: true while it has at most one entry, false after that. Otherwise
     * the current containing places are compared with the fenceObjectList snapshot. A size
     * difference or any id missing from the snapshot gives true; an identical id set gives false.
     */
    public boolean checkFenceObject() {
        
        boolean res = true;
        if (GlobalParam.getCurrentAppType() == 1 && 
            GlobalParam.getInstance().getAppMainSceneType() == 2 )
        {
            //单行本景区只需要初始化一次
            if(fenceSpotList.size() <= 1)
            {
                MyApp.saveLog(" checkFenceObject...  单行本景区初始化 ", "fenceDataRefresh.log");
            }
            else {
                MyApp.saveLog(" checkFenceObject...  单行本景区已经初始化 ，" + " 不用再做了" + fenceSpotList.size(), "fenceDataRefresh.log");
                res = false;
            }
        }
        else
        {
            SparseArray<ITourData> list = getCurrentContainObject();
            MyApp.saveLog(" checkFenceObject...  list.size = " + list.size() + " fenceObjectList " + fenceObjectList.size() , "fenceDataRefresh.log");
            if (list.size() == fenceObjectList.size() )
            {
                int size = list.size();
                for(int i=0;i < size; i++)
                {
                    ITourData td = list.valueAt(i);
                    // Equal sizes plus every id present proves the two sets match. A single miss
                    // is enough to request a rebuild.
                    if(fenceObjectList.get(td.getTourId()) == null)
                    {
                        MyApp.saveLog(" checkFenceObject...  return true ", "fenceDataRefresh.log");
                        return res;
                    }
                }
                MyApp.saveLog(" checkFenceObject...  return false ", "fenceDataRefresh.log");
                res = false;
            }
            else
            {
                MyApp.saveLog(" checkFenceObject...  return true ", "fenceDataRefresh.log");
            }
        }
        
        return res;
    
    } 

    /**
     * Decides whether a rebuild is needed, then runs it. There are three exits before any work. It
     * stops if a rebuild started within the last 60 s still holds processLock. It stops if there
     * is no location. It stops if the user moved less than half the fence range and
     * checkFenceObject reports no change, so a 3000 move within a 10000 range is skipped, but a
     * 6000 move is not.
     */
    private void fenceDataRefresh() {
        
        MyApp.saveLog(" 开始准备围栏数据刷新...   fenceSpotList.size() " + fenceSpotList.size() , "fenceDataRefresh.log");
        long newTimer = System.currentTimeMillis();

        if(newTimer - lastTimer < timeout && processLock == true)
        {                    
            MyApp.saveLog(" 围栏数据刷新返回 ... "+ (newTimer - lastTimer), "fenceDataRefresh.log");
            return;
        }

        GeoCoordinate coord = GlobalParam.getInstance().getLastLocation();
        if (coord != null) {
                double dist = LocalLocationService.compDist(coord.getLatitude(), coord.getLongitude(), lastLat, lastLng);
                int fenceRange = getFenceRange();
                // Both conditions must hold to skip. Even a short move triggers a rebuild when the
                // user has entered or left an area.
                if (dist < fenceRange / 2 && checkFenceObject() == false)
                {
                    MyApp.saveLog(" 围栏数据刷新返回   ,与上次计算围栏坐标的距离：" + dist , "fenceDataRefresh.log");
                    return;
                }
                processLock = true;
                boolean status;
                // App type 2 or main scene type 1 selects the world path, which is driven by the
                // current location. Every other combination uses the app's main tour data.
                if(GlobalParam.getCurrentAppType() == 2 ||
                   GlobalParam.getInstance().getAppMainSceneType() == 1 )
				{
                status = worldVersionFenceDataRefresh(coord);
                }
				else
				{
				status = singleVersionFenceDataRefresh();
				}
				// The last position and time are recorded only on success, so a failed or deferred
				// attempt is retried on the next call rather than suppressed by the distance and
				// time checks.
				if(status)
                {
                    MyApp.saveLog(" 围栏数据生成完成：" + " 城市列表数量=" + fenceCityList.size() + " 所有景点列表数量 = " + fenceSpotList.size(), "fenceDataRefresh.log");
                    lastLat = coord.getLatitude();
                    lastLng = coord.getLongitude();
                    lastTimer = System.currentTimeMillis();
                }
                processLock = false;

        }
    }
    
    /**
     * Merges the city's nearby objects into the spot list without clearing it. Entries with the
     * same tour id are overwritten, and older spots are kept.
     */
    public void syncCityObject(CityObject obj)
    {
        if(obj != null)
        {
            synchronized (fenceSpotList) {
                List<ITourData> list = obj.getNearbyObjectList(getFenceRange());
                for(int i=0;i < list.size(); i++)
                {
                    fenceSpotList.put(list.get(i).getTourId(), list.get(i));
                }
            }
        }
    
    }
    
    /**
     * Builds a fresh id-keyed set of the places containing the user. A SubObject counts when the
     * location falls inside it. A type-0 city contributes every object from getContainObjectId.
     * With no location the set is empty, which checkFenceObject treats as a change whenever the
     * snapshot was non-empty.
     */
    public SparseArray<ITourData> getCurrentContainObject() {
        SparseArray<ITourData> list = new SparseArray<>();
        synchronized (fenceCityList) {
            GeoCoordinate geoCoord = GlobalParam.getInstance().getLastLocation();
            if (geoCoord != null) {
                for (int i = 0; i < fenceCityList.size(); i++) {
                    ITourData td = fenceCityList.valueAt(i);
                    if(td != null) {
                        if(td instanceof SubObject)
                        {
                            SubObject obj = (SubObject)td;
                            if(obj.inScene(geoCoord) )
                            {
                                list.put(obj.getTourId(), obj);
                            }
                        }
                        else if(td.getTourType() == 0)
                        {
                            CityObject obj = (CityObject) td;
                            List<ITourData> tmpList = obj.getContainObjectId();
                            for(int s=0;s < tmpList.size(); s++)
                            {
                                list.put(tmpList.get(s).getTourId(), tmpList.get(s));
                            }
                        }
                    }
                }
            }
            return list;
        }
    }
    
    /**
     * Rebuilds the city list from the current country; it needs lastCountryId of at least 1 and
     * the country in the cache. Each nearby sub-area is resolved to complete data if the user is
     * inside it, otherwise to cached data, and falls back to the bare SubObject. The list is then
     * replaced, the nearest containing entry becomes the current city, the containment snapshot is
     * retaken, and finally the spot list is rebuilt from the new cities.
     */
    public void newInitCityList()
    {
        if(lastCountryId >= 1) {
            MyApp.saveLog("newInitCityList ... ", "fenceDataRefresh.log");
            ITourData td = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, TourDataTool.getTourDataId(1, lastCountryId));
            if(td != null)
            {
                CountryObject mCountryObject = (CountryObject) td;
                int fenceRange = getFenceRange();
                List<SubObject> subList = mCountryObject.getNearbyObjectList(fenceRange);
                ITourData cityObj;
                // The resolved entries are collected outside the lock, so the possibly slow loads
                // above do not block readers of fenceCityList.
                SparseArray<ITourData> tmpSpotList = new SparseArray<>();
                GeoCoordinate coord = GlobalParam.getInstance().getLastLocation();
                for(int i=0;i < subList.size(); i++) {
                    SubObject subObj = subList.get(i);
                    if(coord != null && subObj.inScene(coord))
                    {
                        cityObj = TourDataTool.getCompleteTourDataForId(subObj.getTourId());
                    }
                    else
                    {
                        cityObj = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, subObj.getTourId());
                    }
                    
                	if(cityObj != null) {
                        MyApp.saveLog("ayncInitCityList()  城市加载成功。。"
                                + " cityObj=" + cityObj.getTourName() + " " + cityObj.getTourId(), "fenceDataRefresh.log");
                		tmpSpotList.put(cityObj.getTourId(), cityObj);
                	} else {
                        MyApp.saveLog("ayncInitCityList()  城市加载失败，加载subobject" + " subObj.getTourId()=" + subObj.getTourId()
                                 + " " + subObj.getTourName(), "fenceDataRefresh.log");
                		tmpSpotList.put(subObj.getTourId(), subObj);
                	}
                    
                } 

                synchronized (fenceCityList) {
                	// Cleared even when no location is available. In that case the city list stays
                	// empty and newDataRefresh later produces an empty spot list.
                	fenceCityList.clear();
                    if(coord == null)
                    {
                        MyApp.saveLog("ayncInitCityList()  位置没有准备好， 先返回空的 ", "fenceDataRefresh.log");
                    }
                    else {
                        double lat1 = coord.getLatitude();
                        double lng1 = coord.getLongitude();
                        ITourData currentCity = null;
                        // A starting value larger than any expected distance, so the first
                        // containing entry always becomes the initial candidate.
                        int iDistance = 99999999;
                        for(int i=0;i < tmpSpotList.size(); i++) {
                            td = tmpSpotList.valueAt(i);
                            if(td != null) {
                                MyApp.saveLog("newInitCityList  城市列表  add " + td.getTourName(), "fenceDataRefresh.log");
                                fenceCityList.put(td.getTourId(), td);
                                // Only entries that contain the user compete. Among them the
                                // smallest getToSelfDistance wins. If none contains the user, the
                                // current city id is left unchanged.
                                if(MyApp.inScene(td, coord)) {
                                    int iDis = td.getToSelfDistance(lat1, lng1);
                                    if(iDis < iDistance) {
                                        currentCity = td;
                                        iDistance = iDis;
                                    }
                                }
                            }
                        }
    
                        if(currentCity != null) {
                            setLastCityId(currentCity.getId());
                        }
                    }
                    fenceObjectList = getCurrentContainObject();
                }
                
                newDataRefresh();
            }
        }
    }
    
       
    /**
     * Builds the fence from the app's single main tour data, but only when that data lies within
     * the fence range. A country (type 1) takes the full country path. A city (type 0) becomes the
     * only city-list entry, and its nearby objects are merged. A scene (type 2) replaces the spot
     * list with its nearby objects. Any main data, even out of range, counts as success. Only
     * missing main data returns false.
     */
    public boolean singleVersionFenceDataRefresh() {

        MyApp.saveLog(" singleVersionFenceDataRefresh 开始单行本   围栏数据刷新... ", "fenceDataRefresh.log");
        boolean status = false;
        ITourData td = MyApp.getInstance().getMainTourData("singleVersionFenceDataRefresh");
        if (td != null) {
            MyApp.saveLog(" 开始单行本  td.getTourType()=" + td.getTourType(), "fenceDataRefresh.log");
            MyApp.saveLog(" 开始单行本  td.getTourName()=" + td.getTourName(), "fenceDataRefresh.log");
            boolean bInScene = TourDataTool.isTourDataFenceRange(td, getFenceRange());
            if (bInScene) {
                int type = td.getTourType();
                MyApp.saveLog(" 开始单行本  type=" + type, "fenceDataRefresh.log");
                if (type == 1) {
                    setLastCountryId(td.getId());
                    newInitCityList();
                } else if (type == 0) {
                    setLastCityId(td.getId());
                    synchronized (fenceCityList) {
                        fenceCityList.clear();
                        fenceCityList.append(td.getTourId(), td);
                    }
                    CityObject obj = (CityObject) td;
                    syncCityObject(obj);
                    fenceObjectList = getCurrentContainObject();

                } else if (type == 2) {
                    SceneObject obj = (SceneObject) td;
                    synchronized (fenceSpotList) {
                        fenceSpotList.clear();
                        List<ITourData> list = obj.getNearbyObjectList(getFenceRange());

                        for (int i = 0; i < list.size(); i++)
                        {
                            td = list.get(i);
                            if(td != null)
                            {
                                MyApp.saveLog(" 单行本景区 add = " + list.get(i).getTourName(), "fenceDataRefresh.log");
                                fenceSpotList.put(td.getTourId(), td);
                            }
                        }
                    }
                }
            }
            status = true;
        }
        return status;
    }

    /**
     * Returns true only when a known country contains the location and the city list has been
     * rebuilt. With neither id known, it starts a download of the last city info and returns
     * false. A country that does not contain the user also returns false, and with app type 2 it
     * starts that download again.
     */
    public boolean worldVersionFenceDataRefresh(GeoCoordinate coord) {
        boolean status = false;

        MyApp.saveLog(" 开始总版  围栏数据刷新... " + "lastCityId=" +lastCityId + "  lastCountryId = " + lastCountryId, "fenceDataRefresh.log");
         
        if(coord != null) {
            if (lastCityId < 0 && lastCountryId < 0)
            {
                GetLastCityInfoRunnable.startDownTask();
                return status;
            }

            boolean checkCountryStatus = false;
            //先从国家中找，然后找到在这国家围栏内的城市
            if(lastCountryId > 0){
                ITourData td = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, TourDataTool.getTourDataId(1, lastCountryId));
                if(td != null) {
                    MyApp.saveLog("加载当前国家成功 " + td.getTourName(), "fenceDataRefresh.log");
                    if(!MyApp.inScene(td, coord))
                    {
                       MyApp.saveLog("当前国家不在围栏范围内  " + td.getTourName(), "fenceDataRefresh.log");
                        if(GlobalParam.getCurrentAppType() == 2)
                        {
                            GetLastCityInfoRunnable.startDownTask();
                        }
                       return status;
                    }
                    else
                    {
                        MyApp.saveLog("国家在围栏范围内  " + td.getTourName() , "fenceDataRefresh.log");
                        checkCountryStatus = true;
                    }
                }
            }
            //再检查城市是否在范围内，如果判断错误先添加城市数据
            if(lastCityId > 0)
            {
                // City key is built with type 0 and the full data is requested, so the containment
                // test below works on complete boundaries.
                ITourData td = TourDataTool.getCompleteTourDataForId(TourDataTool.getTourDataId(0, lastCityId));
                if(td != null){
                    
                    if(MyApp.inScene(td, coord)){
                        
                        // A containing city with no known country is added and its spots are
                        // merged. The result is still false, so the position and timer are not
                        // recorded and the next refresh tries again.
                        if(lastCountryId < 0) {
                            //如果国家检查错误，先加载城市数据
                            MyApp.saveLog("如果国家检查错误，先加载城市数据  " + td.getTourName(), "fenceDataRefresh.log");
                            synchronized (fenceCityList) {
                                fenceCityList.append(td.getTourId(), td);           
                            }
            
                            CityObject obj = (CityObject) td;
                            syncCityObject(obj);
                            return status;
                        }
                        
                    }
                    else
                    {
                        Log.e("GMap", "不在当前城市范围  cityListInit() called " + td.getTourName());
                        MyApp.saveLog( " 不在当前城市范围  " + td.getTourName(), "fenceDataRefresh.log");
                    }
                }
                
            }
            //如果国家检查正确就开始执行查找当前位置附近的城市
            if(checkCountryStatus) {

                newInitCityList();
                status = true;
            }
        }

        return status;
    }

    //获取当前所在的主数据， 如果有城市返回城市，否则返回国家
    public ITourData getCurrentMainObject() {
        
        // Prefers the current city and falls back to the country only when no city id is set. A
        // set city id whose load fails or is missing from the cache gives null, not the country.
        // Either object is returned only when DataLoad.startDataLoad reports true.
        ITourData td = null;
        if (lastCityId > 0) {
            if(DataLoad.startDataLoad(lastCityId, 0, 0)){
                td = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList,
                                                   TourDataTool.getTourDataId(0, lastCityId));
                if(td != null){
                    return td;
                }
            }
            td = null;
        }
        else if (lastCountryId > 0){
            if(DataLoad.startDataLoad(lastCountryId, 1, 0)){
                td = TourDataTool.getTourDataForId(TourDataTool.allCountryCacheList,
                                                   TourDataTool.getTourDataId(1, lastCountryId));
                if(td != null){
                    return td;
                }
            }
            td = null;
        }
        
        return td;
    }
    
    
    /**
     * Clears and rebuilds the spot list from the nearby objects of each city-list entry.
     * SubObjects and type-0 cities both contribute. Entries of any other kind add nothing, and
     * duplicates collapse by tour id.
     */
    public void newDataRefresh()
    {
        MyApp.saveLog( " 围栏数据刷新 dataRefresh ", "fenceDataRefresh.log");
        synchronized (fenceSpotList) 
        {
            fenceSpotList.clear();
            for(int i=0;i < fenceCityList.size() ; i++) {
                ITourData td = fenceCityList.valueAt(i);
                if(td != null) {   
                
                    List<ITourData> list = new ArrayList<>();
                    if(td instanceof SubObject)
                    {
                        SubObject obj = (SubObject) td;
                        list.addAll(obj.getNearbyObjectList(getFenceRange()));
                    }
                    else if(td.getTourType() == 0)
                    {
                        CityObject obj = (CityObject) td;
                        list.addAll(obj.getNearbyObjectList(getFenceRange()));
                    }
    
                    for (int j = 0; j < list.size(); j++)
                    {
                        ITourData tmpTd = list.get(j);
                        if (tmpTd != null)
                        {
                            MyApp.saveLog(" 围栏数据刷新 add = " + tmpTd.getTourName() + " type = " + tmpTd.getTourType(), "fenceDataRefresh.log");
                            fenceSpotList.put(tmpTd.getTourId(), tmpTd);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Cache for readRouteLineData_city. It is filled only on the first call that finds at least
     * one type-0 entry.
     */
    private List<ITourData> iTourDataListCity = new ArrayList<ITourData>();
    
    /**
     * Returns the route's complete data list when the main tour data has type 13. Otherwise it
     * returns a new empty list, so callers never get null.
     */
    public List<ITourData> readRouteLineData()
    {
        
        List<ITourData> allITourData;
        ITourData itData = MyApp.getInstance().getMainTourData("readRouteLineData");
        if(itData != null && itData.getTourType() == 13) {
            
            RouteDataObject soMain = (RouteDataObject) itData;
            allITourData = soMain.getAllITourData();
        }
        else {
            allITourData = new ArrayList<ITourData>();
        }
        return allITourData;
    }

    /**
     * Returns the cached type-0 entries of the route. While the cache is empty, each call scans
     * readRouteLineData again and returns the same cache object, even when nothing was found.
     */
    public List<ITourData> readRouteLineData_city()
    {
        if(iTourDataListCity.size() > 0)
        {
            return iTourDataListCity;
        }
        else
        {
            List<ITourData> iTourDataListTmp = readRouteLineData();
            for(int i=0;i < iTourDataListTmp.size(); i++) {
                ITourData itData = iTourDataListTmp.get(i);
                if (itData.getTourType() == 0){
                    iTourDataListCity.add(itData);
                }
            }
            return iTourDataListCity;
        }
    }
}
