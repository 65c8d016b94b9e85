/*
 * Shows a swipeable set of full-screen welcome images with a login button and a close button that
 * can be hidden. The page list and the button colour come from the app configuration when it
 * provides them, and otherwise from bundled resources. The inner adapter builds one ImageView per
 * page on demand, loading a drawable when the entry names one and going through the image loader
 * otherwise. The close button's visibility combines an intent extra with a config flag.
 */
package com.evlemex.festyvent.view.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.AppConfigurations;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;

/**
 * Welcome pages shown to signed-out users (and from the drawer's "Welcome" entry). Each entry of
 * welcomeScreens (config, else R.array.welcomeScreens) is one page: an image URI or a drawable
 * name. The login button opens LoginUserActivity with fromWelcome.
 */
public class WelcomeScreen extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);

        AppConfigurations conf = Utils.getConf();
        // Loaded first as the default, then replaced only when the config has its own list.
        String[] screens = getResources().getStringArray(R.array.welcomeScreens);
        if (conf != null && conf.welcomeScreens != null) {
            screens = conf.welcomeScreens;
        }
        ViewPager pager = (ViewPager) findViewById(R.id.welcome_pager);
        pager.setAdapter(new WelcomePagerAdapter(screens));

        Button login = (Button) findViewById(R.id.welcome_login);
        if (conf != null && conf.welcomeScreenLoginButtonColor != null) {
            try {
                // Color.parseColor throws on a string it can't read, and the button then keeps its
                // layout colour.
                login.setBackgroundColor(Color.parseColor(conf.welcomeScreenLoginButtonColor));
            } catch (IllegalArgumentException ignore) {
            }
        }
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeScreen.this, LoginUserActivity.class);
                intent.putExtra("fromWelcome", true);
                startActivity(intent);
                // Finishing here means Back from the login screen doesn't return to these pages.
                finish();
            }
        });

        // Opened from the menu it can always be closed; otherwise the config decides (default on).
        boolean fromMenu = getIntent().getBooleanExtra("fromMenu", false);
        // E.g. with welcomeCloseButtonEnabled false and no fromMenu extra, both conditions are
        // false and the button is GONE.
        boolean closeEnabled = conf == null || conf.welcomeCloseButtonEnabled == null || conf.welcomeCloseButtonEnabled;
        ImageView close = (ImageView) findViewById(R.id.welcome_close);
        close.setVisibility(fromMenu || closeEnabled ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private class WelcomePagerAdapter extends PagerAdapter {
        /**
         * Held as passed in; getCount and instantiateItem index into this array.
         */
        private final String[] screens;

        WelcomePagerAdapter(String[] screens) {
            this.screens = screens;
        }

        @Override
        public int getCount() {
            return screens.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView page = new ImageView(WelcomeScreen.this);
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // getIdentifier returns 0 when no drawable has this name, which is how a URI entry is
            // told apart from a resource name.
            int drawable = getResources().getIdentifier(screens[position], "drawable", getPackageName());
            if (drawable != 0) {
                page.setImageResource(drawable);
            } else {
                CustomImageWrapper.displayImage(screens[position], page);
            }
            // The page has to be added to the container here; the returned view is the key that
            // isViewFromObject compares against.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a page the pager no longer keeps, matching the view added in
            // instantiateItem.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
