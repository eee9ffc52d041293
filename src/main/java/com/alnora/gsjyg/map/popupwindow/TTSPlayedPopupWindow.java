/*
 * Shows a drop-down popup under a play button that lists played point tags by their play names.
 * The caller loads the list with setPlayedPointTag and opens the popup with show(), which adds or
 * raises a full-screen backing view in the anchor's root view. Tapping a row dismisses the popup
 * and passes the row position to the listener, which can fetch the tag through getPlayedPointTag.
 * The clear button empties the global tag list and reloads it. Dismissing restores the anchor's
 * background, sets the play button's isChangeDrawable flag and removes the backing view.
 */
package com.alnora.gsjyg.map.popupwindow;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnora.gsjyg.R;
import com.alnora.gsjyg.rangeaudio.PointTag;
import com.alnora.gsjyg.service.GlobalParam;
import com.alnora.gsjyg.ui.PlayButtonGeneral;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放过的POI PopupWindow
 */
public class TTSPlayedPopupWindow extends PopupWindow {
    private View upView;
    private Context context;
    private Drawable oldDrawable;

    private ListView lv_spots;
    private PlayedAdapter adapter;
    /**
     * The popup's own list, filled by copying in setPlayedPointTag. The adapter reads it, and
     * click positions index it.
     */
    private List<PointTag> playedPointtag;
    private LinearLayout ll_root;
    private LinearLayout ll_nospot;
    private LinearLayout ll_spot;
    private Button bt_clear_tts_list;

    private OnPlayedItemPressListener mListener;

    public interface OnPlayedItemPressListener {
        void onPlayedItemPress(int position);
    }

    public void setOnPlayedItemPressListener(OnPlayedItemPressListener listener) {
        this.mListener = listener;
    }

    public TTSPlayedPopupWindow(View upView) {
        this.upView = upView;
        this.context = upView.getContext();
        this.oldDrawable = upView.getBackground();
        playedPointtag = new ArrayList<>();
        // init inflates the layout and finds the views, so it must run before setPlayedPointTag,
        // which uses them.
        init();
    }

    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_ttsplayed, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setBackgroundDrawable(upView.getContext().getResources().getDrawable(android.R.color.transparent));//设置透明
        setAnimationStyle(R.style.left_popup_anim);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // The anchor is cast to PlayButtonGeneral here, so this popup needs such a button
                // as its anchor.
                upView.setBackgroundDrawable(oldDrawable);
                ((PlayButtonGeneral) upView).isChangeDrawable = true;
                hideBackView();
            }
        });
        initView(view);
    }

    private void initView(View rootView) {
        lv_spots = rootView.findViewById(R.id.lv_spots);
        ll_nospot = rootView.findViewById(R.id.ll_nospot);
        ll_spot = rootView.findViewById(R.id.ll_spot);
        adapter = new PlayedAdapter();
        lv_spots.setAdapter(adapter);
        lv_spots.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without a listener, row taps do nothing and the popup stays open.
                if (mListener != null) {
                    hide();
                    mListener.onPlayedItemPress(position);
                }
            }
        });

        ll_root = rootView.findViewById(R.id.ll_root);
        ll_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // A null click listener still makes this view clickable, so it takes its own taps instead
        // of passing them to views behind it.
        LinearLayout ll_disabled = rootView.findViewById(R.id.ll_disabled);
        ll_disabled.setOnClickListener(null);

        bt_clear_tts_list=rootView.findViewById(R.id.bt_clear_tts_list);
        bt_clear_tts_list.setOnClickListener(onclicklistener);
	}
	
    View.OnClickListener onclicklistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.bt_clear_tts_list:
                    // After clearing, the list is read back from GlobalParam, so the popup shows
                    // what remains, normally the empty state.
                    GlobalParam.getInstance().clearPointTagList();
                    setPlayedPointTag(GlobalParam.getInstance().getPointTagList());
                    break;
            }
        }
    };

    /**
     * Copies the given tags. An empty list shows the no-spot view and hides the list and the clear
     * button; otherwise those views are shown and the adapter is notified.
     */
    public void setPlayedPointTag(ArrayList<PointTag> pointTagList) {
        if (playedPointtag != null) {
            playedPointtag.clear();
            playedPointtag.addAll(pointTagList);
            if (playedPointtag.size() == 0) {
                ll_nospot.setVisibility(View.VISIBLE);
                lv_spots.setVisibility(View.GONE);
                bt_clear_tts_list.setVisibility(View.GONE);
            } else {
                ll_nospot.setVisibility(View.GONE);
                bt_clear_tts_list.setVisibility(View.VISIBLE);
                lv_spots.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    public PointTag getPlayedPointTag(int iPosition) {
        // Returns null for any position outside 0 to size-1 instead of throwing.
        if(iPosition>=0 && iPosition<playedPointtag.size()){
            return playedPointtag.get(iPosition);
        }else {
            return null;
        }
    }

    public void show() {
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

        // Pulls the popup 6dp up so it overlaps the anchor's bottom edge.
        this.showAsDropDown(upView, 0, -dp2Px(upView.getContext(), 6));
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

    public void hide() {
        dismiss();
    }

    private int dp2Px(Context context, float dpValue) {
        // Converts dp to pixels by density and rounds half up, e.g. 6dp at density 2 gives 12px.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public class PlayedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return playedPointtag.size();
        }

        @Override
        public Object getItem(int position) {
            return playedPointtag.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder in the tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_played, null);
                viewHolder.tv_item = convertView.findViewById(R.id.tv_item);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PointTag pt = playedPointtag.get(position);
            String strSpotName = pt.getPlayName();
            viewHolder.tv_item.setText(strSpotName);
            return convertView;
        }

        public class ViewHolder {
            public TextView tv_item;
        }
    }
}
