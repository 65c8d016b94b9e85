package com.evlemex.festyvent.view.individualViews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.LocationDistance;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.tools.ActionCancelOk;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.view.event.DistancesPanelAdapter;

import java.util.List;

/**
 * This view show full panel for distance list(About page) or either show who can find me.(friends)
 */
public class DistancesPanel extends RelativeLayout implements View.OnClickListener {

    private ListView lvHiddenPanel;
    private RelativeLayout btnCLose, btnDone, closeDoneHolder;
    private Text tvDragToMove, tvName, tvDone, tvClose;
    private DistancesPanelAdapter distancesPanelAdapter;
    // this is used to indicate when user susbmit map choice to appropriate view part
    private OnButtonClick mListener;
    private LinearLayout distancedWhoCanFindMe;
    private OnDistanceClickListener distanceClickListener;
    //maxHeightDP is 300 used to limit ListView hight
    private int maxHeight;
    private ImageView distancedWhoCanFindMeIcon, btnCloseIcon, btnNextIcon;

    /**
     * Constructor
     * @param context
     */
    public DistancesPanel(Context context) {
        super(context);
        init();
    }

    public DistancesPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public DistancesPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public DistancesPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Initialize view
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.distances_panel, this);
        lvHiddenPanel = (ListView) findViewById(R.id.distances_panel_lv);
        closeDoneHolder = (RelativeLayout) findViewById(R.id.distances_panel_btn_holder);
        btnCLose = (RelativeLayout) findViewById(R.id.distances_panel_btn_close);
        btnDone = (RelativeLayout) findViewById(R.id.distances_panel_btn_done);
        tvDragToMove = (Text) findViewById(R.id.distances_panel_drag_to_move);
        tvDone = (Text) findViewById(R.id.distances_panel_tv_done);
        distancedWhoCanFindMe = (LinearLayout) findViewById(R.id.distances_panel_who_can_find_me);
        distancedWhoCanFindMeIcon = (ImageView) findViewById(R.id.distances_panel_who_can_find_me_icon);
        tvClose = (Text) findViewById(R.id.distances_panel_tv_close);
        btnNextIcon = (ImageView) findViewById(R.id.distances_panel_btn_done_icon);
        btnCloseIcon = (ImageView) findViewById(R.id.distances_panel_btn_close_icon);

        final float scale = getContext().getResources().getDisplayMetrics().density;
        // 300 dp converted to pixels and rounded to nearest, e.g. density 2.0 gives 600 and
        // density 0.75 gives 225 (225.5 truncated).
        maxHeight = (int) (300 * scale + 0.5f);

        // Single choice mode is what lets getWhoCanFindMeChoice read the selection back with
        // getCheckedItemPosition.
        lvHiddenPanel.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        String[] items = getContext().getResources().getStringArray(R.array.who_can_find_me);
        // The who can find me options are the starting adapter; setDistancePanel replaces it and
        // setAddPinPanel removes it.
        lvHiddenPanel.setAdapter(new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_single_choice, items));
        lvHiddenPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the tapped row checked; this listener is replaced once setDistancePanel
                // sets its own.
                lvHiddenPanel.setItemChecked(position,true);
            }
        });
        setListeners();
    }

    /**
     * Set listeners to buttons
     */
    private void setListeners() {
        btnCLose.setOnClickListener(this);
        btnDone.setOnClickListener(this);
    }

    /**
     * Set panel for distance view. It hidden layout bottom panel and give adapter(distance list)
     * @param lsLocationDistances
     */
    public void setDistancePanel(final List<LocationDistance> lsLocationDistances) {
        //clear bottom panel
        closeDoneHolder.setVisibility(View.GONE);
        //arrange panel
        lvHiddenPanel.setVisibility(View.VISIBLE);
        distancedWhoCanFindMe.setVisibility(View.GONE);
        //make adapter
        if(distancesPanelAdapter == null) {
            distancesPanelAdapter = new DistancesPanelAdapter(getContext(),R.layout.distances_panel_row,lsLocationDistances);
            lvHiddenPanel.setAdapter(distancesPanelAdapter);
        } else {
            distancesPanelAdapter.setNewDataSet(lsLocationDistances);
        }
        //handle clicks
        lvHiddenPanel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(distanceClickListener != null) {
                    distanceClickListener.onDistanceClick(parent,view,lsLocationDistances.get(position).getLocation());
                }
            }
        });
    }

    /**
     * Set panel for who can find me view. It shows bottom panel and give adapter for who can find me options
     * @param btnColor event color
     * @param eventVisibility last selected option from user
     * @param textColor btn color
     */
    public void setWhoCanFindMePanel(String btnColor,String eventVisibility, String textColor) {
        //arrange panel
        tvDragToMove.setVisibility(View.GONE);
        lvHiddenPanel.setVisibility(View.VISIBLE);
        distancedWhoCanFindMe.setVisibility(View.VISIBLE);
        tvDone.setText(R.string.done);
        closeDoneHolder.setVisibility(View.VISIBLE);
        // btnColor must be something Color.parseColor accepts (e.g. "#FF0000"), otherwise an
        // IllegalArgumentException is thrown.
        closeDoneHolder.setBackgroundColor(Color.parseColor(btnColor));

        // set selected option for who can find me
        if(eventVisibility.equals("VISIBLE")){
            lvHiddenPanel.setItemChecked(0, true);
        } else if(eventVisibility.equals("PERMISSION")){
            lvHiddenPanel.setItemChecked(1, true);
        } else if(eventVisibility.equals("HIDDEN")){
            lvHiddenPanel.setItemChecked(2, true);
        } else {
            // fall back to permission
            lvHiddenPanel.setItemChecked(1, true);
        }

        // Null or empty textColor keeps the current text and icon colors, and the find me icon is
        // not replaced.
        if(textColor != null && textColor.length() > 0) {
            int color = Color.parseColor(textColor);
            tvDragToMove.setTextColor(color);
            tvDone.setTextColor(color);
            tvClose.setTextColor(color);
            btnNextIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            btnCloseIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.icon_map_findme);
            if(drawable != null) {
                // mutate so the tint does not affect the shared drawable, then tint it black
                Drawable clone = drawable.mutate();
                clone.setColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY);
                distancedWhoCanFindMeIcon.setImageDrawable(clone);
            }
        }
    }

    /**
     * @return Get position of users choice on friend's map
     */
    public int getWhoCanFindMeChoice() {
        // Returns ListView.INVALID_POSITION (-1) when no row is checked, otherwise 0 VISIBLE, 1
        // PERMISSION, 2 HIDDEN as set in setWhoCanFindMePanel.
        return lvHiddenPanel.getCheckedItemPosition();
    }

    /**
     * Set ui for panel when someone add its own pin on a map
     * @param btnColor event color
     * @param textColor btn color
     */
    public void setAddPinPanel(String btnColor, String textColor) {
        // In add pin mode the done button is labelled with R.string.name instead of R.string.done.
        tvDone.setText(R.string.name);
        //show bottom panel
        tvDragToMove.setVisibility(View.VISIBLE);
        closeDoneHolder.setVisibility(View.VISIBLE);
        // Same rule as in setWhoCanFindMePanel: btnColor must parse with Color.parseColor.
        closeDoneHolder.setBackgroundColor(Color.parseColor(btnColor));
        lvHiddenPanel.setVisibility(View.GONE);
        distancedWhoCanFindMe.setVisibility(View.GONE);

        if(textColor != null && textColor.length() > 0) {
            int color = Color.parseColor(textColor);
            tvDragToMove.setTextColor(color);
            tvDone.setTextColor(color);
            tvClose.setTextColor(color);
            btnNextIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            btnCloseIcon.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        // Dropping the adapter makes the next setDistancePanel build a fresh one.
        destroyAdapter();
    }

    /**
     * Send new distances to the adapter
     * @param lsDistances - new distance list
     */
    public void notifyDataSetChanged(List<LocationDistance> lsDistances) {
        // Does nothing until setDistancePanel has created an adapter, or after destroyAdapter.
        if(distancesPanelAdapter != null) {
            distancesPanelAdapter.setNewDataSet(lsDistances);
        }
    }

    /**
     * Destroy adapter
     */
    public void destroyAdapter() {
        lvHiddenPanel.setAdapter(null);
        distancesPanelAdapter = null;
    }

    /**
     * Bind listener of this view to caller
     * @param l - activity or fragment which implemented OnButtonClick
     */
    public void setOnButtonClickListener(OnButtonClick l){
        mListener = l;
    }

    /**
     * Handle event when user dismiss bottom panel
     * @param v
     */
    @Override
    public void onClick(View v) {
        // Clicks are ignored while no listener is bound.
        if (mListener != null){
            switch (v.getId()){
                case R.id.distances_panel_btn_done:
                    mListener.onClick(ActionCancelOk.ACTION_OK);
                    break;
                case R.id.distances_panel_btn_close:
                    mListener.onClick(ActionCancelOk.ACTION_CANCEL);
                    break;
                default:break;
            }
        }
    }

    /**
     * Interface to handle events.
     */
    public interface OnButtonClick{
        /**
         * When dismiss button is clicked.
         * @param action - cancel or ok.
         */
        void onClick(ActionCancelOk action);
    }

    /**
     * Bind listener of this view to caller
     * @param l - activity or fragment which implemented onDistanceClick
     */
    public void setOnDistanceClickListener(OnDistanceClickListener l) {
        distanceClickListener = l;
    }

    /**
     * Interface to notify if user has clicked on location distance
     */
    public interface OnDistanceClickListener {
        /**
         * Handle body touch and return location data
         * @param parent
         * @param view
         * @param data
         */
        void onDistanceClick(AdapterView<?> parent, View view, MapLocations data);
    }

    /**
     * Override of set dimensions
     * @param widthMeasureSpec - width measure
     * @param heightMeasureSpec - height measure
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Caps the height at maxHeight. AT_MOST keeps the smaller limit, UNSPECIFIED becomes
        // AT_MOST maxHeight, EXACTLY keeps its mode but is clamped. E.g. EXACTLY 800 px at density
        // 2 is measured as EXACTLY 600.
        if (maxHeight > 0) {
            int measureHeight = MeasureSpec.getSize(heightMeasureSpec);
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
            int measureSpec = MeasureSpec.AT_MOST == specMode ? MeasureSpec.makeMeasureSpec(Math.min(measureHeight, maxHeight),
                    MeasureSpec.AT_MOST) :
                    MeasureSpec.UNSPECIFIED == specMode ? MeasureSpec.makeMeasureSpec(maxHeight,
                            MeasureSpec.AT_MOST) :
                            MeasureSpec.EXACTLY == specMode ? MeasureSpec.makeMeasureSpec(Math.min(measureHeight,
                                            maxHeight),
                                    MeasureSpec.EXACTLY) :
                                    heightMeasureSpec;
            super.onMeasure(widthMeasureSpec, measureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
