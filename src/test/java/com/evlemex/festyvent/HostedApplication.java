package com.evlemex.festyvent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;

import com.evlemex.festyvent.tools.serv.LocationUpdatesService;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.google.firebase.FirebaseApp;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * The manifest's application as Robolectric hosts it, with the host's parts that Robolectric
 * leaves out: the manifest's Firebase provider runs before the application is created, the app's
 * own bound services (its location service and the help alarm's) are created and handed to whoever
 * binds them, the package is signed, and services that only the Play services app offers can't be
 * bound.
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
        hostBoundService(LocationUpdatesService.class);
        hostBoundService(com.jalrifen.cmlhelpalarm.LocationUpdatesService.class);
        // an installed app is signed
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[]{new Signature("00")};
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        // no browser app that offers custom tabs is installed
        shadowOf(this).declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
        super.onCreate();
    }

    private void hostBoundService(Class<? extends Service> type) {
        Intent intent = new Intent(this, type);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type),
                Robolectric.buildService(type, intent).create().get().onBind(intent));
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
