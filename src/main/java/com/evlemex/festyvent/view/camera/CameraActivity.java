/*
 * Shows a live camera preview with swipeable overlay frames, takes a still picture, displays it,
 * saves it and offers sharing. onCreate picks the camera fragment, loads frames from sticky bus
 * objects and wires the buttons. A PhotoTaken bus event carries a bitmap that is shown, switches
 * the buttons to retake and share, restarts the preview and starts saveImage. Saving and most
 * share targets use a rendering of imageWrapper, so the output is whatever that view shows. The
 * activity receives bus events only between onStart and onStop.
 */
package com.evlemex.festyvent.view.camera;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.model.event.FrameV2;
import com.evlemex.festyvent.model.event.SingleEvent;
import com.evlemex.festyvent.model.platinum.Platinum;
import com.evlemex.festyvent.model.programme.Programme;
import com.evlemex.festyvent.tools.MMShareActivity;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.tools.bus.CurrentFrame;
import com.evlemex.festyvent.tools.bus.PhotoTaken;
import com.evlemex.festyvent.view.camera2.ImageFrameFragment;
import com.evlemex.festyvent.view.individualViews.SharePopUp;
import com.commonsware.cwac.camera.PictureTransaction;
import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.viewpagerindicator.CirclePageIndicator;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CameraActivity extends MMShareActivity {

	private ImageView btnCapture;
	private ImageView btnShare;
	private ImageView photoTaken;
	private ImageView btnRetake;
	private ImageView btnBack;
	private ImageView rotate_camera;
	private Context context;
	private View imageWrapper;
	private CirclePageIndicator mIndicator;

	private ViewPager mainFrame_viewpager;
	/**
	 * Each fragment is created once and reused on later switches; camera always points at the one
	 * in use.
	 */
	private MyCameraFragment std = null;
	private MyCameraFragment ffc = null;

	MyCameraFragment camera;

	private ImageFrameFragment mainFrameFragment;

	private static final int MY_PERMISSIONS_REQUEST_STORAGE = 1;
	private static final int MY_PERMISSIONS_REQUEST_CAMERA = 2;
	private static final int MY_PICK_PHOTO_REQUEST_FOR_TWITTER = 4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		context = this;

		// Request the CAMERA runtime permission if it is not granted yet
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				!= PackageManager.PERMISSION_GRANTED
				&& android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// The layout is still built while the dialog is shown; onRequestPermissionsResult
			// handles the answer.
			requestPermissions(new String[]{Manifest.permission.CAMERA},
					MY_PERMISSIONS_REQUEST_CAMERA);
		}

		setContentView(R.layout.activity_camera);

		// On first instantiation, get these values. On rotation we don't want to
		// change which camera we are looking at (thus why this method is
		// different from the onConfigurationChanged method)
		boolean startCameraFacing = true; // Front facing by default
		// Example: a saved useBackCamera of true gives startCameraFacing false, restoring the back
		// camera; a missing key reads as false and keeps the front camera.
		if (savedInstanceState != null) {
			startCameraFacing = !savedInstanceState.getBoolean("useBackCamera",
					false);
		}

		// Sets camera, which the rotate and capture listeners and the PhotoTaken handler use
		// without a null check.
		switchCamera(startCameraFacing);

		imageWrapper = (View) findViewById(R.id.imageWrapper);
		btnCapture = (ImageView) findViewById(R.id.button_capture);
		btnRetake = (ImageView) findViewById(R.id.button_retake);
		btnRetake.setVisibility(View.INVISIBLE);
		btnBack = (ImageView) findViewById(R.id.back_button);
		// Only the back button is null-checked, so the layout must provide every other view looked
		// up here.
		if (btnBack != null) {
			btnBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					CameraActivity.super.onBackPressed();
				}
			});
		}
		btnShare = (ImageView) findViewById(R.id.button_share);
		btnShare.setVisibility(View.INVISIBLE);
		mainFrame_viewpager = (ViewPager) findViewById(R.id.event_gallery);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		photoTaken = (ImageView) findViewById(R.id.photo_taken);

		rotate_camera = (ImageView) findViewById(R.id.button_rotate);
		rotate_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchCamera(!camera.isFront());
			}

		});
		
		// Brings the Frames on global scope and places them on the ViewPager;
		// the event's frames win over the programme's, which win over the platinum's
		ArrayList<FrameV2> bubbleColAl = null;
        // A later source with a theme replaces the list even when its frames are null or empty, so
        // the overlay can vanish although an earlier source had frames.
        Platinum festyvent  = EventBus.getDefault().getStickyEvent(Platinum.class);
		if (festyvent != null && festyvent.getTheme()!=null) {
			bubbleColAl =  festyvent.getTheme().getAppConfigurations().frames;
		}
		final Programme programme = EventBus.getDefault().getStickyEvent(Programme.class);
		if (programme !=null && programme.getTheme()!=null) {
			bubbleColAl = programme.getTheme().getAppConfigurations().frames;
		}
		final SingleEvent selectedEvent = EventBus.getDefault().getStickyEvent(SingleEvent.class);
		if (selectedEvent !=null && selectedEvent.getTheme()!=null) {
			bubbleColAl = selectedEvent.getTheme().getAppConfigurations().frames;
		}
		if(bubbleColAl!=null&&bubbleColAl.size()>0) {
            // Posted sticky before the adapter is made, so a subscriber that registers afterwards
            // still gets the list.
            EventBus.getDefault().postSticky(new CurrentFrame(bubbleColAl));
			mainFrameFragment = new ImageFrameFragment(getFragmentManager(), context, 1f);
			mainFrame_viewpager.setAdapter(mainFrameFragment);
			mIndicator.setViewPager(mainFrame_viewpager);
		}
		else {
			// With no frames, no adapter is set and the pager and its indicator are hidden.
			mainFrame_viewpager.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
		}


		btnCapture.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				btnCapture.setVisibility(View.INVISIBLE); // Hide the button so we can't click it twice
				try {
					String flashMessage = "Setting flash to: " + camera.getFlashModeParam();
					// Asks only for a bitmap, not a byte array, in single-shot mode with the
					// fragment's current flash setting.
					camera.takePicture(new PictureTransaction(camera.getCameraHost())
							.needBitmap(true)
							.needByteArray(false)
							.useSingleShotMode(true)
							.flashMode(camera.getFlashModeParam()));

					Bundle bundle = new Bundle();
					bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Taking a Photo with the camera");
					bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "CAMERA");
					FirebaseAnalytics.getInstance(context).logEvent("TAKE_PHOTO", bundle);
                    FlurryAgent.logEvent("Taking a Photo with the camera");
				} catch (IllegalStateException e) {
					// The button comes back so the user can retry; the analytics calls after
					// takePicture are skipped on this path.
					Log.e("Camera", "Illegal state detected: " + e.getMessage());
					btnCapture.setVisibility(View.VISIBLE);
				}
			}

		});

		btnShare.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

                final SharePopUp sharePopUpMenu = new SharePopUp(CameraActivity.this, btnShare, true, false, false, false);

				sharePopUpMenu
						.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                            public boolean onMenuItemClick(MenuItem item) {

                                switch (item.getItemId()) {

                                    case R.id.menu_share_email:
                                        // Log event with Google Analytics
                                        Bundle params = new Bundle();
                                        params.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Email");
                                        params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                                        FirebaseAnalytics.getInstance(context).logEvent("POST_PHOTO", params);
                                        FlurryAgent.logEvent("Posting a photo taken with the camera to Email");
                                        // Share to Email
                                        emailShare(context.getResources().getString(R.string.my_photobooth), imageWrapper);
                                        break;

                                    case R.id.menu_share_facebook:
                                        // Facebook gets a rendered bitmap of imageWrapper, while
                                        // the other targets here get the view itself.
                                        Bitmap bitmap = Utils.getBitmapFromView(imageWrapper);
                                        facebookShareDialog(bitmap);

                                        FlurryAgent.logEvent("Posting a photo taken with the camera to Facebook");
                                        break;

                                    case R.id.menu_share_instagram:
                                        // Log event with Google Analytics
                                        Bundle params2 = new Bundle();
                                        params2.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Instagram");
                                        params2.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                                        FirebaseAnalytics.getInstance(context).logEvent("POST_PHOTO", params2);
                                        FlurryAgent.logEvent("Posting a photo taken with the camera to Instagram");

                                        instagramShare(imageWrapper);
                                        break;

                                    case R.id.menu_share_messenger:
                                        // Log event with Google Analytics
                                        Bundle paramsF = new Bundle();
                                        paramsF.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Messenger");
                                        paramsF.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                                        FirebaseAnalytics.getInstance(context).logEvent("POST_PHOTO", paramsF);
                                        FlurryAgent.logEvent("Posting a photo taken with the camera to Messenger");


                                        messengerShare(imageWrapper);
                                        break;

                                    case R.id.menu_share_twitter:
                                        // Log event with Google Analytics
                                        Bundle paramsT = new Bundle();
                                        paramsT.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Twitter");
                                        paramsT.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                                        FirebaseAnalytics.getInstance(context).logEvent("POST_PHOTO", paramsT);
                                        FlurryAgent.logEvent("Posting a photo taken with the camera to Twitter");

                                        // Twitter does not use the captured view: the user picks
                                        // an image in the system picker, and the result returns
                                        // under MY_PICK_PHOTO_REQUEST_FOR_TWITTER.
                                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                        intent.setType("image/*");
                                        CameraActivity.this.startActivityForResult(intent, MY_PICK_PHOTO_REQUEST_FOR_TWITTER);
                                        break;
                                }
								// Returns true for every item, including ids no case handles, so
								// every click counts as consumed.
								return true;
							}// end onMenuItemClick
						});

				sharePopUpMenu.show();

			}

		});

		btnRetake.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retake only resets the UI; the preview was already restarted when the photo
				// arrived, so capture works at once.
				btnRetake.setVisibility(View.INVISIBLE);
				btnShare.setVisibility(View.INVISIBLE);
				btnCapture.setVisibility(View.VISIBLE);
				photoTaken.setImageBitmap(null);
			}

		});

	}

	void saveImage() {
		// Below Android 11 the storage permission is needed before saving
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.R
			&& ContextCompat
				.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// On API 23 and up the user is asked and saving continues in
			// onRequestPermissionsResult; below 23 the permission is granted at install, so the
			// task runs directly.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						MY_PERMISSIONS_REQUEST_STORAGE);
			} else {
				new SavePhotoTask().execute();
			}
		} else {
			// From API 30 this permission is never requested, so saving goes ahead whatever its
			// state.
			new SavePhotoTask().execute();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A storage denial only shows a toast and leaves the photo on screen unsaved; a camera
		// denial leaves the activity.
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_STORAGE:
				// If request is granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted, save the photo
					new SavePhotoTask().execute();
				} else {
					Toast.makeText(context, R.string.storage_permission_denied_photo,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case MY_PERMISSIONS_REQUEST_CAMERA:
				// If the request is granted
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Reruns the full setup with no saved state, so the front camera is chosen and
					// all views and listeners are bound again.
					onCreate(null);
				} else {
					onBackPressed();
				}
		}
	}

	@Override
	public void onStart() {
		// This subscriber is not sticky, so a PhotoTaken posted while the activity is stopped is
		// never delivered to it.
		super.onStart();

        // Event bus
        EventBus.getDefault().register(this);

        // Flurry
        FlurryAgent.onStartSession(this);
    }

	@Override
	public void onStop() {
        // Event bus
        EventBus.getDefault().unregister(this);

        // Flurry
        FlurryAgent.onEndSession(this);

        super.onStop();
    }

    /**
     * Runs on the main thread because it updates views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhotoTaken photoTakenBitmap) {
        photoTaken.setImageBitmap(photoTakenBitmap.photo);
        photoTaken.setScaleType(ScaleType.CENTER_CROP);
        btnRetake.setVisibility(View.VISIBLE);
        btnShare.setVisibility(View.VISIBLE);

        // The preview restarts so capture is ready again, then saveImage renders imageWrapper with
        // the new bitmap already set on photoTaken.
        camera.restartPreview();
        saveImage();
    }

    private void switchCamera(boolean useFFC) {
		// We need to delete all views to ensure we don't have a RuntimeException
		if (camera != null) {
			FrameLayout frame = (FrameLayout) findViewById(R.id.camera_preview);
			if (frame != null) {
				frame.removeAllViews();
			}
		}

		// Example: the first call with true creates ffc, switching to the back camera creates std,
		// and switching back to the front reuses the same ffc.
		if (!useFFC) {
			// BACK CAMERA
			if (std == null) {
				std = MyCameraFragment.newInstance(false);
			}
			camera = std;
		} else {
			// FRONT CAMERA
			if (ffc == null) {
				ffc = MyCameraFragment.newInstance(true);
			}
			camera = ffc;
		}
		// commit is asynchronous, so the new fragment may not be attached yet when this method
		// returns.
		getFragmentManager().beginTransaction()
                .replace(R.id.camera_preview, camera).commit();
	}

	/** Saves the framed picture through the camera host **/
	private class SavePhotoTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Rendered in onPreExecute on the UI thread, because drawing a view must not happen in the
		 * background.
		 */
		private Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			try {
				bitmap = Utils.getBitmapFromView(imageWrapper);
			} catch (Exception e) {
				// A failed render leaves bitmap null; compress then throws in doInBackground,
				// which returns false, and the failure toast is shown.
				bitmap = null;
			}
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG quality is 80 on a scale of 0 to 100; the bytes go to the camera host,
				// which does the actual saving.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				byte[] bitmapdata = bos.toByteArray();

				camera.getCameraHost().saveImage(null, bitmapdata);

			} catch (Exception e) {
				return new Boolean(false);
			}
			return new Boolean(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// result is never null, since doInBackground returns a Boolean on every path.
			if (result) {
				Toast.makeText(context, R.string.image_saved_photo_library, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context, R.string.failed_to_save_image, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the state of the camera (back or front facing)
		if (camera != null) {
			// When camera is null nothing is stored, and onCreate then falls back to the front
			// camera.
			outState.putBoolean("useBackCamera", !camera.isFront());
		}
	}
}
