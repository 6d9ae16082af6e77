/*
 * Uses Robolectric and Mockito to test MyService and MyJobIntentService. The @Before method makes
 * the stored MediaProjectionManager return a mocked projection, and its "screen-mirror" display
 * posts two image-available callbacks. frames builds the single padded plane that those callbacks
 * read. The tests cover a tap that saves a trimmed PNG to TempImage, capture failures, an overlay
 * the system refuses, dragging onto the bin, the destroy and stopself commands, and recording with
 * its three-second countdown. The recording tests also cover a recorder that fails to prepare and
 * a stop during the countdown. Capture runs on the service's own thread, so tests poll with await.
 */
package dorlarix.full.screen.dorlarix;

import static org.junit.Assert.*;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedConstruction;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * Compared channel by channel, with a tolerance of 6, once the saved PNG is decoded.
     */
    static final int FRAME = Color.rgb(200, 40, 90);
    /**
     * Each buffer row is this many pixels wider than the image, so the row stride is larger than
     * width times 4 and the capture has to step over the extra bytes.
     */
    static final int ROW_PADDING = 8;
    final Application app = RuntimeEnvironment.getApplication();
    final File tempImage = new File(Environment.getExternalStorageDirectory(), "TempImage");
    final MediaProjection projection = mock(MediaProjection.class);
    final VirtualDisplay display = mock(VirtualDisplay.class);
    final ImageReader reader = mock(ImageReader.class);
    final Image image = mock(Image.class);
    /**
     * Static mock of ImageReader. closeReaders must close it after each test, because Mockito
     * refuses a second static mock of the same class on one thread.
     */
    MockedStatic<ImageReader> readers;
    /**
     * Captured from setOnImageAvailableListener so the display mock can fire it through the
     * handler the service supplied.
     */
    ImageReader.OnImageAvailableListener listener;
    Handler listenerHandler;

    /**
     * The device: a granted projection whose mirror display delivers two frames of FRAME, each
     * row padded as a real image reader's may be. Robolectric's own ImageReader never returns
     * from acquireLatestImage, so the reader is a mock as well.
     */
    @Before
    public void grantProjection() {
        MediaProjectionManager manager = mock(MediaProjectionManager.class);
        when(manager.getMediaProjection(eq(Activity.RESULT_OK), any())).thenReturn(projection);
        readers = mockStatic(ImageReader.class);
        // Every reader the services create is this one mock.
        readers.when(() -> ImageReader.newInstance(anyInt(), anyInt(), anyInt(), anyInt())).thenReturn(reader);
        doAnswer(call -> {
            listener = call.getArgument(0);
            listenerHandler = call.getArgument(1);
            return null;
        }).when(reader).setOnImageAvailableListener(any(), any());
        // Frames are posted rather than delivered inside createVirtualDisplay, so they arrive only
        // after the service has its display back.
        when(projection.createVirtualDisplay(anyString(), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any()))
                .thenAnswer(call -> {
                    // Only the mirror display gets frames; the "screen-video" display used for
                    // recording gets none.
                    if (call.getArgument(0).equals("screen-mirror"))
                        for (int frame = 0; frame < 2; frame++)
                            listenerHandler.post(() -> listener.onImageAvailable(reader));
                    return display;
                });
        Singelton.putmanger(manager);
        Singelton.setScreenshotPermission(new Intent());
    }

    @After
    public void closeReaders() {
        readers.close();
    }

    /**
     * Fills a bitmap ROW_PADDING pixels wider than the image with black, then paints the image
     * area with FRAME. For example, width 1080 gives a row stride of (1080 + 8) * 4 = 4352 bytes.
     * Every acquireLatestImage returns this image until frames is called again.
     */
    void frames(int width, int height) {
        Bitmap padded = Bitmap.createBitmap(width + ROW_PADDING, height, Bitmap.Config.ARGB_8888);
        padded.eraseColor(Color.BLACK);
        Canvas screen = new Canvas(padded);
        // The clip keeps FRAME off the padding columns, which stay black.
        screen.clipRect(0, 0, width, height);
        screen.drawColor(FRAME);
        ByteBuffer pixels = ByteBuffer.allocateDirect(padded.getByteCount());
        padded.copyPixelsToBuffer(pixels);
        // copyPixelsToBuffer moves the buffer's position to its end; rewinding lets the capture
        // read from the start.
        pixels.rewind();
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(pixels);
        when(plane.getPixelStride()).thenReturn(4);
        when(plane.getRowStride()).thenReturn((width + ROW_PADDING) * 4);
        when(image.getPlanes()).thenReturn(new Image.Plane[]{plane});
        when(image.getWidth()).thenReturn(width);
        when(image.getHeight()).thenReturn(height);
        when(reader.acquireLatestImage()).thenReturn(image);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Runs the main looper until the condition holds; the capture works on the service's own thread. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about 5 s. Each round drains the main looper so that work
        // posted back from the capture thread can run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    MyService tap() throws InterruptedException {
        MyService service = Robolectric.setupService(MyService.class);
        // width and height are read only after this point, and frames needs them.
        await(() -> service.mHandler != null); // the service's capture thread is up
        frames(service.width, service.height);
        touch(service.floatingFaceBubble, MotionEvent.ACTION_DOWN, 50, 50);
        // The gallery bubble is already hidden on ACTION_DOWN.
        assertEquals(View.INVISIBLE, service.floatinggallery.getVisibility());
        // An UP at the DOWN point with no move in between is the tap that starts the capture.
        touch(service.floatingFaceBubble, MotionEvent.ACTION_UP, 50, 50);
        return service;
    }

    @Test
    public void tapOnBubbleWritesTrimmedScreenshot() throws Exception {
        MyService service = tap();
        // The bubble shows again only after the capture is done, so waiting for it also waits for
        // the file.
        await(() -> service.floatingFaceBubble.getVisibility() == View.VISIBLE);

        File[] shots = tempImage.listFiles();
        assertEquals(1, shots.length);
        // The name is digits only, followed by .png.
        assertTrue(shots[0].getName().matches("\\d+\\.png"));
        Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
        // The saved image is 30 pixels narrower and shorter than the screen; for example, 1080 x
        // 1920 is saved as 1050 x 1890.
        assertEquals(service.width - 30, shot.getWidth());
        assertEquals(service.height - 30, shot.getHeight());
        // Checks the first and the last pixel of the bottom row against FRAME.
        for (int x : new int[]{0, shot.getWidth() - 1}) {
            int pixel = shot.getPixel(x, shot.getHeight() - 1);
            assertEquals(Color.red(FRAME), Color.red(pixel), 6);
            assertEquals(Color.green(FRAME), Color.green(pixel), 6);
            assertEquals(Color.blue(FRAME), Color.blue(pixel), 6);
        }
        // The mirror display is released after the capture.
        verify(display).release();
    }

    @Test
    public void unwritableScreenshotTurnsOffAndOpensMain() throws Exception {
        // A plain file called TempImage means the folder cannot be created, so saving fails.
        assertTrue(tempImage.createNewFile()); // a file where the folder should be
        PersistentFlags.setGlobalflag(true);
        MyService service = tap();
        await(() -> service.floatingFaceBubble.getVisibility() == View.VISIBLE);
        // On that failure the service clears the flag, stops itself, opens MainActivity and stops
        // the projection.
        assertFalse(PersistentFlags.getGlobalflag());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        verify(projection).stop();
    }

    @Test
    public void tapWithoutProjectionShowsTheBubbleAgain() throws Exception {
        Singelton.putmanger(mock(MediaProjectionManager.class)); // the stored grant gives no projection
        MyService service = tap();
        // Without a projection the bubble is visible again as soon as the tap returns, with no
        // waiting and no folder created.
        assertEquals(View.VISIBLE, service.floatingFaceBubble.getVisibility());
        assertFalse(tempImage.exists());
    }

    @Test
    public void tapOnJobServiceBubbleCapturesAndShowsItAgain() throws Exception {
        // Only onCreate runs here; the job service still puts up its own bubble and capture
        // thread.
        MyJobIntentService job = Robolectric.buildService(MyJobIntentService.class).create().get();
        await(() -> job.mHandler != null);
        frames(job.width, job.height);
        touch(job.floatingFaceBubble, MotionEvent.ACTION_DOWN, 50, 50);
        touch(job.floatingFaceBubble, MotionEvent.ACTION_UP, 50, 50);
        await(() -> job.floatingFaceBubble.getVisibility() == View.VISIBLE);
        // The timeout gives the capture thread up to 5 s to release the display.
        verify(display, timeout(5000)).release();
        assertEquals(1, tempImage.list().length);
    }

    @Test
    public void deniedOverlayTellsTheUserAndDestroysCleanly() {
        WindowManager windows = app.getSystemService(WindowManager.class);
        // Passes every call through to the real WindowManager except addView, which throws
        // BadTokenException.
        WindowManager denied = mock(WindowManager.class, delegatesTo(windows));
        doThrow(new WindowManager.BadTokenException("permission denied for window type")).when(denied).addView(any(), any());
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.WINDOW_SERVICE, denied);
        // Both services must get through create and destroy even though no view was ever attached.
        Robolectric.buildService(MyService.class).create().destroy();
        assertEquals("Please permit drawing over other apps permission in your Settings", ShadowToast.getTextOfLatestToast());
        Robolectric.buildService(MyJobIntentService.class).create().destroy();
    }

    @Test
    public void dragMovesBothBubblesAndBinStopsService() {
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        MyService service = controller.get();
        WindowManager.LayoutParams face = (WindowManager.LayoutParams) service.floatingFaceBubble.getLayoutParams();
        WindowManager.LayoutParams gallery = (WindowManager.LayoutParams) service.floatinggallery.getLayoutParams();
        // The starting positions are kept so the move can be checked as an offset.
        int faceX = face.x, faceY = face.y, galleryX = gallery.x, galleryY = gallery.y;
        touch(service.floatingFaceBubble, MotionEvent.ACTION_DOWN, 50, 50);
        // A move of (+40, +70) from the DOWN point at (50, 50) shifts both bubbles' layout params
        // by the same amount.
        touch(service.floatingFaceBubble, MotionEvent.ACTION_MOVE, 90, 120);
        idle();
        assertEquals(View.VISIBLE, service.floatingFaceBubble.getVisibility());
        assertEquals(faceX + 40, face.x);
        assertEquals(faceY + 70, face.y);
        assertEquals(galleryX + 40, gallery.x);
        assertEquals(galleryY + 70, gallery.y);
        // Dragging attaches the bin.
        assertTrue(service.bin.isAttachedToWindow());
        int[] bin = new int[2];
        service.bin.getLocationOnScreen(bin);
        // The offset from the DOWN point equals the bin's screen position minus the face bubble's
        // start, so the bubble's origin lands on the bin.
        touch(service.floatingFaceBubble, MotionEvent.ACTION_MOVE, 50 + bin[0] - faceX, 50 + bin[1] - faceY);
        idle();
        touch(service.floatingFaceBubble, MotionEvent.ACTION_UP, 50 + bin[0] - faceX, 50 + bin[1] - faceY);
        // Dropping on the bin vibrates for 100 ms and stops the service.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Destroying the service detaches both bubbles.
        controller.destroy();
        idle();
        assertFalse(service.floatingFaceBubble.isAttachedToWindow());
        assertFalse(service.floatinggallery.isAttachedToWindow());
    }

    @Test
    public void commandsStopOrKeepTheService() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The "destroy" command has to remove this notification, id 9909.
        notifications.notify(9909, new Notification());
        PersistentFlags.setGlobalflag(true);
        // An array, so the anonymous receiver can change the count.
        int[] sent = {0};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0]++;
            }
        }, new IntentFilter("send"));
        // The destroy command clears both flags, removes the notification, broadcasts "send" and
        // stops itself.
        MyService destroyed = Robolectric.buildService(MyService.class, new Intent().putExtra("destroy", true))
                .create().startCommand(0, 1).get();
        idle();
        assertFalse(PersistentFlags.getGlobalflag());
        assertFalse(PersistentFlags.getNotificatonisvisible());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(sent[0] > 0);
        assertTrue(shadowOf(destroyed).isStoppedBySelf());

        // A plain start marks the notification as visible; the service stops itself only when
        // "stopself" is true.
        for (boolean stop : new boolean[]{true, false}) {
            PersistentFlags.setNotificatonisvisible(false);
            MyService service = Robolectric.buildService(MyService.class, new Intent().putExtra("stopself", stop))
                    .create().startCommand(0, 1).get();
            idle();
            assertTrue(PersistentFlags.getNotificatonisvisible());
            assertEquals(stop, shadowOf(service).isStoppedBySelf());
        }

        // enqueueWork starts the job service, and once its work runs it starts MyService.
        MyJobIntentService.enqueueWork(app, new Intent());
        Intent work = shadowOf(app).getNextStartedService();
        assertEquals(MyJobIntentService.class.getName(), work.getComponent().getClassName());
        Robolectric.buildService(MyJobIntentService.class, work).create().startCommand(0, 1);
        // The work runs on a background thread, so the test polls for the start.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Mounted storage gives the recorder an output file. After startRecording both bubbles are
     * hidden at once, before the countdown ends.
     */
    ServiceController<MyService> record() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
        controller.withIntent(new Intent().putExtra("startRecording", true)).startCommand(0, 1);
        assertEquals(View.INVISIBLE, controller.get().floatingFaceBubble.getVisibility());
        assertEquals(View.INVISIBLE, controller.get().floatinggallery.getVisibility());
        return controller;
    }

    void stop(ServiceController<MyService> controller) {
        // The second command, with start id 2, shows both bubbles again before startCommand
        // returns.
        controller.withIntent(new Intent().putExtra("stopRecording", true)).startCommand(0, 2);
        assertEquals(View.VISIBLE, controller.get().floatingFaceBubble.getVisibility());
        assertEquals(View.VISIBLE, controller.get().floatinggallery.getVisibility());
    }

    @Test
    public void recordingStartsAfterCountdownAndStops() {
        ServiceController<MyService> controller = record();
        MyService service = controller.get();
        MediaRecorder recorder = service.screenRecord.mMediaRecorder;
        TextView countdown = service.screenRecord.textView;
        idle();
        // The first countdown step shows 3, and the recorder is already prepared.
        assertEquals("3", countdown.getText().toString());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder).getState());
        // After 3 s the countdown is hidden and recording runs on a "screen-video" display the
        // size of the screen, drawing into the recorder's surface.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, countdown.getVisibility());
        verify(projection).createVirtualDisplay(eq("screen-video"), eq(service.width), eq(service.height), anyInt(),
                anyInt(), same(recorder.getSurface()), isNull(), isNull());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // The file sits in TempImage and is named capture_, then digits, dashes and underscores,
        // then .mp4.
        assertTrue(shadowOf(recorder).getOutputPath().matches(".*/TempImage/capture_[-_0-9]+\\.mp4"));

        stop(controller);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        verify(display).release();
    }

    @Test
    public void unpreparedRecorderNeverStartsAndStopsCleanly() {
        // With storage not mounted there is no output file, and the device's recorder fails to prepare.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        try (MockedConstruction<MediaRecorder> recorders = mockConstruction(MediaRecorder.class,
                (recorder, context) -> doThrow(new IOException("No valid output file")).when(recorder).prepare())) {
            ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create();
            controller.withIntent(new Intent().putExtra("startRecording", true)).startCommand(0, 1);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // The recorder is never started and a toast tells the user. Stopping afterwards still
            // shows both bubbles again.
            verify(recorders.constructed().get(0), never()).start();
            assertEquals("Sorry, the recording could not start", ShadowToast.getTextOfLatestToast());
            stop(controller);
        }
    }

    @Test
    public void stopDuringCountdownCancelsAndDeletesFile() throws Exception {
        ServiceController<MyService> controller = record();
        // One second in, the countdown is still running.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MediaRecorder recorder = controller.get().screenRecord.mMediaRecorder;
        File video = new File(controller.get().screenRecord.filepath);
        assertTrue(video.createNewFile()); // as the device's recorder does when prepared
        stop(controller);
        // A stop during the countdown deletes the output file.
        assertFalse(video.exists());
        // Idling on shows that the countdown was cancelled: the recorder stays prepared and no
        // video display is ever made.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, shadowOf(recorder).getState());
        verify(projection, never()).createVirtualDisplay(eq("screen-video"), anyInt(), anyInt(), anyInt(), anyInt(), any(), any(), any());
    }
}
