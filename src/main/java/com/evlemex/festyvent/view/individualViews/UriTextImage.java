/*
 * A square tile that shows either a loaded image or a flat color, with optional overlay text.
 * Setters update the child views and also store imgUri, text and color, and getPostcardSquareModel
 * reads that stored state back into a PostcardSquare. resetView clears all of it and cancels any
 * pending load so the tile can be reused.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.postcard.PostcardSquare;
import com.evlemex.festyvent.tools.Text;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.IOException;

public class UriTextImage extends FrameLayout {

    private ImageView image;
    private Text tv;
    private FrameLayout container;
    /**
     * Zero means no color has been chosen, and getImageColor then returns its fallback.
     */
    private int color;
    private String imgUri;
    private String text;


    public UriTextImage(Context context) {
        super(context);
        init();
    }

    public UriTextImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UriTextImage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public UriTextImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    ImageLoadingListener  listener =  new ImageLoadingListener() {


        @Override
        public void onLoadingStarted(String imageUri, View view) {


        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {


        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // content:// images may carry an EXIF orientation that needs to be applied
            if(imageUri.indexOf("content://")==0){
                // If the EXIF data can't be read, the IOException is dropped and this listener
                // changes nothing.
                try {
                    image.setImageBitmap (rotateImageIfRequired(loadedImage, Uri.parse(imageUri)));
                } catch (IOException e) {
                }

            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }  ;

    /**
     * RGB_565 stores two bytes per pixel and has no alpha channel, which is half the memory of
     * ARGB_8888.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.loading)
            .showImageForEmptyUri(R.drawable.broken)
            .showImageOnFail(R.drawable.broken)
            .considerExifParams(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * A missing orientation tag counts as normal. Any value other than the three plain rotations,
     * flips included, returns the bitmap unchanged.
     */
    private static Bitmap rotateImageIfRequired( Bitmap img, Uri selectedImage) throws IOException {

        ExifInterface ei = new ExifInterface(selectedImage.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(img, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(img, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(img, 270);
            default:
                return img;
        }
    }

    /**
     * The source is recycled, so callers must not use img afterwards. At 90 degrees a 400x300
     * bitmap becomes 300x400.
     */
    private static Bitmap rotateImage(Bitmap img, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
        img.recycle();
        return rotatedImg;
    }

    /**
     * Every constructor calls this, and every setter depends on these child fields being set.
     */
    private void init(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.text_image, this);
        tv = (Text)findViewById(R.id.text_image_tv);
        image = (ImageView)findViewById(R.id.text_image_iv);
        container = (FrameLayout)findViewById(R.id.text_image_parent);

    }

    /**
     * The text is stored only when shown, and it may be null as setText(boolean) passes. Hiding
     * the label stores null, so getText then returns null.
     */
    public void setText(String text, boolean withBackground){

        if(withBackground) {
            this.text=text;
            tv.setVisibility(View.VISIBLE);
            tv.setText(text);

        } else {
            this.text=null;
            tv.setVisibility(View.GONE);
        }
    }

    public void setText(boolean withBackground){
        setText(null,withBackground);
    }

    /**
     * The old drawable is cleared before loading so a reused tile doesn't show its previous image.
     * A null uri leaves the tile empty.
     */
    public void setImage(String uri) {
        image.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        imgUri=uri;
        image.setImageDrawable(null);

        if( uri != null ) {
           CustomImageWrapper.displayImage(uri, image,false,listener, options,null);
        }
    }

    /**
     * setImage(null) must run first because it resets the background to transparent and clears
     * imgUri.
     */
    public void setImage(int color) {
        setImage(null);
        this.color = color;
        image.setBackgroundColor(color);
        container.setBackgroundColor(color);
    }
    public int getImageColor(){

        // Default color should not be 0 :P
        return color == 0 ? Color.parseColor("#f71c54") : color;
    }
    /**
     * Cancelling first keeps a pending load from filling the tile after it has been cleared.
     */
    public void resetView(){

        ImageLoader.getInstance().cancelDisplayTask(image);

        setText(null,false);
        this.color = 0;
        container.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        image.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setImage((String)null);


    }

    public PostcardSquare getPostcardSquareModel(){
        int i = getImageColor();
        // The mask drops the alpha byte, so 0xFF336699 becomes "#336699".
        String hex =  String.format("#%06X", (0xFFFFFF & i));
        return new PostcardSquare(imgUri,getText(),hex);
    }

    public String getText() {
        return text;
    }

    // Keeps the view square: height follows width
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,widthMeasureSpec);

    }
}
