package com.evlemex.festyvent;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;

import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.google.firebase.FirebaseApp;
import com.jalrifen.cmlhelpalarm.LocationUpdatesService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The manifest's application as Robolectric hosts it, with the host's parts that Robolectric
 * leaves out: the manifest's Firebase provider runs before the application is created, the app's
 * own bound service is created and handed to whoever binds it, the package is signed, and services that only the Play
 * services app offers can't be bound.
 */
public class HostedApplication extends FestyventApplication {
    @Override
    public void onCreate() {
        // each test is a new start of the app, as in a new process: an empty bus, build info unread,
        // the music service (a static of the application) listening on the new bus
        clearStatic(EventBus.class, "defaultInstance");
        clearStatic(StaticDataBuildInfo.class, "instance");
        spotifyMusicService = new com.evlemex.festyvent.tools.SpotifyMusicService();
        FirebaseApp.initializeApp(this);
        Intent location = new Intent(this, LocationUpdatesService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(location,
                new ComponentName(this, LocationUpdatesService.class),
                Robolectric.buildService(LocationUpdatesService.class, location).create().get().onBind(location));
        // an installed app is signed
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[]{new Signature("00")};
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // no browser app that offers custom tabs is installed
        shadowOf(this).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        super.onCreate();
    }

    private static void clearStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
