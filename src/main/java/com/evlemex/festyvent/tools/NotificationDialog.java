/*
 * Activity shown as a dialog for a notification: it reads its content from the launching intent's
 * extras, styles and fills the layout, then reacts to taps by finishing, posting EventBus events,
 * or both. onCreate must fetch the views before fillConfigData uses them and must load the extras
 * before fillConfigData or the click handler reads them. The type extra decides which buttons
 * appear: 1 or 2 show send and cancel, 3 shows show and cancel, and any other value hides both.
 * Send posts a FindmeSayHi and keeps the dialog open until a FindmeSayHiSuccess or
 * FindmeSayHiFailure arrives on the bus. The dialog receives bus events only while registered,
 * between onStart and onStop.
 */
package com.evlemex.festyvent.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.tools.bus.DeepLink;
import com.evlemex.festyvent.tools.bus.FindMeFriendLocation;
import com.evlemex.festyvent.tools.bus.FindmeSayHi;
import com.evlemex.festyvent.tools.bus.FindmeSayHiFailure;
import com.evlemex.festyvent.tools.bus.FindmeSayHiSuccess;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationDialog extends Activity implements View.OnClickListener{
    
    private final String TAG = getClass().getSimpleName().toUpperCase();
    private LinearLayout parent;
    private ImageView logo;
    private ImageView btnClose;
    private Button btnOK;
    private Button btnCancel;
    private Button btnDeepLink;
    private Text msgText;
    private Text series_name_tv;
    private RelativeLayout header;
    // from notification
    private String event_id;
    private String event_name;
    /**
     * From the findDeviceId extra, -1 when absent; it is copied into FindmeSayHi when send is
     * tapped.
     */
    private Long device_id;
    private String event_logo;
    private String event_color;
    private String event_msg;
    private String event_text_color;
    /**
     * -1 when the extra is missing, which falls into the branch that hides OK and cancel.
     */
    private int type;
    private String name;
    /**
     * lat and lon default to -1 when missing; with name they make up the FindMeFriendLocation
     * posted for type 3.
     */
    private double lat;
    private double lon;
    private String token;
    private String destination;
    /**
     * From the event_deep_link extra; an empty value hides the deep link button.
     */
    private String deep_link;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_dialog);
        getUIRefs();
        loadConfigData();
        fillConfigData();
        setListeners();
    }
    
    private void getUIRefs(){
        parent = (LinearLayout)findViewById(R.id.notification_dialog_parent);
        logo = (ImageView)findViewById(R.id.notification_dialog_logo_image);
        btnClose = (ImageView)findViewById(R.id.notification_dialog_close);
        btnOK = (Button)findViewById(R.id.notification_dialog_btn_ok);
        btnCancel = (Button)findViewById(R.id.notification_dialog_btn_close);
        msgText = (Text)findViewById(R.id.notification_dialog_msg_tv);
        series_name_tv = (Text)findViewById(R.id.notification_dialog_name_tv);
        btnDeepLink = (Button)findViewById(R.id.notification_dialog_btn_deep_link);
        header = (RelativeLayout) findViewById(R.id.notification_dialog_top_holder);
    }
    
    private void loadConfigData() {
        // Requires the launching intent to carry extras, because the bundle is used without a
        // check; each missing key falls back to an empty string or -1.
        Bundle bundle = getIntent().getExtras();
        event_id = bundle.getString("event_id","");
        event_name = bundle.getString("event_name","");
        device_id = bundle.getLong("findDeviceId",-1);
        event_logo = bundle.getString("event_logo","");
        event_color = bundle.getString("event_color","");
        event_msg = bundle.getString("event_msg","");
        event_text_color = bundle.getString("event_text_color","");
        type = bundle.getInt("type", -1);
        name = bundle.getString("name","");
        lat = bundle.getDouble("lat",-1);
        lon = bundle.getDouble("lon",-1);
        token = bundle.getString("token","");
        destination = bundle.getString("destination","");
        deep_link = bundle.getString("event_deep_link", "");
    }
    
    @SuppressLint("ResourceType")
	private void fillConfigData() {
        // With a logo URL, the image is loaded into logo. Without one, a non-empty event name
        // hides the logo and shows the name as text, in the text colour when one is given.
        if(!event_logo.equals("")) {
        	CustomImageWrapper.displayImage(event_logo, logo);
        } else {
        	if(event_name.length() > 0) {
        		logo.setVisibility(View.GONE);
        		series_name_tv.setText(event_name);
        		if(!event_text_color.equals(""))
        			series_name_tv.setTextColor(Color.parseColor(event_text_color));
        		series_name_tv.setVisibility(View.VISIBLE);
        	}
        }

        // A malformed colour string makes parseColor throw IllegalArgumentException. The two try
        // blocks ignore it, so a view reached before the failure keeps its new colour and the rest
        // keep their layout colours.
        if(!event_color.equals("")){
    		try{
                btnCancel.setBackgroundColor(Color.parseColor(event_color));
                btnOK.setBackgroundColor(Color.parseColor(event_color));

                // header color
                GradientDrawable gradientDrawable = (GradientDrawable)header.getBackground();
                // The header background must be a GradientDrawable for the cast above; setColor
                // then recolours that drawable in place.
                gradientDrawable.setColor(Color.parseColor(event_color));
    		}
            
    		catch(IllegalArgumentException ignored){}
    		try{
            if(event_text_color != "" ){
                btnOK.setTextColor(Color.parseColor(event_text_color));
                btnCancel.setTextColor(Color.parseColor(event_text_color));
            }
		}catch(IllegalArgumentException ignored){
		}
        };

        if(!event_msg.equals("")){
            msgText.setText(event_msg);
        };
        
        if(type == 1 || type == 2) {
            btnOK.setVisibility(View.VISIBLE);
            btnOK.setText(R.string.send);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(R.string.cancel);
        } else if(type == 3) {
            btnOK.setVisibility(View.VISIBLE);
            btnOK.setText(R.string.show);
            btnCancel.setVisibility(View.VISIBLE);
            btnCancel.setText(R.string.cancel);
        } else {
            btnOK.setVisibility(View.GONE);
            btnCancel.setVisibility(View.GONE);
        }
        // Tints the close icon with the text colour; SRC_ATOP keeps the icon's shape and replaces
        // its colour.
        if (event_text_color != null)
            if(!event_text_color.equals(""))
                btnClose.setColorFilter(Color.parseColor(event_text_color), android.graphics.PorterDuff.Mode.SRC_ATOP);
        // The deep link button appears only for a non-empty link, and it reuses the event text
        // colour and the event background colour on its shape drawable.
        if (deep_link != null && !Objects.equals(deep_link, "")){
                btnDeepLink.setText(R.string.show);
                if (!event_text_color.equals(""))
                    btnDeepLink.setTextColor(Color.parseColor(event_text_color));

                SingleEvent singleEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);

                //set button color
                GradientDrawable gradientDrawable = (GradientDrawable)btnDeepLink.getBackground();
                if (!event_color.equals(""))
                    gradientDrawable.setColor(Color.parseColor(event_color));
                btnDeepLink.setVisibility(View.VISIBLE);
            }
            else
                btnDeepLink.setVisibility(View.GONE);
        // The font file name is the customFontName string plus a fixed suffix, so a name of Sans
        // loads Sans-Regular.ttf from assets. An empty name keeps the layout fonts, and the OK and
        // cancel buttons never get the custom font.
        if(getResources().getString(R.string.customFontName) != null && !getResources().getString(R.string.customFontName).equals("")){
            Typeface tf = Typeface.createFromAsset(getApplicationContext().getAssets(), getResources().getString(R.string.customFontName)+"-Regular.ttf");
            series_name_tv.setTypeface(tf);

            btnDeepLink.setTypeface(tf);

            msgText.setTypeface(tf);

        }
    }
        
    private void setListeners() {
        // All four views share onClick, which tells them apart by view id.
        btnClose.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        btnDeepLink.setOnClickListener(this);

    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The close icon and the cancel button only finish the dialog.
		case R.id.notification_dialog_close:
        case R.id.notification_dialog_btn_close:
            finish();
		    break;
        case R.id.notification_dialog_btn_deep_link:
            // Splits the link on slashes and appends the whole link as the last element, so
            // "event/42/info" gives [event, 42, info, event/42/info]; String.split keeps a leading
            // empty segment when the link starts with a slash. Posting it sticky lets a subscriber
            // that registers after this dialog finishes still get it.
            List<String> deep_link_list = new ArrayList<>(Arrays.asList(deep_link.split("/")));
            deep_link_list.add(deep_link);
            EventBus.getDefault().postSticky(new DeepLink(deep_link_list));
            finish();
            break;
		case R.id.notification_dialog_btn_ok:
            // Types 1 and 2 post the request and stay open, leaving finish to the success or
            // failure subscriber below. Type 3 posts the friend location and finishes, and other
            // types just finish.
            if(type == 1 || type == 2) {
                FindmeSayHi event = new FindmeSayHi(event_id);
                event.setDeviceId(device_id);
                event.setToken(token);
                event.setDestination(destination);
                EventBus.getDefault().post(event);
            } else if(type == 3) {
                EventBus.getDefault().post(new FindMeFriendLocation(name, lon, lat));
                finish();
            } else {
                finish();
            }
			
			break;
		default:
			break;
		}
	}

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register in onStart, so the dialog receives no bus events after it
        // stops.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both subscribers are marked sticky, so registering here delivers any stored sticky
        // success or failure right away, and a result posted sticky while the dialog was stopped
        // still closes it.
        EventBus.getDefault().register(this);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindmeSayHiSuccess event) {
        // Shows a success toast, then finishes. The zero-delay post runs finish after the current
        // main-thread work, including this event dispatch, has completed.
        Toast.makeText(this,  R.string.successfuly_sent_location, Toast.LENGTH_SHORT).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 0);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindmeSayHiFailure event) {
        // Same as the success handler, except that the toast shows the failure's message text.
        Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT).show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 0);
    }
}
