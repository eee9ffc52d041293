/*
 * Shows a drop-down popup under an anchor view that lists up to 20 nearby spots, nearest first,
 * each with a thumbnail, a distance and a played or playing label. show() adds or raises a
 * full-screen backing view in the anchor's root view, shows the progress bar, drops the popup
 * below the anchor and starts a LoadAsyncTask. In the background, initData filters the fence spot
 * list and sorts it by distance from mylat/mylng. onPostExecute copies the result into dataSource,
 * the list SpotAdapter also holds, and then sizes the list area. Tapping a row dismisses the popup
 * and asks the activity to open that spot, and dismissing also restores the anchor's background
 * and removes the backing view.
 */
package com.alnora.gsjyg.map.popupwindow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnora.gsjyg.MyApp;
import com.alnora.gsjyg.NewGuidMapActivity_SdkMapNew;
import com.alnora.gsjyg.R;
import com.alnora.gsjyg.data.ITourData;
import com.alnora.gsjyg.data.SpotPlace;
import com.alnora.gsjyg.data.TourDataTool;
import com.alnora.gsjyg.floatwindow.NewFenceTool;
import com.alnora.gsjyg.happytour.utils.DefinitionAdv;
import com.alnora.gsjyg.happytour.utils.OtherUtil;
import com.alnora.gsjyg.image.RoundedImageView;
import com.alnora.gsjyg.service.GeoCoordinate;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.total.imagedownloader.OnImageDownloadedReturn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GuiderSpotListPopupWindow extends PopupWindow {
    private View upView;
    private LinearLayout content;
    private RelativeLayout rl_height;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private TextView no_spot;
    private List<ITourData> dataSource;
    private SpotAdapter spotAdapter;
    /**
     * Anchor background captured at construction and put back on the anchor when the popup is
     * dismissed.
     */
    private Drawable oldDrawable;
    private Context context;
    private OnDismissListener onDismissListener;
    private int itemHeight;
    /**
     * Height in pixels of the list area when there are no spots, so the empty message has room.
     */
    private int defaultHeight;
    private ProgressBar progressBar;
    /**
     * Read by the layout manager's canScrollVertically, so the list cannot be scrolled while
     * onPostExecute swaps its data and resizes it.
     */
    private boolean isRefreshing;
    private NewGuidMapActivity_SdkMapNew activity;

    public GuiderSpotListPopupWindow(View upView, NewGuidMapActivity_SdkMapNew activity) {
        this.activity = activity;
        this.upView = upView;
        this.context = upView.getContext();
        this.oldDrawable = upView.getBackground();
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_guiderspotlist, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(upView.getContext().getResources().getDrawable(android.R.color.transparent));//设置透明
        setAnimationStyle(R.style.right_popup_anim);
        // The order on dismiss is: restore the anchor background, notify the listener set through
        // setOnHideListener, then remove the backing view.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                GuiderSpotListPopupWindow.this.upView.setBackgroundDrawable(oldDrawable);
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
                hideBackView();
            }
        });
        rl_height = view.findViewById(R.id.rl_height);
        content = view.findViewById(R.id.content);
        // Taps on the content area that no row handles close the popup.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        recyclerView = view.findViewById(R.id.recyclerView);
        linearLayoutManager = new LinearLayoutManager(context) {
            public boolean canScrollVertically() {
                return !isRefreshing;
            }
        };
        isRefreshing = true;
        recyclerView.setLayoutManager(linearLayoutManager);

        no_spot = view.findViewById(R.id.no_spot);
        // The empty message includes the search radius in kilometres from DefinitionAdv, the same
        // radius initData filters by.
        no_spot.setText(String.format(context.getString(R.string.no_spot), DefinitionAdv.getRadiusKm()));
        dataSource = new ArrayList<>();
        spotAdapter = new SpotAdapter(dataSource);
        recyclerView.setAdapter(spotAdapter);

        itemHeight = dp2Px(GuiderSpotListPopupWindow.this.activity, 64);
        defaultHeight = dp2Px(GuiderSpotListPopupWindow.this.activity, 200);

        progressBar = view.findViewById(R.id.progressBar);

        // The list area starts at 200dp and keeps that height until the first load finishes.
        rl_height.getLayoutParams().height = defaultHeight;
        isRefreshing = false;
    }

    public void hideBackView() {
        PopupWindowBackView popupWindowBackView = PopupWindowBackView.getPopupWindowBackView(upView);
        if (popupWindowBackView != null) {
            if (popupWindowBackView.getVisibility() != View.GONE) {
                popupWindowBackView.setVisibility(View.GONE);
            }
            ((ViewGroup) upView.getRootView()).removeView(popupWindowBackView);
        }
    }

    public void setOnHideListener(OnDismissListener hide) {
        this.onDismissListener = hide;
    }

    public void hide() {
        dismiss();
    }

    /**
     * Multiplies by screen density and rounds half up, e.g. 6dp at density 2.75 gives 16.5 + 0.5 =
     * 17px.
     */
    private int dp2Px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    private GeoCoordinate geoCoordinateLast=null;
    public void show() {
        // An existing backing view is reused and only raised and made visible; otherwise a new
        // match-parent one is added to the anchor's root view.
        PopupWindowBackView popupWindowBackView = PopupWindowBackView.getPopupWindowBackView(upView);
        if (popupWindowBackView != null) {
            popupWindowBackView.bringToFront();
            if (popupWindowBackView.getVisibility() != View.VISIBLE) {
                popupWindowBackView.setVisibility(View.VISIBLE);
            }
        } else {
            PopupWindowBackView popupWindowBackView2 = new PopupWindowBackView(context);
            popupWindowBackView2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((ViewGroup) upView.getRootView()).addView(popupWindowBackView2);
            popupWindowBackView2.bringToFront();
        }

        MyApp.saveLog("----------> passeded " , "blockedme.log");
        // The spinner is made visible before the popup appears and stays up until onPostExecute
        // hides it.
        init();
        // The negative offset pulls the popup 6dp up so it overlaps the anchor's bottom edge.
        this.showAsDropDown(upView, 0, -dp2Px(upView.getContext(), 6));
        // A new task is made on each show, because an AsyncTask instance can be executed only
        // once.
        LoadAsyncTask loadAsyncTask = new LoadAsyncTask();
        loadAsyncTask.execute();
    }

    private void init() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the spots to show, or null without a usable position. It runs off the UI thread, so
     * it fills a list of its own and leaves the shown one to onPostExecute.
     */
    private List<ITourData> initData() {
        // 获得经纬度
        List<ITourData> dataSourceTmp = new ArrayList<ITourData>();
        // A coordinate within 0.01 of zero on either axis counts as no fix, and null is returned,
        // so onPostExecute keeps the list that was already shown.
        GeoCoordinate geoCoordinate = GlobalParam.getInstance().getLocationRough();
        if (Math.abs(geoCoordinate.getLatitude()) > 0.01 && Math.abs(geoCoordinate.getLongitude()) > 0.01) {
            MyApp.saveLog("GuiderSpotListPopupWindow GlobalParam.isWalkMode() " + GlobalParam.isWalkMode(), "GuiderSpotListPopupWindow.log");
            List<ITourData> iTourDatas = NewFenceTool.getInstance().getFenceSpotList(false);
            MyApp.saveLog("initData iTourDatas.size() " + iTourDatas.size(), "GuiderSpotListPopupWindow.log");
            if (iTourDatas != null && iTourDatas.size() > 0) {

                MyApp.saveLog("GuiderSpotListPopupWindow called iTourDatas iSize = " + iTourDatas.size(), "GuiderSpotListPopupWindow.log");
                // Written before sorting, since ITourDataSort measures distances from these
                // fields.
                mylat = geoCoordinate.getLatitude();
                mylng = geoCoordinate.getLongitude();
                for (int i = 0; i < iTourDatas.size(); i++) {
                    ITourData itData = iTourDatas.get(i);


                    // Tour type 3 entries are read as SpotPlace: they are skipped when not
                    // playable, and outside walk mode also when their parent type is 2.
                    if (itData.getTourType() == 3) {
                        SpotPlace spTmp = (SpotPlace) itData;
                        if (spTmp != null) {
                            if (!spTmp.isPlay()) {
                                continue;
                            }
                        }

                        if (!GlobalParam.isWalkMode()) {
                            // 非步行模式下过滤父类型为2的景点
                            if (itData.getParentType() == 2) {
                                continue;
                            }
                        }

                    }

                    // The radius is in kilometres and the distance in metres, e.g. a radius of 2
                    // keeps spots closer than 2000 m.
                    if (itData.getToSelfDistance(mylat, mylng) < DefinitionAdv.getRadiusKm() * 1000) {
                        TourDataTool.getCompleteTourDataForId(itData.getId(), itData.getTourType());

                        dataSourceTmp.add(iTourDatas.get(i));
                    }
                }

                // Sorted ascending, so the nearest spot is at index 0 before trimming.
                Collections.sort(dataSourceTmp, new ITourDataSort());

                int iSize = dataSourceTmp.size();
                // Removes from the end until 20 remain, so the 20 nearest are kept, e.g. 23
                // entries lose indices 22, 21 and 20.
                while (iSize > 20) {
                    dataSourceTmp.remove(iSize - 1);
                    iSize = dataSourceTmp.size();
                }
                geoCoordinateLast=geoCoordinate;
                MyApp.saveLog("GuiderSpotListPopupWindow dataSource.size() " + dataSourceTmp.size(), "GuiderSpotListPopupWindow.log");
            }else{
                MyApp.saveLog("GuiderSpotListPopupWindow called iTourDatas  finally size=0 " , "GuiderSpotListPopupWindow.log");
            }
            // An empty fence list still returns an empty list rather than null, so onPostExecute
            // clears the old rows and shows the empty message.
            return dataSourceTmp;
        }
        return null;
    }

    /**
     * Orders by ascending distance from mylat/mylng, and two spots at the same distance compare as
     * equal.
     */
    class ITourDataSort implements Comparator<ITourData> {

        public int compare(ITourData td1, ITourData td2) {
            int flag = 0;
            if (td1.getToSelfDistance(mylat, mylng) != 0 || td2.getToSelfDistance(mylat, mylng) != 0) {
                float distance1 = td1.getToSelfDistance(mylat, mylng);
                float distance2 = td2.getToSelfDistance(mylat, mylng);
                if (distance2 - distance1 > 0) {
                    flag = -1;
                } else if (distance2 - distance1 < 0) {
                    flag = 1;
                }
            }
            return flag;
        }
    }

    class SpotAdapter extends RecyclerView.Adapter<SpotAdapter.MyViewHolder> {
        private List<ITourData> list;
        /**
         * Decoded once per adapter and shown in each row until its own thumbnail arrives.
         */
        private Bitmap defaultpicture;

        /**
         * The adapter holds the same list object as dataSource, so changes made in onPostExecute
         * reach the RecyclerView only through notifyDataSetChanged.
         */
        public SpotAdapter(List<ITourData> datas) {
            this.list = datas;
            defaultpicture = BitmapFactory.decodeResource(activity.getResources(), R.drawable.defaultpicture);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout ll_main;
            public RoundedImageView iv_ico;
            public TextView tv_spot_tile;
            public TextView spot_distance;
            public TextView spot_played;

            public MyViewHolder(View itemView) {
                super(itemView);
                ll_main = itemView.findViewById(R.id.ll_main);
                iv_ico = itemView.findViewById(R.id.iv_ico);
                tv_spot_tile = itemView.findViewById(R.id.tv_spot_tile);
                spot_distance = itemView.findViewById(R.id.spot_distance);
                spot_played = itemView.findViewById(R.id.spot_played);

                ll_main.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time, so the holder indexes the row it is
                        // currently bound to.
                        int position = getLayoutPosition();
                        ITourData iTourData = list.get(position);
                        // The popup is dismissed first, then the spot's id and tour type go to the
                        // activity with a null third argument and true.
                        hide();

                        MyApp.saveLog("GuiderSpotList SPOT_LIST_REQUEST called iTourData.getId()=" + iTourData.getId(), "GuiderSpotList.log");
                        MyApp.saveLog("GuiderSpotList SPOT_LIST_REQUEST called iTourData.getTourType()=" + iTourData.getTourType(), "GuiderSpotList.log");

                        activity.SPOT_LIST_REQUEST(iTourData.getId(), iTourData.getTourType(), null, true);
                    }
                });
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_spot_map_item2, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            // Setting the default image first keeps a recycled row from showing the previous
            // spot's thumbnail.
            holder.iv_ico.setImageBitmap(defaultpicture);
            ITourData iTourData = list.get(position);
            holder.tv_spot_tile.setText(iTourData.getTourName());
            final String image = iTourData.getThumbName();

            final ImageView imageView = holder.iv_ico;
            // The tag records which image this view now wants, and the callback compares it so a
            // late bitmap for an earlier binding of a recycled view is dropped.
            imageView.setTag(image);

            MyApp.getInstance().loadMidImageUnlimited(image, imageView, new OnImageDownloadedReturn() {
                @Override
                public void onSuccess(final Bitmap bmp, Object name, ImageView iv, boolean isFromMemory) {

                    if ((iv.getTag() != null) && (iv.getTag().equals(image))) {
                        // The bitmap is set through runOnUiThread because views may only be
                        // changed on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                imageView.setImageBitmap(bmp);
                            }
                        });
                    }
                }

                @Override
                public void onFailed() {
                }
            });

            // The distance is computed again from the current position, in metres and truncated to
            // int, e.g. 1234.7 becomes 1234. Without a usable fix, the distance and label views
            // are left untouched.
            GeoCoordinate geoCoordinate = GlobalParam.getInstance().getLocationRough();
            if (Math.abs(geoCoordinate.getLatitude()) > 0.01 && Math.abs(geoCoordinate.getLongitude()) > 0.01) {
                double nowLatitude = geoCoordinate.getLatitude();
                double nowLongitude = geoCoordinate.getLongitude();
                double poiLatitude = iTourData.getTourLat();
                double poiLongitude = iTourData.getTourLng();

                float[] results = new float[1];
                Location.distanceBetween(nowLatitude, nowLongitude, poiLatitude, poiLongitude, results);
                int fDis = (int) results[0];

                String strTmp = "";
                // The text is the localized prefix followed by the distance as formatted by
                // OtherUtil.
                if (fDis > -1) {
                    strTmp = activity.getString(R.string.destance);
                    strTmp = strTmp + OtherUtil.FormatDistanceNew(fDis, "1");
                }

                holder.spot_distance.setText(strTmp);

                // Without a point tag the label is INVISIBLE rather than GONE, so row layout stays
                // the same.
                if (GlobalParam.getInstance().getPointTag(iTourData.getParentId(), iTourData.getTourName()) == null) {
                    // 景点
                    holder.spot_played.setVisibility(View.INVISIBLE);
                } else {
                    // 语音景点
                    String strText = activity.getResources().getString(R.string.txt_spot_played);
                    // The label switches from played to playing only while media is playing and
                    // the TTS service's current tour has this spot's tour id.
                    if (MyApp.isMediaPlaying()) {
                        ITourData td = MyApp.getInstance().getTtsService().getTourData();
                        if (td != null) {
                            if (td.getTourId() == iTourData.getTourId()) {
                                strText = activity.getResources().getString(R.string.txt_spot_playing);
                            }
                        }
                    }

                    holder.spot_played.setText(strText);
                    holder.spot_played.setVisibility(View.VISIBLE);
                }

            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }

    class LoadAsyncTask extends AsyncTask<Void, Void, List<ITourData>> {

        @Override
        protected List<ITourData> doInBackground(Void... voids) {
            // Loading is skipped when the task was cancelled before it started.
            if (!isCancelled()) {
                   return initData();
            }

            return null;
        }

        @Override
        protected void onPostExecute(List<ITourData> loaded) {
            super.onPostExecute(loaded);
            if (!isCancelled()) {
                if (loaded != null) {
                    dataSource.clear();
                    dataSource.addAll(loaded);
                }
                // Blocks scrolling while the adapter is refreshed and the list height changes, and
                // is cleared at the end.
                isRefreshing = true;
                spotAdapter.notifyDataSetChanged();

                if (dataSource.size() == 0) {
                    no_spot.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    no_spot.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                int count = dataSource.size();
                if (count == 0) {
                    rl_height.getLayoutParams().height = defaultHeight;
                } else {
                    // With spots, the list fills from the anchor's bottom to the bottom of its
                    // grandparent, e.g. parent Y 100, anchor Y 20 and anchor height 60 give 180,
                    // so a 1800px grandparent leaves 1620px.
                    float y = upView.getY();
                    View parent = (View) upView.getParent();
                    View parentParent = (View) parent.getParent();
                    float height = (parent.getY() + y + upView.getHeight());
                    float windowHeight = parentParent.getHeight() - height;
                    rl_height.getLayoutParams().height = (int) windowHeight;
                }

                progressBar.setVisibility(View.GONE);
                isRefreshing = false;
            }
        }
    }

    private boolean bLock = false;
    protected final Runnable mResetBlock = new Runnable() {
        public void run() {
            bLock = false;
            MyApp.saveLog("----------> bLock reset to false " , "blockedme.log");
        }
    };
    
    /**
     * The position the spots are measured from: written in initData on the background thread and
     * read by ITourDataSort during the sort that follows.
     */
    double mylat = 0;
    double mylng = 0;

}
