/*
 * Compound view that inflates simple_image_view into itself and shows one image. Each constructor
 * calls init to find the container and image views. setModel or setUris then loads a picture
 * through CustomImageWrapper with the shared options. Those options show a loading drawable while
 * fetching and a broken drawable for an empty URI or a failed load, and they apply EXIF
 * orientation.
 */
package com.evlemex.festyvent.view.individualViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.Images;
import com.evlemex.festyvent.tools.AnimateFirstDisplayListener;
import com.evlemex.festyvent.tools.net.CustomImageWrapper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class SmallGalleryImage extends RelativeLayout {
	
	private Images imageModel;
	private ImageView image;
	private RelativeLayout imageContainer;
	private String uri;
	
	private int containerHeight;
	private int containerWidth;
	
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
    .showImageOnLoading(R.drawable.loading)
    .showImageForEmptyUri(R.drawable.broken)
    .showImageOnFail(R.drawable.broken)
    .considerExifParams(true)
    .build();
    
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	public SmallGalleryImage(Context context) {
		super(context);
		init();
	}

	public SmallGalleryImage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public SmallGalleryImage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public SmallGalleryImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the inflated layout as this view's child, so the
		// findViewById calls below can reach it.
		li.inflate(R.layout.simple_image_view, this);
		imageContainer = (RelativeLayout) findViewById(R.id.simple_image_view_container);
		image = (ImageView) findViewById(R.id.simple_image_view);
	}
	
	public void setModel(Images model) {
		imageModel = model;
		// The model must be non-null, and its URI is not stored in uri.
		CustomImageWrapper.displayImage(imageModel.getUri(), image, options);
	}

	public void setUris(String uris) {
		uri = uris;
		CustomImageWrapper.displayImage(uri, image, options);
	}
	
	/**
	 * Returns only the value given to setUris, or null if only setModel was used.
	 */
	public String getUri() {
		return uri;
	}
}
