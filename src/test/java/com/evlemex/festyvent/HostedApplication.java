package com.evlemex.festyvent;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.jalrifen.cmlhelpalarm.LocationUpdatesService;

import org.robolectric.Robolectric;

/**
 * The manifest's application as Robolectric hosts it, with the host's parts that Robolectric
 * leaves out: the manifest's Firebase provider runs before the application is created, the app's
 * own bound service is created and handed to whoever binds it, and services that only the Play
 * services app offers can't be bound.
 */
public class HostedApplication extends FestyventApplication {
    @Override
    public void onCreate() {
        FirebaseApp.initializeApp(this);
        Intent location = new Intent(this, LocationUpdatesService.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(location,
                new ComponentName(this, LocationUpdatesService.class),
                Robolectric.buildService(LocationUpdatesService.class, location).create().get().onBind(location));
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
