// Stand-in for the AvatarView library (not served by any registry): loads a picture or a name into an avatar.
package agency.tango.android.avatarview;

import agency.tango.android.avatarview.views.AvatarView;

public interface IImageLoader {
    void loadImage(AvatarView avatarView, String avatarUrl, String name);
}
