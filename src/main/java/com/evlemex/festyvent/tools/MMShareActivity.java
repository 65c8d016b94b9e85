package com.evlemex.festyvent.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.content.FileProvider;

import com.evlemex.festyvent.R;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class MMShareActivity extends Activity {
	/**
	 * Created in onCreate and shared by every Facebook share dialog; onActivityResult feeds it the
	 * results so the registered callbacks fire.
	 */
	protected CallbackManager callbackManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before facebookShareDialog registers its callback and before any result comes
		// back through onActivityResult.
		callbackManager = CallbackManager.Factory.create();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/***************************************************************************************************************
	 * FACEBOOK
	 **************************************************************************************************************/
	protected void facebookShareDialog(Bitmap photo) {
		// Wraps the bitmap in a single-photo share; the bitmap is passed directly, not written to
		// disk as the other targets do.
		SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(photo).build();

		SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder().addPhoto(sharePhoto).build();

		ShareDialog shareDialog;

		shareDialog = new ShareDialog(this);

		// Success and cancel are ignored and only an error reaches the user, through the alert
		// below; none of these callbacks runs unless onActivityResult forwards the dialog's result
		// to callbackManager.
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException e) {
				String s = "Share dialog error: " + e.toString();
				showErrorAlertDialog();
			}
		});
		shareDialog.show(sharePhotoContent);
	}

	/**
	 * Shows a fixed message about the Facebook app whatever the actual error was; its only caller
	 * is the share dialog's error callback, and Ok just dismisses it.
	 */
	private void showErrorAlertDialog() {
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this, R.style.AlertDialogBlackButtons);

		builder.setTitle("Share failed");

		builder.setMessage("Check you have the Facebook app installed");

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();

		alert.show();
	}

	private Uri tempStoreImage(View viewHolder) throws IOException {
		// This method and tempImageStore write to the same fixed path, so each new share
		// overwrites the image left by the previous one.
		String dirPath = Environment.getExternalStorageDirectory() + File.separator + "festyvent.jpg";

		File mFile = new File(dirPath);
		// createNewFile returns false when the file already exists; the stream opened next
		// truncates it either way.
		mFile.createNewFile();

		FileOutputStream fos = new FileOutputStream(mFile);
		try {
			// The finally block closes the stream even when rendering or writing throws, and the
			// IOException then propagates to the caller.
			byte[] bytestream = Utils.getBytestreamFromView(viewHolder);
			fos.write(bytestream);
		} finally {
			fos.close();
		}

		return Uri.parse("file://" + dirPath);
	}

	/**
	 * Same write as tempStoreImage, but returns the File itself so callers can wrap it with
	 * FileProvider.getUriForFile.
	 */
	private File tempImageStore(View viewHolder) throws IOException {
		String dirPath = Environment.getExternalStorageDirectory() + File.separator + "festyvent.jpg";

		File mFile = new File(dirPath);
		mFile.createNewFile();

		FileOutputStream fos = new FileOutputStream(mFile);
		try {
			byte[] bytestream = Utils.getBytestreamFromView(viewHolder);
			fos.write(bytestream);
		} finally {
			fos.close();
		}
		return mFile;
	}

	/***************************************************************************************************************
	 * TWITTER
	 **************************************************************************************************************/
	protected void twitterShare(View viewHolder) {
		try {
			// The tweet text comes from the my_photobooth string resource; if writing the image
			// fails, the IOException is printed and no composer opens.
			TweetComposer.Builder builder = new TweetComposer.Builder(this)
					.text(getString(R.string.my_photobooth))
					.image(tempStoreImage(viewHolder));

			builder.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void twitterShare(View viewHolder, String text, String url) {
		try {
			// new URL throws MalformedURLException for a bad url, and that is an IOException. It
			// is caught below, and because url() is evaluated before image(), the tweet is dropped
			// before the image file is written.
			TweetComposer.Builder builder = new TweetComposer.Builder(this)
					.text(text)
					.url(new URL(url))
					.image(tempStoreImage(viewHolder));
			builder.show();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	

	/**
	 * Text-only tweet: the link is placed in the text, with no url() call and no image.
	 */
	protected void twitterShare(String link) {
			TweetComposer.Builder builder = new TweetComposer.Builder(this).text(link);
			builder.show();
	}

	protected void twitterShare(String text, String url) {
		// The try exists only for MalformedURLException from new URL; with a bad url nothing is
		// shown.
		try {
			
			TweetComposer.Builder builder = new TweetComposer.Builder(this)
				.url(new URL(url))
				.text(text);
			builder.show();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void twitterShare(String link, Uri bitMapUrl) {
		File localFile = new File(bitMapUrl.getPath());
		TweetComposer.Builder builder = new TweetComposer.Builder(this)
				.image(Uri.fromFile(localFile))
				.text(link);

		builder.show();

	}

	/***************************************************************************************************************
	 * EMAIL
	 **************************************************************************************************************/
	protected void emailShare(String eventName, String annoutnceURL) {

		// ACTION_SENDTO with a mailto Uri limits the chooser to apps that handle mailto; the
		// subject is the event name, the body is the announce URL, and nothing is attached.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, eventName);
		intent.putExtra(Intent.EXTRA_TEXT, annoutnceURL);

		MMShareActivity.this.startActivity(Intent.createChooser(intent, "Send email..."));

	}

	protected void emailShare(String announceText, View viewHolder) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");

			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, announceText);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });

			// getUriForFile needs a FileProvider declared under the authority package name plus
			// ".provider", with paths that cover the external storage file.
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", tempImageStore(viewHolder));
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			// The read grant lets the chosen app open the content Uri; setFlags replaces any flags
			// already on the intent.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			MMShareActivity.this.startActivity(Intent.createChooser(intent, "Send email..."));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attaches the caller's Uri as given and writes no file here; the read grant covers it when it
	 * is a content Uri.
	 */
	protected void emailShare(String busName, Uri bitmapPath) {

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/*");

		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, busName);
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });

		intent.putExtra(android.content.Intent.EXTRA_STREAM, bitmapPath);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		MMShareActivity.this.startActivity(Intent.createChooser(intent, "Send email..."));
	}

	/***************************************************************************************************************
	 * INSTAGRAM
	 **************************************************************************************************************/
	protected void instagramShare(View viewHolder) {
		try {
			Intent instagramIntent = new Intent(Intent.ACTION_SEND);
			instagramIntent.setType("image/*");

			// Uses the same FileProvider authority and file as the View-based emailShare.
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", tempImageStore(viewHolder));
			instagramIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

			// Use this code to share to specific Package.
			instagramIntent.setPackage("com.instagram.android");

			instagramIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Started directly rather than through a chooser, so only the package set above can
			// receive the intent.
			MMShareActivity.this.startActivity(instagramIntent);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/***************************************************************************************************************
	 * MESSENGER
	 **************************************************************************************************************/
	protected void messengerShare(View viewHolder) {
		try {
			// The image is written and wrapped the same way as for email and Instagram, then
			// handed to Messenger with a wildcard image MIME type.
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", tempImageStore(viewHolder));
			String mimeType = "image/*";

			ShareToMessengerParams shareToMessengerParams = ShareToMessengerParams.newBuilder(contentUri, mimeType).build();
			// Passes this activity as the caller and 0 as the request code.
			MessengerUtils.shareToMessenger(this, 0, shareToMessengerParams);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/***************************************************************************************************************
	 * CALLBACK
	 **************************************************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result, whatever its request code, is handed to callbackManager after super runs;
		// this is how the callbacks registered in facebookShareDialog get called.
		super.onActivityResult(requestCode, resultCode, data);
		// Forward the result to the Facebook callback manager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
