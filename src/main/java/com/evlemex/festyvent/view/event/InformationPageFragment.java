/*
 * Lists information items in a RecyclerView, parsed from the JSON header text of the tab given
 * through setTab. A navigation button on an item asks the host activity to switch to its map tab
 * with the item's id. The list position is saved in onPause and restored in onResume. A screen
 * view is logged to Firebase when the fragment becomes visible, deferred to onAttach if the
 * analytics instance is not ready yet.
 */
package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.InformationPageModel;
import com.evlemex.festyvent.model.event.TabOverride;
import com.evlemex.festyvent.view.custom_adapters.InformationPageAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InformationPageFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private List<InformationPageModel> items;
    private Context context;
    private Bundle firebaseBundle;
    private FirebaseAnalytics mFirebaseAnalytics;
    private TabOverride tab;
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so one saved scroll state is shared by every instance of this fragment and outlives
     * the view it came from.
     */
    private static Bundle mBundleRecyclerViewState;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    /**
     * Makes the analytics instance once and sends any view event that setUserVisibleHint stored
     * before attach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

            if (firebaseBundle != null) {
                mFirebaseAnalytics.logEvent("INFO_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.information_page_fragment, container, false);
        mRecyclerView = v.findViewById(R.id.recycler_view);
        // Items are read from the tab when the view is built, so setTab must be called before
        // onCreateView or the list is empty.
        items = getItemsFromTab();
        setUpRecyclerView();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the scroll position that onPause last saved, whichever instance saved it.
        if (mBundleRecyclerViewState != null && mRecyclerView.getLayoutManager() != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mRecyclerView.getLayoutManager() != null) {
            mBundleRecyclerViewState = new Bundle();
            Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            firebaseBundle = new Bundle();
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Viewing Info screen");
            // Uses the tab label when there is one and an empty name otherwise.
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, String.format("Viewing Info screen with name %s", tab != null && tab.getLabel() != null ? tab.getLabel() : ""));

            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "INFO_SCREEN");
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("INFO_SCREEN", firebaseBundle);
                firebaseBundle = null;
            }
        }
    }

    /**
     * Parses the header text as a JSON array of InformationPageModel. A missing tab, null or empty
     * text, or a JsonSyntaxException all give an empty list. The list from Arrays.asList has a
     * fixed size.
     */
    private List<InformationPageModel> getItemsFromTab(){
        if (tab != null && tab.getHeaderText() != null && !tab.getHeaderText().isEmpty()) {
            Gson gson = new Gson();
            InformationPageModel[] infoItems;
            try {
                infoItems = gson.fromJson(tab.getHeaderText(), InformationPageModel[].class);
                return Arrays.asList(infoItems);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    private void setUpRecyclerView(){
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        InformationPageAdapter adapter = new InformationPageAdapter(context, items, new InformationPageAdapter.OnNavigationButtonClickListener() {
            @Override
            public void onButtonClick(String id) {
                openMapWithTag(id);
            }
        });

        mRecyclerView.setAdapter(adapter);
        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(mDividerItemDecoration);
    }

    /**
     * The cast needs the host to be an EventViewActivity.
     */
    private void openMapWithTag(String tag){
        EventViewActivity eventViewActivity = (EventViewActivity) getActivity();
        eventViewActivity.goToMapTab(tag);
    }

    public void setTab(TabOverride tab) {
        this.tab = tab;
    }
}
