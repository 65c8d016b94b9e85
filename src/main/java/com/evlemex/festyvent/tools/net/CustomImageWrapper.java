package com.evlemex.festyvent.tools.net;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.evlemex.festyvent.tools.bus.NetworkStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * Wrapper class to abstract {@link ImageLoader#displayImage} behavior common to this application.
 */
public class CustomImageWrapper {

    /**
     * Local method for implementing all necessary client-wide behavior for displaying an image.
     * @param uri A string containing the URI for the image.
     * @param imageView The view to display the image in.
     * @param listener Optional listener to pass to displayImage.
     * @param options (Optional) options for displaying the image.
     * @param keyUri A string containing the URI to load instead if loading the image fails.
     * @param progressBar A view to show while the image is loading.
     */
    private static void localDisplayImage(final String uri, final ImageView imageView,
            ImageLoadingListener listener, final DisplayImageOptions options, final String keyUri, final ImageView progressBar) {

        if (listener != null || options != null) {
            if (listener != null) {
                ImageLoader.getInstance().displayImage(uri, imageView, listener);
            } else {
                ImageLoader.getInstance().displayImage(uri, imageView, options);
            }
        } else {
            ImageLoader.getInstance().displayImage(uri, imageView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (keyUri != null)
                        localDisplayImage(keyUri, imageView, null, null, null, progressBar);
                    else if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (progressBar != null)
                        progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });
        }
    }
    
    /**
     * Checks disk cache and network conditions before loading the image. If the image is in disk cache, loading is
     * forced, or the known connection is not wifi, the image URL itself is used as the fallback on failure.
     * @param imageUrl The URL of the image to be displayed.
     * @param imageView The view to display the image in.
     * @param forceLargeImage Pass true to load the image with itself as fallback regardless of cache and network.
     * @param listener Optional listener to pass to displayImage (passing a non-null listener will override any options).
     * @param options (Optional) options for displaying the image (passing a non-null listener will override this).
     * @param progressBar A view to show while the image is loading.
     */
    public static void displayImage(String imageUrl, ImageView imageView, boolean forceLargeImage,
            ImageLoadingListener listener, DisplayImageOptions options, ImageView progressBar) {

        if (imageUrl != null && imageView != null) {

            NetworkStatus networkStatus = EventBus.getDefault().getStickyEvent(NetworkStatus.class);

            // If we have the full size image, load it.
            if ((ImageLoader.getInstance().getDiskCache() != null &&
                    DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache()) != null)
                    || forceLargeImage) {
                localDisplayImage(imageUrl, imageView, listener, options, imageUrl, progressBar);

            } else if (DiskCacheUtils.findInCache(imageUrl, ImageLoader.getInstance().getDiskCache()) != null) {
                localDisplayImage(imageUrl, imageView, listener, options, null, progressBar);

            } else if (networkStatus == null || networkStatus.isWifi()) {
                localDisplayImage(imageUrl, imageView, listener, options,null, progressBar);

            } else {
                localDisplayImage(imageUrl, imageView, listener, options, imageUrl, progressBar);
            }
        }
    }

    /**
     * Passes on {@link #displayImage(String, ImageView, boolean, ImageLoadingListener, DisplayImageOptions, ImageView)}
     * with default options.
     */
    public static void displayImage(String imageUrl, ImageView imageView) {
        displayImage(imageUrl, imageView,false, null, null, null);
    }

    /**
     * Passes on {@link #displayImage(String, ImageView, boolean, ImageLoadingListener, DisplayImageOptions, ImageView)}
     * with default options and the given force flag.
     */
    public static void displayImage(String imageUrl, ImageView imageView, boolean forceLargeImage) {
        displayImage(imageUrl, imageView, forceLargeImage, null, null, null);
    }

    /**
     * Passes on {@link #displayImage(String, ImageView, boolean, ImageLoadingListener, DisplayImageOptions, ImageView)}
     * with default options, but with a listener passed to use with ImageLoader.
     */
    public static void displayImage(String imageUrl, ImageView imageView, ImageLoadingListener imageLoadingListener) {
        displayImage(imageUrl, imageView, false, imageLoadingListener, null, null);
    }

    /**
     * Passes on {@link #displayImage(String, ImageView, boolean, ImageLoadingListener, DisplayImageOptions, ImageView)}
     * with options passed to use with ImageLoader.
     */
    public static void displayImage(String imageUrl, ImageView imageView, DisplayImageOptions options) {
        displayImage(imageUrl, imageView, false, null, options, null);
    }

    /**
     * Passes on {@link #displayImage(String, ImageView, boolean, ImageLoadingListener, DisplayImageOptions, ImageView)}
     * with an image loading progress bar.
     */
    public static void displayImage(String imageUrl, ImageView imageView, ImageView progressBar) {
        displayImage(imageUrl, imageView, false, null, null, progressBar);
    }

}
