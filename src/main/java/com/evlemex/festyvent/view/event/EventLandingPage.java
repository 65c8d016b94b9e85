package com.evlemex.festyvent.view.event;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.tools.Button;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.evlemex.festyvent.view.individualViews.CountDownView;
import com.evlemex.festyvent.view.webview.WebViewActivity;
import com.flurry.android.FlurryAgent;

/**
 * Landing fragment with an image, an enter button, a ticket button and a countdown. Resource
 * values are defaults, and any non-null value from Utils.getConf() overrides them.
 */
public class EventLandingPage extends Fragment {

    private ImageView imageView;
    private Button enterButton;
    private Button buyTicketsButton;
    private CountDownView countDownView;
    private String imageUrl;
    private FragmentActivity mActivity;
    private View rootView;
    private String buttonUrl;

    /**
     * Static, so it is shared by all instances and outlives any one fragment. It is written by
     * setUserVisibleHint and read by onStart and setupCountDownView.
     */
    static boolean isVisible;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_landing_page, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.landing_image);
        enterButton =  (Button) rootView.findViewById(R.id.landing_button);
        buyTicketsButton = (Button) rootView.findViewById(R.id.landing_book_tickets);
        countDownView = (CountDownView) rootView.findViewById(R.id.count_down_view);

        enterButton.setLetterSpacing(0.2f);
        buyTicketsButton.setLetterSpacing(0.2f);

        // The host activity must be an EventViewActivity. The countdown is stopped before leaving
        // the landing page.
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Default value from the resources
                boolean menuFromLanding = getResources().getBoolean(R.bool.menuFromLanding);

                // Retrieving app configuration to check for new values
                AppConfigurations conf = Utils.getConf();
                if(conf != null) {
                    Boolean menuFromConf = conf.menuFromLanding;
                    if(menuFromConf != null) {
                        // The value configured in the app config will take precedence
                        menuFromLanding = menuFromConf;
                    }
                }

                if (countDownView != null){
                    countDownView.stopCountDown();

                }

                ((EventViewActivity)getActivity()).goToTabFromLanding(menuFromLanding);
            }
        });

        buyTicketsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // buttonUrl is read at tap time, so a later setButtonUrl still changes the
                 // target.
                 if (buttonUrl!=null && !buttonUrl.isEmpty()) {
                     WebViewActivity.callUrl(getActivity(), buttonUrl, getString(R.string.web_tickets_header), "#ffffff", "#000000");
                 }
            }
        });


        // imageUrl is only read here. setUpImage must be called before the view is created for the
        // image to appear.
        if(imageUrl != null && !imageUrl.equals("")){
            CustomImageWrapper.displayImage(imageUrl, imageView);
        }

        // Hiding is decided only when the view is created. A URL set later does not bring the
        // button back.
        if(buttonUrl==null || buttonUrl.isEmpty()){
            buyTicketsButton.setVisibility(View.GONE);
        }





        setupButtonColors();
        setupCountDownView();

        return rootView;
    }

    /**
     * Method to setup count down view
     */
    private void setupCountDownView() {
        // Retrieving default values
        boolean countDownEnabled = getResources().getBoolean(R.bool.landingCountDownEnabled);
        String countDownColor = getString(R.string.countDownColor);
        String countDownReferenceDate = getString(R.string.countDownReferenceDate);

        // Retrieving app configuration to check for new values
        AppConfigurations conf = Utils.getConf();

        if(conf != null) {

            Boolean countDownEnabledConfigured = conf.landingCountDownEnabled;
            if(countDownEnabledConfigured != null) {
                // If a value is configured in the app configuration then it will take precedence
                countDownEnabled = countDownEnabledConfigured;
            }
        }

        if(countDownEnabled) {
            if(conf != null) {
                String countDownColorConfigured = conf.countDownColor;
                if(countDownColorConfigured != null) {
                    // If a value is configured in the app configuration then it will take precedence
                    countDownColor = countDownColorConfigured;
                }

                String countDownReferenceDateConfigured = conf.countDownReferenceDateAndroid;
                if(countDownReferenceDateConfigured != null) {
                    // If a value is configured in the app configuration then it will take precedence
                    countDownReferenceDate = countDownReferenceDateConfigured;
                }
            }

            if(countDownColor != null && countDownColor.length() > 0) {
                countDownView.updateColor(countDownColor);
            }

            // The countdown starts only if the page is visible when this runs. setUserVisibleHint
            // calls this again when the page becomes visible later, and stops it when hidden.
            if(isVisible){
                countDownView.startCountDown(countDownReferenceDate);
                countDownView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Method to setup button colours
     */
    private void setupButtonColors() {
        // Retrieving default values
        String landingButtonBackgroundColour = getString(R.string.landingButtonBackgroundColour);
        String landingButtonTextColour = getString(R.string.landingButtonTextColour);
        // This default is used when the app configuration has no text.
        String buyTicketsButtonText = "BOOK TICKETS";
        // Retrieving app configuration to check for new values
        AppConfigurations conf = Utils.getConf();
        if(conf != null) {
            if(conf.landingButtonBackgroundColour != null) {
                // If value configured in app configuration it will take precedence
                landingButtonBackgroundColour = conf.landingButtonBackgroundColour;
            }

            if(conf.landingButtonTextColour != null) {
                // If value configured in app configuration it will take precedence
                landingButtonTextColour = conf.landingButtonTextColour;
            }

            if(conf.bookTicketsButtonText != null) {
                // If value configured in app configuration it will take precedence
                buyTicketsButtonText = conf.bookTicketsButtonText;
            }

        }
        // Color.parseColor throws on text it cannot parse. Configured and resource colours must be
        // in a form like "#RRGGBB".
        enterButton.getBackground().setColorFilter(Color.parseColor(landingButtonBackgroundColour), PorterDuff.Mode.SRC_ATOP);
        buyTicketsButton.getBackground().setColorFilter(Color.parseColor(landingButtonBackgroundColour), PorterDuff.Mode.SRC_ATOP);
        enterButton.setTextColor(Color.parseColor(landingButtonTextColour));
        buyTicketsButton.setTextColor(Color.parseColor(landingButtonTextColour));
        buyTicketsButton.setText(buyTicketsButtonText);
    }

    public void setUpImage(String image) {
        this.imageUrl = image;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The Flurry session runs from onStart to onStop, using the activity stored in onAttach.
        FlurryAgent.onEndSession(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(mActivity);
        // The action bar is hidden while the landing page is visible, and
        // setUserVisibleHint(false) shows it again. The host must be an AppCompatActivity with a
        // support action bar.
        if(getActivity() != null && isVisible) {
            AppCompatActivity act = (AppCompatActivity) getActivity();
            ActionBar tb = act.getSupportActionBar();
            tb.hide();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a FragmentActivity or this cast throws.
        mActivity = (FragmentActivity) activity;

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stored before the check so onStart and setupCountDownView see the latest visibility.
        isVisible = isVisibleToUser;

        if(!isVisibleToUser) {
            //Not visible to the user anymore, so show the action bar again and stop the count down
            if(getActivity() != null) {
                AppCompatActivity act = (AppCompatActivity) getActivity();
                ActionBar tb = act.getSupportActionBar();
                tb.show();
            }
            if (countDownView != null){
                countDownView.stopCountDown();
            }
        } else if(getActivity() != null) {
            //Visible to the user again, so hide the action bar and restart the count down
            AppCompatActivity act = (AppCompatActivity) getActivity();
            ActionBar tb = act.getSupportActionBar();
            tb.hide();
            if (countDownView != null){
                setupCountDownView();
            }
        }
    }

   public void setButtonUrl(String url){
        this.buttonUrl=url;
   }

}
