/*
 * Shows a Platinum listing in a two-column grid RecyclerView, built from the sticky Platinum event
 * when the view is created and rebuilt whenever a different Platinum instance is delivered. While
 * started it forwards search requests and location updates to the adapter. It also refreshes rows
 * when user data changes or the user logs out. The grid's layout state is saved to a static Bundle
 * on pause and restored on resume, so it carries across instances of this fragment.
 */
package com.evlemex.festyvent.view.root;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.location.LocationWrapper;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.PlatinumListAdapter;
import com.evlemex.festyvent.tools.bus.PlatinumSearchRequest;
import com.evlemex.festyvent.tools.bus.UserLogout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlatinumShowsFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private PlatinumListAdapter platinumAdapter;
    private Platinum platinum;
    private GridLayoutManager mLayoutManager;
    /**
     * Key under which the layout manager's state is stored in the static bundle.
     */
    private final String KEY_RECYCLER_STATE = "recycler_state";
    /**
     * Static, so the saved scroll state outlives this fragment and is shared by every instance; it
     * stays null until the first pause.
     */
    private static Bundle mBundleRecyclerViewState;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.platinum_shows_fragment, container, false);
        // Reads the sticky event directly because bus registration only happens later, in onStart;
        // a null here leaves the list empty until a Platinum event arrives.
        this.platinum = EventBus.getDefault().getStickyEvent(Platinum.class);


        this.mRecyclerView = (RecyclerView) rootView.findViewById(R.id.platinum_recycler_view);
        setUpRecycler();

        return rootView;
    }

    /**
     * Does nothing unless both the data and the RecyclerView exist; each call builds a new layout
     * manager and adapter, discarding the previous ones.
     */
    private void setUpRecycler(){
        //Create the recycler view
        if(platinum != null && mRecyclerView != null)
        {

            //Recyclerview as grid layout
            //set a GridLayoutManager with default vertical orientation and 2 number of columns
            mLayoutManager = new GridLayoutManager(getActivity(), 2);

            //Tell the layout manager how to return the number of columns required for an item
            //Needed so that half width elements (one block each) can be supplied
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                // Items of view type 2 look up their programme at position - 1, because the header
                // occupies position 0; for example, position 3 reads programme 2. A big image
                // fills both columns and a small one fills one, so two small items sit side by
                // side. Anything else, including the header, spans the full width of 2.
                @Override
                public int getSpanSize(int position) {
                    //We need the adapter
                    if(platinumAdapter != null && platinumAdapter.getItemViewType(position) == 2){
                        PlatinumProgramme platinumProgramme = platinumAdapter.getPlatinumProgrammeAtPosition(position - 1);
                        if(platinumProgramme != null){
                            if(platinumProgramme.isBigImage()){
                                //Big image takes 2 spaces in the grid
                                return 2;
                            }
                            else{
                                //Small image takes 1 space
                                return 1;
                            }
                        }
                    }
                    //For the Platinum header, return 2
                    return 2;
                }
            });


            // The span lookup reads platinumAdapter each time it is called, so the layout manager
            // can be attached before the adapter is created below.
            mRecyclerView.setLayoutManager(mLayoutManager);

            this.platinumAdapter = new PlatinumListAdapter(platinum, getActivity());
            mRecyclerView.setAdapter(platinumAdapter);

        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Platinum platinum) {
        //Don't overwrite!
        if(this.platinum != platinum){

            // The check compares references, so the same sticky object delivered again on each
            // onStart does not rebuild the grid.
            this.platinum = platinum;

            setUpRecycler();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerUser serverUser){
        //We're subscribing so we can notify the adapter that the current/starred lists may have changed, and we must re-evaluate

        if(mLayoutManager != null){
            //Get range of views
            int startIndex = mLayoutManager.findFirstVisibleItemPosition();
            // Only visible rows are refreshed; for example, visible positions 0 to 5 become a
            // change notice for positions 1 to 5, skipping the header at 0.
            int endIndex = mLayoutManager.findLastVisibleItemPosition();

            //Check for header and start from next if so
            if(startIndex == 0){
                startIndex++;
            }
            //Update range of views
            platinumAdapter.notifyItemRangeChanged(startIndex, endIndex - startIndex + 1);
        }

    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread (UserLogout event) {
        //On logout, we just need to redraw. It's ok.
        if(platinumAdapter != null){
            // A full redraw, since logout may alter any row.
            platinumAdapter.notifyDataSetChanged();
        }
    }
    /*******************************
     * Lifecycle methods
     *******************************/

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {

        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the state saved by any earlier pause, including one made by a previous instance
        // of this fragment.
        if (mBundleRecyclerViewState != null) {
            Parcelable listState = mBundleRecyclerViewState.getParcelable(KEY_RECYCLER_STATE);
            mRecyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // A fresh bundle replaces the previous one on every pause.
        if (mRecyclerView.getLayoutManager() != null) {
            mBundleRecyclerViewState = new Bundle();
            Parcelable listState = mRecyclerView.getLayoutManager().onSaveInstanceState();
            mBundleRecyclerViewState.putParcelable(KEY_RECYCLER_STATE, listState);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PlatinumSearchRequest platinumSearchRequest)
    {
        if(this.platinumAdapter != null){

            this.platinumAdapter.runSearch(platinumSearchRequest);
        }
        // The request is removed after handling so that a later registration does not replay it;
        // if no adapter exists yet, the search is dropped.
        EventBus.getDefault().removeStickyEvent(PlatinumSearchRequest.class);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LocationWrapper geolocation)
    {
        if(platinumAdapter != null){
            // The location is passed on only when an adapter exists; a location that arrives
            // earlier stays stored as sticky and is delivered again when onStart registers.
            this.platinumAdapter.setLocation(geolocation);
        }
    }

}
