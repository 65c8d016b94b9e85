/*
 * Runs a CameraX photo booth screen: it shows a live preview, captures a still, blends it with a
 * snapshot of the host activity's overlay pager page, saves the result as a JPEG to the device
 * gallery and lets the user share it. onViewCreated finds the views and, once the preview view is
 * laid out, registers the button listeners and binds the camera. A capture is decoded and rotated
 * on a single background executor. Then, on the main thread, a SavePhotoTask starts and setImage
 * swaps the preview for the still. The task blends the frame, writes through MediaStore on Android
 * Q and later or to a DCIM file before that, stores the resulting Uri in imageUri, and only then
 * reveals the share button, while Retake rebinds the camera and returns to the preview.
 */
package com.evlemex.festyvent.view.camera2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraInfoUnavailableException;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.FileProvider;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import com.evlemex.festyvent.R;
import com.evlemex.festyvent.tools.Utils;
import com.evlemex.festyvent.view.individualViews.SharePopUp;
import com.flurry.android.FlurryAgent;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewCameraFragment extends Fragment{
    private final String TAG ="CameraX";
    /**
     * SimpleDateFormat pattern for saved file names; the milliseconds part keeps two saves within
     * one second from sharing a name.
     */
    private final String FILENAME = "yyyy-MM-dd-HH-mm-ss-SSS";
    private final String PHOTO_TYPE = "image/jpeg";
    /**
     * Long side over short side for the two CameraX target ratios, compared in aspectRatio.
     */
    private final double RATIO_4_3_VALUE = 4.0 / 3.0;
    private final double RATIO_16_9_VALUE = 16.0 / 9.0;
    /**
     * Lens to bind. setUpCamera resets it to front when a front camera exists, the rotate button
     * toggles it, and rotateImage reads it to pick the turn angle.
     */
    private int lensFacing = CameraSelector.LENS_FACING_FRONT;
    /**
     * Single-thread executor on which capture callbacks run, so decoding and rotation stay off the
     * main thread.
     */
    private ExecutorService cameraExecutor;

    private PreviewView viewFinder;
    private ImageView retakeButton;
    private ImageView captureButton;
    private ImageView rotateButton;
    private ImageView backButton;
    private ImageView shareButton;

    private Preview preview;

    private View view;
    private ImageView imageView;
    /**
     * Decoded, rotated capture. It is set on the executor, handed to SavePhotoTask, then cleared
     * by setImage.
     */
    private Bitmap imageBitmap;
    /**
     * Snapshot of the current overlay page; when set, it fixes the size the photo is scaled to and
     * is blended over it.
     */
    private Bitmap frameBitmap;
    /**
     * Image written to storage: the blended result, or the photo itself when there is no frame.
     */
    private Bitmap finalBitmap;
    /**
     * MediaStore or FileProvider Uri of the last saved photo, used by both share intents.
     */
    private Uri imageUri;

    private WindowInfoTracker windowInfoTracker;
    private Camera camera;
    private ImageCapture imageCapture;
    private ImageAnalysis imageAnalyzer;
    private ProcessCameraProvider cameraProvider;
    private ViewPager overlays;
    /**
     * Latest save task; onPostExecute compares itself with this so that an older task finishing
     * late does not show the share button.
     */
    private SavePhotoTask task;

    public NewCameraFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_new_camera, container, false);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewFinder = view.findViewById(R.id.viewFinder);
        captureButton = view.findViewById(R.id.button_capture);
        retakeButton = view.findViewById(R.id.button_retake);
        rotateButton = view.findViewById(R.id.button_rotate);
        backButton = view.findViewById(R.id.back_button);
        shareButton = view.findViewById(R.id.button_share);
        imageView = view.findViewById(R.id.photo_taken);

        // The overlay pager belongs to the host activity's layout; a transparent background lets
        // the camera preview beneath it show through.
        overlays = getActivity().findViewById(R.id.event_gallery);
        overlays.setBackgroundColor(Color.TRANSPARENT);

        cameraExecutor = Executors.newSingleThreadExecutor();
        windowInfoTracker = WindowInfoTracker.getOrCreate(view.getContext());

        // Posting defers setup until viewFinder is attached and laid out, so bindCameraUseCases
        // can read its display rotation. Checked setup exceptions are rethrown unchecked on the
        // main thread.
        viewFinder.post(() -> {
            updateCameraUi();
            try {
                setUpCamera();
            } catch (ExecutionException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (CameraInfoUnavailableException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private void setUpCamera() throws ExecutionException, InterruptedException, CameraInfoUnavailableException {
        ListenableFuture<ProcessCameraProvider> cameraProviderFuture =
                ProcessCameraProvider.getInstance(requireContext());

        // get() blocks the calling thread, here the main thread, until the provider is ready.
        cameraProvider = cameraProviderFuture.get();

        // The front camera is preferred, so each call, retake included, undoes any lens chosen
        // with the rotate button.
        lensFacing = hasFrontCamera() ?
                CameraSelector.LENS_FACING_FRONT :
                CameraSelector.LENS_FACING_BACK;

        updateCameraSwitchButton();
        bindCameraUseCases();
    }

    private void rotateImage(){
        Matrix matrix = new Matrix();
        // The turn is applied only in portrait: 270 degrees for the front lens, 90 for the back.
        // In landscape the matrix stays identity and createBitmap only copies.
        int rotation = requireContext().getResources().getConfiguration().orientation;
        int rotationDegrees = lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90;
        if(rotation == Configuration.ORIENTATION_PORTRAIT) {
            matrix.postRotate(rotationDegrees);
        }
        imageBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, false);
        // Scaling to the frame's size is needed because addFrameToImage reads both bitmaps with
        // the frame's width and height; a smaller photo would make getPixels throw and the save
        // report failure. E.g. a 1080x1440 photo with a 720x1280 frame becomes 720x1280, stretched
        // if the ratios differ.
        if(this.frameBitmap != null)
            imageBitmap = Bitmap.createScaledBitmap(imageBitmap, frameBitmap.getWidth(), frameBitmap.getHeight(), true);
    }

    private void updateCameraUi() {
        captureButton.setOnClickListener((v) -> {
            // Disabled to block a second capture while one is in flight. The retake button, or a
            // failed capture, makes it clickable again.
            v.setClickable(false);

            ContentValues contentValues = new ContentValues();

            if(imageCapture == null) {
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, new SimpleDateFormat(FILENAME, Locale.US)
                        .format(System.currentTimeMillis()));
                contentValues.put(MediaStore.Images.Media.MIME_TYPE, PHOTO_TYPE);

                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                    contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures");
                }
            }

            // The frame is a snapshot of the overlay pager's current page, taken before the
            // shutter fires. Each page's view is tagged with its position.
            if(overlays.getVisibility() == View.VISIBLE) {
                int currentPagerPosition = overlays.getCurrentItem();
                View childView = overlays.findViewWithTag(currentPagerPosition);
                frameBitmap = Utils.getBitmapFromView(childView);
            }

            // Capturing into memory rather than to a file lets the photo be rotated and blended
            // before it is saved.
            imageCapture.takePicture(
                    cameraExecutor,
                    new ImageCapture.OnImageCapturedCallback() {
                        @Override
                        public void onCaptureSuccess(@NonNull ImageProxy image) {
                            // This callback runs on cameraExecutor, not the main thread. Decoding
                            // and rotating happen here. Starting the save and UI changes are posted
                            // to the main looper.
                            imageBitmap = toBitmap(image);
                            // Closing right after decoding releases the image back to CameraX; the
                            // decoded bitmap no longer needs it.
                            image.close();
                            rotateImage();
                            Looper mainLooper = Looper.getMainLooper();
                            new Handler(mainLooper).post(new Runnable() {
                                @Override
                                public void run() {
                                    // The task must be built before setImage, since its photo
                                    // field copies imageBitmap and setImage then sets that field
                                    // to null.
                                    task = new SavePhotoTask();
                                    task.execute();
                                    setImage();
                                }
                            });
                        }

                        @Override
                        public void onError(@NonNull ImageCaptureException exc) {
                            // On failure the still view is not shown. The toast and re-enabling of
                            // the capture button go to the main thread because this callback runs
                            // on the executor.
                            Log.e(TAG, "Photo capture failed: " + exc.getMessage());
                            new Handler(Looper.getMainLooper()).post(() -> {
                                Toast.makeText(requireContext(), R.string.failed_to_save_image, Toast.LENGTH_SHORT).show();
                                captureButton.setClickable(true);
                            });
                        }
                    });
        });

        retakeButton.setOnClickListener((v) -> {
            // Restores the preview controls that setImage hid; the share button stays hidden until
            // a new save completes.
            captureButton.setVisibility(View.VISIBLE);
            captureButton.setClickable(true);
            retakeButton.setVisibility(View.INVISIBLE);
            rotateButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            viewFinder.setVisibility(View.VISIBLE);

            // Listeners are re-registered and the camera is rebound after layout, as on first
            // creation. setUpCamera also puts the lens back to front when one exists.
            viewFinder.post(() -> {
                updateCameraUi();
                try {
                    setUpCamera();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                } catch (CameraInfoUnavailableException e) {
                    throw new RuntimeException(e);
                }
            });
            imageView.setVisibility(View.INVISIBLE);
        });

        rotateButton.setOnClickListener((v) -> {
                    // Toggles between the two lenses and rebinds at once; updateCameraSwitchButton
                    // shows this button only when both lenses exist.
                    lensFacing = lensFacing == CameraSelector.LENS_FACING_BACK ?
                            CameraSelector.LENS_FACING_FRONT : CameraSelector.LENS_FACING_BACK;
                    bindCameraUseCases();
                }
        );
        backButton.setOnClickListener((v) -> {
            // Releases the camera before finishing the host activity.
            cameraProvider.unbindAll();
            getActivity().finish();
        });
        shareButton.setOnClickListener((v) -> {
            // Two item ids are handled. Any other item falls through the switch but is still
            // reported as consumed by returning true.
            PopupMenu popupMenu = new SharePopUp(requireActivity(), shareButton,true, false, false, false);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        // Each branch logs a POST_PHOTO event to Firebase Analytics and a matching
                        // Flurry event before launching the share.
                        case R.id.menu_share_email:
                            Bundle bundleEmail = new Bundle();
                            bundleEmail.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Email");
                            bundleEmail.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                            FirebaseAnalytics.getInstance(requireContext()).logEvent(
                                    "POST_PHOTO", bundleEmail);
                            FlurryAgent.logEvent("Posting a photo taken with the camera to Email");

                            emailShare();
                            break;
                        case R.id.menu_share_instagram:
                            Bundle bundleInstagram = new Bundle();
                            bundleInstagram.putString(FirebaseAnalytics.Param.ITEM_ID, "Posting a photo to Instagram");
                            bundleInstagram.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SHARE");
                            FirebaseAnalytics.getInstance(requireContext()).logEvent(
                                    "POST_PHOTO", bundleInstagram);
                            FlurryAgent.logEvent("Posting a photo taken with the camera to Instagram");

                            instagramShare();
                            break;
                    }

                    return true;
                }
            });
            popupMenu.show();
        });

    }

    private void emailShare(){
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.setType(PHOTO_TYPE);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, requireContext().getResources().getString(R.string.my_photobooth));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
        // imageUri is set by SavePhotoTask, and the share button that leads here only appears
        // after a save succeeds. The read grant lets the chosen app open the content Uri.
        emailIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        getActivity().startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }

    private void instagramShare(){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Restricting the intent to one package sends it straight to that app with no chooser.
        intent.setPackage("com.instagram.android");
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    Bitmap toBitmap(ImageProxy image) {
        // Only plane 0 is read: for an in-memory capture it holds the compressed JPEG bytes, which
        // BitmapFactory decodes to a full bitmap.
        byte[] bytes = toByteArray(image.getPlanes()[0].getBuffer());

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private byte[] toByteArray(ByteBuffer buffer) {
        // Rewinding resets the position to 0 so the whole buffer is copied even if it was read
        // before; remaining() then equals the limit.
        buffer.rewind();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    private void setImage(){
        // Unbinding stops the preview and capture use cases while the still is shown; retake binds
        // them again.
        cameraProvider.unbindAll();

        imageView.setImageBitmap(imageBitmap);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setVisibility(View.VISIBLE);

        viewFinder.setVisibility(View.INVISIBLE);

        captureButton.setVisibility(View.INVISIBLE);
        retakeButton.setVisibility(View.VISIBLE);
        rotateButton.setVisibility(View.INVISIBLE);

        // Kept hidden here; SavePhotoTask reveals it once the save succeeds.
        shareButton.setVisibility(View.INVISIBLE);

        // The ImageView and the save task already hold the bitmap. Clearing the field means the
        // next capture starts from null.
        imageBitmap = null;
    }

    private void bindCameraUseCases() {
        // The window bounds choose the target ratio for all three use cases. E.g. 1080 x 2400
        // gives 2.22, nearer to 16:9 than to 4:3, so RATIO_16_9.
        WindowMetrics metrics =
                WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(requireActivity());
        Rect defaultMetrics = metrics.getBounds();
        String msg = "Screen metrics: " + defaultMetrics.width() + " x " + defaultMetrics.height();
        int screenAspectRatio = aspectRatio(defaultMetrics.width(), defaultMetrics.height());
        // Display rotation is read from viewFinder, which is why binding waits for it to be laid
        // out.
        int rotation = viewFinder.getDisplay().getRotation();

        if (cameraProvider == null) {
            throw new IllegalStateException("Camera initialization failed");
        }

        preview = new Preview.Builder()
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build();

        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(screenAspectRatio)
                .setTargetRotation(rotation)
                .build();

        imageAnalyzer = new ImageAnalysis.Builder()
                .setTargetRotation(rotation)
                .setTargetAspectRatio(screenAspectRatio)
                .build();

        // Earlier use cases are unbound first, so switching lenses or retaking replaces the old
        // binding rather than adding to it.
        cameraProvider.unbindAll();

        // Observers on the previous camera's state are cleared before a new camera object replaces
        // it.
        if (camera != null) {
            removeCameraStateObservers(camera.getCameraInfo());
        }

        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build();

        try {
            // Binding to the fragment's lifecycle lets CameraX open and close the camera with it.
            // The surface provider is attached only after a successful bind; on failure the error
            // is logged and camera keeps its previous value.
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture, imageAnalyzer);
            preview.setSurfaceProvider(viewFinder.getSurfaceProvider());
        } catch (Exception exc) {
            Log.e(TAG, "Use case binding failed", exc);
        }
    }

    private int aspectRatio(int width, int height) {
        // Compares the long-over-short ratio with 4:3 and 16:9 and picks the nearer, with a tie
        // going to 4:3. E.g. 1440 x 1080 gives 1.333, an exact 4:3.
        double previewRatio = (double) Math.max(width, height) / Math.min(width, height);
        if (Math.abs(previewRatio - RATIO_4_3_VALUE) <= Math.abs(previewRatio - RATIO_16_9_VALUE)) {
            return AspectRatio.RATIO_4_3;
        }
        return AspectRatio.RATIO_16_9;
    }

    private void removeCameraStateObservers(CameraInfo cameraInfo){
        cameraInfo.getCameraState().removeObservers(getViewLifecycleOwner());
    }

    private boolean hasBackCamera() throws CameraInfoUnavailableException {
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA);
    }

    private Boolean hasFrontCamera() throws CameraInfoUnavailableException {
        return cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA);
    }

    private void updateCameraSwitchButton() throws CameraInfoUnavailableException {
        // The rotate button is shown only when both a front and a back camera exist.
        rotateButton.setVisibility(hasBackCamera() && hasFrontCamera() ? View.VISIBLE : View.INVISIBLE);
    }

    private class SavePhotoTask extends AsyncTask<Void, Void, Boolean> {

        // Taken when the task is created, before setImage clears the shared field.
        private final Bitmap photo = imageBitmap;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception from blending or saving turns into a false result. That includes
                // the RuntimeExceptions the save methods wrap I/O errors in.
                if (frameBitmap != null)
                    addFrameToImage();
                else
                    finalBitmap = photo;

                // Android Q and later write through MediaStore; earlier versions write a file into
                // the public DCIM folder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    newSaveBitmap();
                else
                    oldSaveBitmap();

            } catch (Exception e) {
                return new Boolean(false);
            }

            return new Boolean(true);
        }

        private void addFrameToImage(){
            int width = frameBitmap.getWidth();
            int height = frameBitmap.getHeight();
            // Both arrays use the frame's size, so the photo must be at least that large;
            // rotateImage scales it to match.
            int[] pixels = new int[width * height];
            int[] framePixels = new int[width * height];
            photo.getPixels(pixels, 0, width, 0, 0, width, height);
            frameBitmap.getPixels(framePixels, 0, width, 0, 0, width, height);

            // Fully transparent frame pixels show the photo; translucent ones are blended over it
            for (int i = 0; i < pixels.length; i++) {
                // A pixel value of 0 is fully transparent black, so the photo pixel is used.
                // Opaque frame pixels are kept, and partly transparent ones are composited over
                // the photo. E.g. a frame pixel with alpha 128 mixes roughly half frame colour
                // with half photo colour.
                if (framePixels[i] == 0) {
                    framePixels[i] = pixels[i];
                } else {
                    if (Color.alpha(framePixels[i]) < 255) {
                        framePixels[i] = ColorUtils.compositeColors(framePixels[i], pixels[i]);
                    }
                }
            }

            // RGB_565 stores no alpha and 16 bits per pixel, half the memory of ARGB_8888, at some
            // loss of colour depth.
            finalBitmap = Bitmap.createBitmap(framePixels, width, height, Bitmap.Config.RGB_565);

        }

        private void oldSaveBitmap(){
            // Files go directly into the public DCIM directory, named from the timestamp pattern
            // with a .jpg suffix.
            String root = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString();
            String name = new SimpleDateFormat(FILENAME, Locale.US)
                    .format(System.currentTimeMillis());
            File imageFile = new File(root, name + ".jpg");
            try {
                imageFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(imageFile);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Compressed at quality 100 into memory, then written through the buffered stream.
                // flush plus getFD().sync() pushes the bytes to disk before the stream closes.
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                bos.write(bytes.toByteArray());
                bos.flush();
                fos.getFD().sync();
                bos.close();

                // The authority is the package name plus .provider. FileProvider throws
                // IllegalArgumentException unless such a provider is configured, and
                // doInBackground then reports failure even though the file is already written.
                imageUri = FileProvider.getUriForFile(
                        getActivity(),
                        getActivity().getPackageName() + ".provider",
                        imageFile);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        private void newSaveBitmap(){
            String name = new SimpleDateFormat(FILENAME, Locale.US)
                    .format(System.currentTimeMillis());
            ContentResolver resolver = requireContext().getContentResolver();
            ContentValues contentValues = new ContentValues();
            // The row is named from the same timestamp pattern.
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, PHOTO_TYPE);

            // This method is only called on Q and later, so the check holds here and the row lands
            // in DCIM.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.P) {
                contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
            }

            // insert creates the gallery row and returns its Uri. That Uri becomes the share
            // target, and openOutputStream on it receives the JPEG bytes.
            imageUri =
                    resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

            OutputStream out;
            try {
                out = resolver.openOutputStream(imageUri);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            try {
                out.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // The share button appears only if this is still the latest task and the still view is
            // showing, so a save finishing after retake leaves the preview unchanged.
            if(isSuccess.booleanValue()) {
                Toast.makeText(requireContext(), R.string.image_saved_photo_library, Toast.LENGTH_SHORT).show();
                if (task == this && retakeButton.getVisibility() == View.VISIBLE)
                    shareButton.setVisibility(View.VISIBLE);
            } else
                Toast.makeText(requireContext(), R.string.failed_to_save_image, Toast.LENGTH_SHORT).show();
        }
    }
}
