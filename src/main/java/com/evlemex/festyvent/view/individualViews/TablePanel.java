/*
 * Rebuilds this ScrollView from the table_panel layout either as a list of categories with on/off
 * switches or as a list of tappable zones. Each initialize method first removes existing children,
 * so it can be called again with fresh data. Category switches persist their state in the
 * "shownCategoriesIds" string set in shared preferences, and closing the category table posts
 * PinCategoryFilter so subscribers can reapply the filter. Tapping a zone row posts ZoneSelected
 * with that zone and hides the panel. Both tables add a thin grey separator row after each entry.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Category;
import com.evlemex.festyvent.model.event.Zone;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.bus.PinCategoryFilter;
import com.evlemex.festyvent.tools.bus.ZoneSelected;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Custom View showing categories or zones in a table view
 *
 */
public class TablePanel extends ScrollView {

    public TablePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TablePanel(Context context) {
        super(context);
    }

    /**
     * Build UI
     * @param pCategories pCategories
     */
    public void initializeForCategories(ArrayList<Category> pCategories) {
        // Clears the previous build so that a second call does not stack a new table under the old
        // one.
        removeAllViews();
        final ArrayList<Category> categories = pCategories;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflating with this as the root attaches the layout, which is why the findViewById calls
        // below resolve the close button, table and title row.
        inflater.inflate(R.layout.table_panel, this);

        // Lets the anonymous listeners refer to the panel, since inside them this is the listener.
        final TablePanel self = this;

        // CLOSE
        ImageButton buttonClose = (ImageButton) findViewById(R.id.table_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                self.setVisibility(View.GONE);
                // Posted after hiding, so subscribers act once the user has finished toggling
                // categories; the zones table's close button posts nothing.
                EventBus.getDefault().post(new PinCategoryFilter());
            }
        });

        // Build TITLE
        TableLayout tableMain = (TableLayout) findViewById(R.id.table_main);
        TableRow titleRow = (TableRow) findViewById(R.id.table_title_row);
        Text titleText = (Text) titleRow.findViewById(R.id.table_title);
        titleText.makeBold();
        titleText.setText("Categories");
        titleText.setTextColor(Color.BLACK);

        // A missing set means no choice was ever saved, so every switch starts on; once a set
        // exists, only categories whose key is in it start on.
        boolean shownAll = false;
        SharedPreferences prefs = getContext().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
        Set<String> catis = prefs.getStringSet("shownCategoriesIds", null);
        if (catis == null) shownAll = true;

        // Build TABLE
        if (pCategories != null) {
            for (int i = 0; i < pCategories.size(); i++) {
                TableRow row = new TableRow(this.getContext());
                // IMAGE
                ImageView zoneIcon = new ImageView(this.getContext());
                // Fixes each icon cell at 120 pixels so rows keep the same layout when a category
                // has no icon URL.
                zoneIcon.setMaxWidth(120);
                zoneIcon.setMaxHeight(120);
                zoneIcon.setMinimumHeight(120);
                zoneIcon.setMinimumWidth(120);

                if (pCategories.get(i).getCategoryIconUrl() != null && !pCategories.get(i).getCategoryIconUrl().isEmpty()) {
                    CustomImageWrapper.displayImage(pCategories.get(i).getCategoryIconUrl(), zoneIcon
                    );
                }
                row.addView(zoneIcon);

                // TEXT
                Text rowText = new Text(this.getContext());
                rowText.setGravity(Gravity.CENTER_VERTICAL);
                rowText.setPadding(0, 30, 0, 30);
                rowText.setText(pCategories.get(i).getName());
                rowText.setTextColor(Color.BLACK);
                rowText.setTextSize(16);
                row.addView(rowText);

                //SWITCH
                Switch rowSwitch = new Switch(this.getContext());
                final int finalI = i;
                // The listener is attached before setChecked below, so turning a switch on while
                // building also writes to prefs. With no saved set, building therefore stores
                // every category's key, while setChecked(false) on a new Switch changes nothing
                // and writes nothing.
                rowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Setup
                        SharedPreferences prefs = getContext().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
                        Set<String> catis = prefs.getStringSet("shownCategoriesIds", null);
                        // Edits a new HashSet instead of the set returned by getStringSet, because
                        // that returned instance must not be modified; the copy is then stored
                        // whole.
                        Set<String> freshCatis = new HashSet<>();
                        if (catis != null) {
                            freshCatis.addAll(catis);
                        }
                        SharedPreferences.Editor editor = prefs.edit();
                        // Add cati
                        if (isChecked) {
                            // The key is the fixed prefix string followed by the id, so id 7 gives
                            // "21318208167"; the remove below and the check when building must use
                            // the same form.
                            freshCatis.add("2131820816" + categories.get(finalI).getId());
                        } else {
                            freshCatis.remove("2131820816" + categories.get(finalI).getId());
                        }
                        // Put to shared prefs
                        editor.putStringSet("shownCategoriesIds", freshCatis);
                        editor.apply();
                    }
                });
                if (shownAll) {
                    rowSwitch.setChecked(true);
                } else {
                    // This branch runs only when a saved set exists, and it switches a row on only
                    // when its prefixed key is in that set.
                    rowSwitch.setChecked(catis.contains("2131820816" + pCategories.get(i).getId()));
                }

                rowSwitch.setPadding(0, 30, 30, 30);
                row.addView(rowSwitch);

                // JOIN
                row.setMinimumHeight(100);
                row.setPadding(-40, 30, 0, 30);
                tableMain.addView(row);

                // Line separator
                TableRow lineRow = new TableRow(this.getContext());
                lineRow.setMinimumHeight(2);
                lineRow.setBackgroundColor(Color.LTGRAY);
                tableMain.addView(lineRow);
            }
        }
    }

    /**
     * Build UI
     * @param pFloors zones
     */
    public void initializeForZones(ArrayList<Zone> pFloors) {
        removeAllViews();
        // Captured for the row listeners, which read the list by index when tapped, not when the
        // row is built.
        final ArrayList<Zone> zones = pFloors;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.table_panel, this);

        final TablePanel self = this;

        // CLOSE
        ImageButton buttonClose = (ImageButton) findViewById(R.id.table_button_close);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closing the zones table only hides it; unlike the categories table, it posts no
                // event.
                self.setVisibility(View.GONE);
            }
        });

        // Build TITLE
        TableLayout tableMain = (TableLayout) findViewById(R.id.table_main);
        TableRow titleRow = (TableRow) findViewById(R.id.table_title_row);
        Text titleText = (Text) titleRow.findViewById(R.id.table_title);
        titleText.setText("Zones");

        // Build TABLE
        if (pFloors != null) {
            for (int i = 0; i < pFloors.size(); i++) {
                TableRow row = new TableRow(this.getContext());
                // IMAGE
                ImageView zoneIcon = new ImageView(this.getContext());
                zoneIcon.setMaxWidth(120);
                zoneIcon.setMaxHeight(120);
                // Loads an icon only for a non-empty URL; otherwise the ImageView stays empty.
                if (pFloors.get(i).getIcon() != null && !pFloors.get(i).getIcon().isEmpty()) {
                    CustomImageWrapper.displayImage(pFloors.get(i).getIcon(), zoneIcon
                    );
                }
                row.addView(zoneIcon);

                // TEXT
                TextView rowText = new TextView(this.getContext());
                rowText.setText(pFloors.get(i).getName());
                rowText.setTextColor(Color.BLACK);
                rowText.setTextSize(16);
                row.addView(rowText);

                final int finalI = i;

                // The whole row is the tap target: it posts the zone at this index and then hides
                // the panel.
                row.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        EventBus.getDefault().post(new ZoneSelected(zones.get(finalI)));
                        self.setVisibility(View.GONE);
                    }
                });

                // JOIN
                row.setPadding(-40, 30, 0, 30);
                tableMain.addView(row);

                // Line separator
                TableRow lineRow = new TableRow(this.getContext());
                lineRow.setMinimumHeight(2);
                lineRow.setBackgroundColor(Color.LTGRAY);
                tableMain.addView(lineRow);
            }
        }
    }

}
