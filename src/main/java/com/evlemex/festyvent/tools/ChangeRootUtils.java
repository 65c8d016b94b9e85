/*
 * Routes a tap on an event to the right screen and, in a build that is not gold, may switch the
 * app to gold. The signed-in user is read from the sticky ServerUser on EventBus and an Intent
 * with event extras is chosen. A sticky ApplicationLevel(false) is then posted and any programme
 * change is applied. Only after that is the activity started with the caller's context.
 */
package com.evlemex.festyvent.tools;

import android.content.Context;
import android.content.Intent;

import com.evlemex.festyvent.FestyventApplication;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.platinum.PlatinumProgramme;
import com.evlemex.festyvent.model.search.Events;
import com.evlemex.festyvent.model.user.ServerUser;
import com.evlemex.festyvent.tools.bus.ApplicationLevel;
import com.evlemex.festyvent.view.event.EventViewActivity;
import com.evlemex.festyvent.view.root.LockedEventActivity;
import com.evlemex.festyvent.view.root.StaticDataBuildInfo;
import com.evlemex.festyvent.view.user.LoginUserActivity;

import org.greenrobot.eventbus.EventBus;

public class ChangeRootUtils {
    public static void changeToSilver(Context context, Events event) {
        ServerUser sUser = EventBus.getDefault().getStickyEvent(ServerUser.class);
        Intent intent;
        // There are three outcomes. An unlocked event, or a locked one the user attends, opens
        // EventViewActivity. A locked event with nobody signed in opens LoginUserActivity with no
        // extras. A locked event the user does not attend opens LockedEventActivity, which gets
        // every extra except event_image.
        if (!event.isLockedEvent() || (sUser != null && sUser.isAttending(event))) {
            intent = new Intent(context, EventViewActivity.class);
            intent.putExtra("event_id", event.getUid());
            intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
            intent.putExtra("event_image", event.getImage());
            intent.putExtra("event_name", event.getName());
        } else {
            if (sUser == null) {
                intent = new Intent(context, LoginUserActivity.class);
            } else {
                intent = new Intent(context, LockedEventActivity.class);
                intent.putExtra("event_id", event.getUid());
                intent.putExtra("event_thumbnail_image", event.getThumbnailImage());
                intent.putExtra("event_name", event.getName());
            }
        }

        EventBus.getDefault().postSticky(new ApplicationLevel(false));

        if (!FestyventApplication.isGoldApp()) {
            Platinum platinum = EventBus.getDefault().getStickyEvent(Platinum.class);
            if (platinum != null) {
                // The loop does not stop at a match, so when several programmes contain the event,
                // the last matching programme's id is the one left stored.
                for (PlatinumProgramme pProgramme : platinum.getProgrammes()) {
                    if (pProgramme.containsEvent(event)) {
                        String programmeId = pProgramme.getUidString();
                        StaticDataBuildInfo.getInstance(context).setProgrammeId(programmeId);
                        FestyventApplication.setGold(true);
                    }
                }
            }
        }

        context.startActivity(intent);
    }
}
