// Stand-in for the AvatarView library (not served by any registry): shows the name's initial and hands a picture URL on to Picasso.
package agency.tango.android.avatarview.loader;

import com.squareup.picasso.Picasso;

import agency.tango.android.avatarview.IImageLoader;
import agency.tango.android.avatarview.views.AvatarView;

public class PicassoLoader implements IImageLoader {

    @Override
    public void loadImage(AvatarView avatarView, String avatarUrl, String name) {
        avatarView.setName(name);
        if (avatarUrl != null && !avatarUrl.isEmpty())
            Picasso.with(avatarView.getContext()).load(avatarUrl).into(avatarView);
    }
}
