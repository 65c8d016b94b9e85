/*
 * Loads an image from a URI into an ImageView and stretches it to exactly the measured size of a
 * container view. The constructor only stores the views, the URI and the placeholder drawable ids.
 * scale() waits for the container's next global layout pass and reads its size then. It then
 * starts Universal Image Loader with a post-processor that resizes the decoded bitmap. The default
 * loading listener drops the view and URI references once loading completes, so each instance
 * performs one load.
 */
package com.evlemex.festyvent.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

public class ImageScaleToFit {


    //	CONTAINER AND LAYOUTS SIZES
    private int containerOnMeasureWidth;
    private int containerOnMeasureHeight;
    private ViewGroup containerResource;
    private ImageView viewResource;
    private String imageUri;
    private int imageFailId;
    private int imageBrokenId;
    private int imageLoadId;
    // loading listener
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener() {

        @Override
        public void onLoadingComplete(String imageUri, View view, final Bitmap loadedImage) {
            viewResource = null;
            containerResource = null;
            ImageScaleToFit.this.imageUri = null;
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        }
    };

    /**
     * @param containerResource ViewGroup used as bound for resizing
     * @param viewResource      ImageView to load
     * @param imageUri          Image
     * @param imageFailId       after loading failure
     * @param imageBrokenId     if image is broken or null
     * @param imageLoadingId    on loading
     */
    public ImageScaleToFit(ViewGroup containerResource, ImageView viewResource, String imageUri, int imageFailId, int imageBrokenId, int imageLoadingId) {
        super();
        this.containerResource = containerResource;
        this.viewResource = viewResource;
        this.imageUri = imageUri;
        this.imageFailId = imageFailId;
        this.imageBrokenId = imageBrokenId;
        this.imageLoadId = imageLoadingId;
        if (imageBrokenId == 0)
            this.imageBrokenId = android.R.drawable.screen_background_light;
        else if (imageFailId == 0)
            this.imageFailId = android.R.drawable.screen_background_light;
        else if (imageLoadingId == 0)
            this.imageLoadId = android.R.drawable.screen_background_light;
    }

    /**
     * Call once the container is attached; the work starts only on the container's next layout
     * pass.
     */
    public void scale() {

        Bitmap.Config preferredConfig;
        DeviceSpecificProperties properties = DeviceSpecificProperties.getInstance();
        float density = properties.getDensityDpi();
        // Above 240 dpi the bitmap uses RGB_565 at 2 bytes per pixel instead of ARGB_8888 at 4,
        // giving up alpha. A 1000 by 1000 image then takes about 2 MB instead of 4 MB.
        if (density > 240)
            preferredConfig = Bitmap.Config.RGB_565;
        else
            preferredConfig = Bitmap.Config.ARGB_8888;


        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so later layout passes don't start the load
                // again.
                containerResource.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The sizes are read here, not in scale(), because before layout the measured size
                // can still be 0.
                containerOnMeasureWidth = containerResource.getMeasuredWidth();
                containerOnMeasureHeight = containerResource.getMeasuredHeight();

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.outWidth = viewResource.getMaxWidth();
                opts.outHeight = viewResource.getMaxHeight();

                // IN_SAMPLE_INT decodes the image downsampled by a whole-number factor before the
                // post-processor below stretches it. The placeholders show while loading, for an
                // empty URI and on failure.
                DisplayImageOptions options = new DisplayImageOptions.Builder().decodingOptions(opts)
                        .showImageOnLoading(imageLoadId)
                        .showImageForEmptyUri(imageBrokenId)
                        .showImageOnFail(imageFailId)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .cacheOnDisk(true).bitmapConfig(preferredConfig)
                        .postProcessor(new BitmapProcessor() {
                            @Override
                            public Bitmap process(Bitmap bmp) {

                                // Width and height are stretched independently, so the aspect
                                // ratio is not kept: a 400 by 300 image in an 800 by 400 container
                                // becomes 800 by 400, with filtering off.
                                Bitmap bitmap = Bitmap.createScaledBitmap(bmp, containerOnMeasureWidth, containerOnMeasureHeight, false);
                                // createScaledBitmap can return the same bitmap when the sizes
                                // already match, and that one is the result, so only a distinct
                                // original is recycled.
                                if (bitmap != bmp)
                                    bmp.recycle();
                                return bitmap;
                            }
                        }).build();
                ImageLoader.getInstance().displayImage(imageUri, viewResource, options, animateFirstListener);
            }
        };
        containerResource.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Replaces the default listener, so the references are no longer cleared after loading. It
     * takes effect only if called before the layout pass starts the load.
     */
    public void setOnLoadListener(ImageLoadingListener listener) {
        animateFirstListener = listener;
    }
}
