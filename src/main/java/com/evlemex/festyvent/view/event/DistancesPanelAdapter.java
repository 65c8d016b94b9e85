package com.evlemex.festyvent.view.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.evlemex.festyvent.model.event.Category;
import com.evlemex.festyvent.model.event.LocationDistance;
import com.evlemex.festyvent.model.event.MapLocations;
import com.evlemex.festyvent.view.individualViews.DistancesRow;

import java.util.List;
import java.util.Set;

/**
 * Customized Adapter class used by the distances panel
 */
public class DistancesPanelAdapter extends ArrayAdapter<LocationDistance> {


    public DistancesPanelAdapter(Context context, int resource, List<LocationDistance> objects) {
        super(context, resource, objects);
    }

    /**
     * Function used to return a view based on the position. Most of the code functionality is handled in the DistancesRow class.
     * @param position
     * The position of the new view in the list.
     *
     * @param convertView
     * the view to reuse, if the value is not null
     *
     * @param parent
     * the parent that will be attached to the View returned from the getView method
     * @return
     * A view used by the dataset to List it
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so both branches below set alpha and enabled explicitly. Otherwise a
        // reused row would keep the dimmed or enabled state of its previous item.
        if(convertView == null){
            convertView = new DistancesRow(getContext());
        }

        ((DistancesRow)convertView).setModel(this.getItem(position));

        if(checkIfCategoryFiltered(this.getItem(position))){
            convertView.setAlpha(0.5f);
            convertView.setEnabled(false);
        } else {
            convertView.setAlpha(1.0f);
            convertView.setEnabled(true);
        }
        return convertView;
    }

    /**
     * Check if none of the location's categories is among the shown category ids stored in the shared preferences
     * @param locationDistance
     * LocationDistance whose location holds the categories
     *
     * @return
     * true if the location has categories and none of them is shown
     */
    public boolean checkIfCategoryFiltered(LocationDistance locationDistance){
        MapLocations locations = locationDistance.getLocation();
        if (locations != null) {

            // Preferences are read on every call, so every row render reflects the current
            // selection.
            final SharedPreferences sharedPref = getContext().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
            // No stored set means no choice was saved yet, and every category is shown.
            Set<String> shownCategories = sharedPref.getStringSet("shownCategoriesIds", null);
            Boolean shownWithCategories = false;
            // Locations without categories are never filtered out.
            if (locations.getCategories() == null || locations.getCategories().size() == 0) {
                shownWithCategories = true;
            } else {
                for (Category category : locations.getCategories()) {
                    // Stored ids are prefixed with the category identifier
                    if (shownCategories == null || shownCategories.contains("2131820816" + category.getId())) {
                        shownWithCategories = true;
                        break;
                    }
                }
            }
            return !shownWithCategories;
        }

        // Distances with no location are never filtered out.
        return false;
    }

    /**
     * Set new dataset in the panel and remove old one from the list.
     * At the end update/notify dataset view.
     * @param newLsLocationDistances
     * List of new LocationDistances added to the dataset
     */
    public void setNewDataSet(List<LocationDistance> newLsLocationDistances) {
        // Inserting at getCount() appends, so the new list's order is kept.
        clear();

        for (LocationDistance loc : newLsLocationDistances) {
            insert(loc, getCount());
        }

        notifyDataSetChanged();
    }
}
