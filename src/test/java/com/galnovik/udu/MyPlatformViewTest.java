/*
 * Creates the preview through the engine's registry as Dart would, with the camera on, and drives
 * camera events through the LWAPIManeger stub. It then checks the ImageView's frame, rotation and
 * scale, and the calls the view sends to Dart on its own channel. The stub keeps a single DataCb.
 * The tests therefore also cover which view receives frames after dispose, after a newer view
 * appears and across a dropped link.
 */
package com.galnovik.udu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.galnovik.lib.LWAPIManeger;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;

/** The platform view that Dart creates through MyPlugin, and the calls on its channel. */
@RunWith(RobolectricTestRunner.class)
public class MyPlatformViewTest {
    private static final String CHANNEL = "flutter.io/udu/MyPlatformViewMethodChannel";
    /**
     * Photos and videos go in a folder that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private BinaryMessenger dart;
    private PlatformView platformView;
    private ImageView imageView;

    @Before
    public void createView() {
        LWAPIManeger.getInstance().switchOn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        platformView = controller.get().getFlutterEngine().getPlatformViewRegistry().createView(MyPlugin.VIEW_TYPE, 0);
        imageView = (ImageView) platformView.getView();
    }

    @After
    public void destroy() {
        controller.destroy();
        LWAPIManeger.getInstance().switchOff();
    }

    private Bitmap shownFrame() {
        // Idles first so that frames posted to the main thread are drawn; null means nothing is
        // shown yet.
        shadowOf(Looper.getMainLooper()).idle();
        BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    private List<MethodCall> sentToDart() {
        shadowOf(Looper.getMainLooper()).idle();
        return dart.sentTo(CHANNEL);
    }

    @Test
    public void framesShowRotatedUntilDisposeOrTheLinkDropsAndAgainWhenItReturns() {
        Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        // A roll of 455 must show as a rotation of 45 degrees.
        LWAPIManeger.getInstance().frame(frame, 455);
        assertSame(frame, shownFrame());
        assertEquals(45f, imageView.getRotation(), 0f);

        platformView.dispose();
        // Once disposed, the view must not take frames, so the earlier frame stays.
        LWAPIManeger.getInstance().frame(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 0);
        assertSame(frame, shownFrame());

        // Calling getView again must bring frames back to this view, as the next check shows.
        platformView.getView();
        Bitmap next = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        LWAPIManeger.getInstance().frame(next, 0);
        assertSame(next, shownFrame());
        LWAPIManeger.getInstance().switchOff();
        // The stub's frame() returns early while the link is down, so next stays shown.
        LWAPIManeger.getInstance().frame(frame, 0);
        assertSame(next, shownFrame());
        LWAPIManeger.getInstance().switchOn();
        // switchOn alone leaves the link down; reConect copies cameraOn into linkUp, and only then
        // do frames flow again.
        LWAPIManeger.getInstance().reConect();
        LWAPIManeger.getInstance().frame(frame, 0);
        assertSame(frame, shownFrame());
    }

    @Test
    public void disposingAnOlderViewLeavesTheFramesToTheNewerOne() {
        PlatformView newer = controller.get().getFlutterEngine().getPlatformViewRegistry().createView(MyPlugin.VIEW_TYPE, 1);
        ImageView newerView = (ImageView) newer.getView();
        platformView.dispose();
        Bitmap frame = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        LWAPIManeger.getInstance().frame(frame, 0);
        // Points shownFrame at the newer view, which must have taken over the frames.
        imageView = newerView;
        assertSame(frame, shownFrame());
    }

    @Test
    public void takePictureSavesTheFrameAndTellsDartTheOutcome() {
        LWAPIManeger.getInstance().frame(Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888), 0);
        File photo = new File(folder.getRoot(), "photo.jpg");
        // The stub compresses the last frame to JPEG at quality 90 and reports onPhoto with the
        // path; Dart receives the path on success.
        assertNull(dart.send(CHANNEL, "takePicture", photo.getPath()));
        assertTrue(photo.length() > 0);
        assertEquals("onPhoto", sentToDart().get(0).method);
        assertEquals(photo.getPath(), sentToDart().get(0).arguments);
        // The missing directory makes FileOutputStream throw, so the save fails and Dart is sent
        // onPhoto with null.
        dart.send(CHANNEL, "takePicture", new File(folder.getRoot(), "missing/photo.jpg").getPath());
        assertEquals("onPhoto", sentToDart().get(1).method);
        assertNull(sentToDart().get(1).arguments);
    }

    @Test
    public void startRecordStartsThenStopsARecordingAndTellsDartOfAFailedStart() {
        String path = new File(folder.getRoot(), "video.mp4").getPath();
        // Traced through takeRecord23: the first call starts with the link up (onRecordStart
        // true), and the second stops (onRecordStop). After switchOff, the third fails to start
        // (onRecordStart false). Exactly three messages means switchOff's disConectWifi sends
        // nothing here.
        dart.send(CHANNEL, "startRecord", path);
        dart.send(CHANNEL, "startRecord", path);
        LWAPIManeger.getInstance().switchOff();
        dart.send(CHANNEL, "startRecord", path);
        List<MethodCall> calls = sentToDart();
        assertEquals(3, calls.size());
        assertEquals("onRecordStart", calls.get(0).method);
        assertEquals(true, calls.get(0).arguments);
        assertEquals("onRecordStop", calls.get(1).method);
        assertEquals("onRecordStart", calls.get(2).method);
        assertEquals(false, calls.get(2).arguments);
    }

    @Test
    public void setScaleScalesByIndexAndIgnoresOtherIndexes() {
        // Index 1 must scale both axes by 2, and index 5 leaves the scale as it was.
        dart.send(CHANNEL, "setScale", 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, imageView.getScaleX(), 0f);
        assertEquals(2f, imageView.getScaleY(), 0f);
        dart.send(CHANNEL, "setScale", 5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, imageView.getScaleX(), 0f);
    }

    @Test
    public void startPreviewSucceeds() {
        assertNull(dart.send(CHANNEL, "startPreview", null));
    }
}
