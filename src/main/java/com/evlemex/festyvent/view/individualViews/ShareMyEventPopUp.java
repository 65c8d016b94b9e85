/*
 * Builds a pop-up share menu from share_my_event_menu, anchored to a view, and fixes the item
 * visibility once at construction. The gravity constructor passes false, so it always hides the
 * Messenger item.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.evlemex.festyvent.R;

/**
 * Pop-up menu for sharing the user's event. The Twitter item is always shown, the Messenger item
 * only when photo sharing is enabled.
 */
public class ShareMyEventPopUp extends PopupMenu {
    private Context context;

    public ShareMyEventPopUp(Context context, View anchor, boolean nativeFacebookNeeded,
                             boolean photoSharingEnabled) {
        super(context, anchor);
        this.context = context;
        init(nativeFacebookNeeded, photoSharingEnabled);
    }

    public ShareMyEventPopUp(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
        this.context = context;
        init(false, false);
    }

    private void init(boolean nativeFacebookNeeded, boolean photoSharingEnabled) {
        MenuInflater inflater = this.getMenuInflater();
        // The menu must be inflated into getMenu() before the findItem calls below, or they would
        // find no items.
        inflater.inflate(R.menu.share_my_event_menu, this.getMenu());
        this.getMenu().findItem(R.id.menu_my_event_share_twitter).setVisible(true);
        this.getMenu().findItem(R.id.menu_my_event_share_messenger).setVisible(photoSharingEnabled);
    }
}
