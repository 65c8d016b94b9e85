/*
 * Builds a pop-up share menu from share_menu and sets which share targets are visible when it is
 * constructed. The caller chooses Messenger, Facebook and Twitter, while the gravity constructor
 * shows Facebook and Twitter and hides Messenger. Instagram is shown only when
 * Utils.appInstalledOrNot returns true for the Instagram package name, and the getSocail item is
 * always hidden.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Utils;

/**
 * Class presenting how the pop-up menu should be set up.
 */
public class SharePopUp extends PopupMenu {
    private Context context;

    public SharePopUp(Context context, View anchor, boolean nativeFacebookNeeded,
                      boolean showMessenger, boolean showFacebook, boolean showTwitter) {
        super(context, anchor);
        this.context = context;
        init(nativeFacebookNeeded, showMessenger, showFacebook, showTwitter);
    }

    public SharePopUp(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
        this.context = context;
        init(false, false, true, true);
    }

    private void init(boolean nativeFacebookNeeded, boolean showMessenger, boolean showFacebook,
                      boolean showTwitter) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.share_menu, this.getMenu());
        this.getMenu().findItem(R.id.menu_share_instagram).setVisible(Utils.appInstalledOrNot(context, "com.instagram.android"));
        this.getMenu().findItem(R.id.menu_share_twitter).setVisible(true);
        this.getMenu().findItem(R.id.menu_share_getSocail).setVisible(false);
        this.getMenu().findItem(R.id.menu_share_messenger).setVisible(showMessenger);
        this.getMenu().findItem(R.id.menu_share_facebook).setVisible(showFacebook);
        // This runs after the earlier setVisible(true), so showTwitter decides the Twitter item's
        // final visibility.
        this.getMenu().findItem(R.id.menu_share_twitter).setVisible(showTwitter);

    }
}
