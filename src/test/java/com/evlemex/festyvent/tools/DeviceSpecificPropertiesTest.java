/*
 * Checks that the screen density stored in DeviceSpecificProperties picks the bitmap config
 * ImageScaleToFit decodes with. Before each test, the global ImageLoader is replaced by one whose
 * decoder records the requested config in a queue and then fails, so no bitmap is ever built.
 * decodeConfigAt sets a density, starts a scale and takes the next recorded config from that
 * queue.
 */
package com.evlemex.festyvent.tools;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, sdk = 35)
public class DeviceSpecificPropertiesTest {

    /**
     * The loader's decoding side fills this queue and the test thread drains it, so it has to be a
     * thread-safe blocking queue. Each decodeConfigAt call takes one entry, in order.
     */
    private final BlockingQueue<Bitmap.Config> decodedAs = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The decoder only notes the bitmap config that ImageScaleToFit asked for; a loader that an
        // earlier start of the app set up in this JVM is replaced.
        ImageLoader.getInstance().destroy();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(context).imageDecoder(info -> {
            decodedAs.add(info.getDecodingOptions().inPreferredConfig);
            throw new IOException("not decoded");
        }).build());
    }

    @After
    public void tearDown() {
        // Destroying the singleton keeps the recording decoder from outliving this class's tests.
        ImageLoader.getInstance().destroy();
    }

    /** The density the root activity stores decides how ImageScaleToFit decodes images. */
    @Test
    public void denseScreensDecodeScaledImagesWithHalfTheMemory() throws Exception {
        assertEquals(Bitmap.Config.RGB_565, decodeConfigAt(320));
        assertEquals(Bitmap.Config.ARGB_8888, decodeConfigAt(240));
    }

    private Bitmap.Config decodeConfigAt(float densityDpi) throws InterruptedException {
        DeviceSpecificProperties.getInstance().setDensityDpi(densityDpi);
        FrameLayout container = new FrameLayout(context);
        // The density is part of the URI, so each call asks for a different image.
        new ImageScaleToFit(container, new ImageView(context), "file:///none/" + densityDpi + ".png", 0, 0, 0).scale();
        container.getViewTreeObserver().dispatchOnGlobalLayout();
        // Waits up to ten seconds because the decoder may run on another thread. A timeout returns
        // null, which makes the caller's assertEquals fail.
        return decodedAs.poll(10, TimeUnit.SECONDS);
    }
}
