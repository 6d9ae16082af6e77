/*
 * Shows two draggable bubbles over other apps and uses a media projection to save one screenshot
 * or to start and stop a screen recording. setUpAndStartOVerlay adds both bubbles to the window
 * manager and starts a background looper thread; its handler, mHandler, runs the image callbacks
 * and the notification posts. The touch listener on the capture bubble drags both bubbles together
 * and shows a close target during the drag; a short tap asks for a capture. createDisplay gets the
 * projection once, then either mirrors the screen into an ImageReader or hands it to ScreenRecord.
 * The image listener waits for its second callback, crops the frame and writes it to a TempImage
 * folder. onStartCommand handles the intents that start or stop recording, update the notification
 * or end the service, and it shares the bubble, projection and recorder fields with the touch
 * path.
 */
package dorlarix.full.screen.dorlarix;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MyService extends Service {

    /**
     * Capture bubble. Its touch listener drags both bubbles, and a short tap on it takes a
     * screenshot. It is hidden while a capture or a recording runs.
     */
    public ImageView floatingFaceBubble;
    /**
     * Gallery bubble. It moves with the capture bubble, and a click opens ImageViewActivity.
     */
    public ImageView floatinggallery;

    public WindowManager windowManager;
    public ImageReader mImageReader;

    /**
     * Projection reused from one capture to the next. createDisplay asks Singelton for a new one
     * only while this is null, and stopRecording or a failed save sets it back to null.
     */
    MediaProjection mediaProjection;


    /**
     * Real display size and density, read once in setUpAndStartOVerlay. Every virtual display,
     * recorder and bitmap is sized from these values.
     */
    int mDensity;
    int width, height;
    VirtualDisplay virtualDisplay;

    DisplayMetrics metrics;
    File file;
    /**
     * Last non-null frame that the image listener acquired; the listener reads it on its second
     * callback.
     */
    Image image;
    int count = 0;
    int counts = 0;
    /**
     * Handler bound to the main looper. The image callback runs on the background thread and uses
     * this handler to change bubble visibility, because views may only be changed on the UI
     * thread.
     */
    Handler overlayHandler;
    /**
     * Counts image callbacks for the current capture. createDisplay resets it to 0, and the frame
     * is processed when the count reaches 2.
     */
    int imagelistenercounter;

    /**
     * Recorder for the current recording. It is set by createDisplay("video") and cleared by
     * stopRecording.
     */
    ScreenRecord screenRecord;
    /**
     * Close target shown at the bottom of the screen while a bubble is dragged. A new view is
     * created for each drag.
     */
    ImageView bin;

    /**
     * Kept in a field because startRecording detaches this listener and stopRecording puts it
     * back.
     */
    View.OnTouchListener onTouchListener = null;

    /**
     * Checks the extras in this order: stopRecording, stopself, destroy, startRecording, and acts
     * only on the first one present. An intent with none of these extras, or a null intent, only
     * sets the overlay-visible flag.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("called", "Onstart");
        PersistentFlags.setOverlayisvisible(true);
        if (intent != null) {
            if (intent.hasExtra("stopRecording")) {
                Context context = myapplication.getContext();
                // When the notification flag is set, a DisplayNotification with mode 0 is posted
                // to the background handler; otherwise the notification is cancelled.
                boolean notification = PersistentFlags.getNotificatonisvisible();
                if (notification == true)
                    mHandler.post(new DisplayNotification(context, 0));
                else
                    DisplayNotification.cancelNotification(context);

                // screenRecord is still null if no recording started, for example when no
                // projection was granted.
                if (screenRecord != null) {
                    screenRecord.stopScreenSharing();
                    // Once recording has begun, the recorder and its display are stopped here.
                    if (screenRecord.mVirtualDisplay != null) {
                        screenRecord.mMediaRecorder.stop();
                        screenRecord.mMediaRecorder.release();
                        screenRecord.mVirtualDisplay.release();
                    }
                    // Clearing both the recorder and the projection makes the next capture ask
                    // Singelton for a projection again.
                    screenRecord = null;
                }

                mediaProjection = null;
                // Restores the bubbles and the touch handling that startRecording removed.
                floatingFaceBubble.setVisibility(View.VISIBLE);
                floatinggallery.setVisibility(View.VISIBLE);
                floatingFaceBubble.setOnTouchListener(onTouchListener);
                return super.onStartCommand(intent, flags, startId);
            } else if (intent.hasExtra("stopself")) {
                // With true, mode 0 is posted and the service stops. With false, mode 1 is posted
                // and the service keeps running. new Handler() binds to the main looper here
                // because onStartCommand runs on the main thread.
                Boolean toggler = intent.getBooleanExtra("stopself", false);
                Log.d("Boolean", toggler.toString());
                if (toggler) {
                    Log.d("peda:", "sent 0" + intent.toString());
                    new Handler().post(new DisplayNotification(myapplication.getContext(), 0));
                    stopSelf();
                } else {
                    Log.d("peda:", "sent 1" + intent.toString());
                    new Handler().post(new DisplayNotification(myapplication.getContext(), 1));
                }
            } else if (intent.hasExtra("destroy")) {
                // Clears the global flag, cancels the notification and sends the local "send"
                // broadcast before stopping. onDestroy sends that broadcast a second time.
                PersistentFlags.setGlobalflag(false);
                DisplayNotification.cancelNotification(myapplication.getContext());
                sendBroadcast();
                stopSelf();
            } else if (intent.hasExtra("startRecording")) {
                // Hides the bubbles and their touch handling while recording, the mirror of
                // stopRecording.
                floatingFaceBubble.setVisibility(View.INVISIBLE);
                floatinggallery.setVisibility(View.INVISIBLE);
                floatingFaceBubble.setOnTouchListener(null);
                // Reuses the projection if one is held; otherwise createDisplay requests one.
                createDisplay("video");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setUpAndStartOVerlay();

    }

    @Override
    public void onDestroy() {
        Log.d("called", "Ondestroy");
        PersistentFlags.setOverlayisvisible(false);
        sendBroadcast();
        // Views are removed here because they were attached directly to the window manager and
        // would otherwise stay on screen after the service ends; one that addView refused has no
        // parent and is left alone.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (floatingFaceBubble.getParent() != null)
            windowManager.removeView(floatingFaceBubble);
        if (floatinggallery.getParent() != null)
            windowManager.removeView(floatinggallery);
        // Quitting the looper ends the background thread started in setUpAndStartOVerlay.
        // quitSafely still runs the messages that are already due.
        if (mHandler != null)
            mHandler.getLooper().quitSafely();
        stopSelf();
        super.onDestroy();
    }

    /**
     * Sends an empty broadcast with action "send" through LocalBroadcastManager, so it reaches
     * only receivers inside this app.
     */
    public void sendBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("send"));
    }

    /**
     * Called when a bubble is dropped on the close target. If the notification flag is set, mode 0
     * is posted to the background handler; otherwise the global flag is cleared. In both cases the
     * phone vibrates for 100 ms and the service stops, and onDestroy then removes the views.
     */
    private void removeOveralyFromScreen() {
        boolean notification = PersistentFlags.getNotificatonisvisible();
        if (notification == true) {
            mHandler.post(new DisplayNotification(myapplication.getContext(), 0));
        } else
            PersistentFlags.setGlobalflag(false);
        Vibrator v = (Vibrator) myapplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(100);
        stopSelf();
    }

    /**
     * Handler of the background looper. It is assigned on that thread after the thread starts, so
     * it stays null for a short time after onCreate returns.
     */
    Handler mHandler;

    /**
     * Called once from onCreate. It reads the screen size, adds both overlay windows, starts the
     * background looper, and wires up drag, tap and click handling.
     */
    private void setUpAndStartOVerlay() {
        Log.d("called", "Oncreate");
        PersistentFlags.setOverlayisvisible(true);
        floatingFaceBubble = new ImageView(this);
        floatinggallery = new ImageView(this);
        overlayHandler = new Handler(Looper.getMainLooper());

        floatingFaceBubble.setImageResource(R.drawable.sreenshot_capture_icon);
        floatinggallery.setBackgroundResource(R.drawable.screnshot_view_icon);
        //getting width and height of screen------------------------------
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        metrics = new DisplayMetrics();

        // getRealMetrics includes the system bars, so the captured frame covers the whole physical
        // screen.
        windowManager.getDefaultDisplay().getRealMetrics(metrics);

        mDensity = metrics.densityDpi;
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        //adding to the window :------------------------------------------------------------------

        int LAYOUT_FLAG;

        // Android O and later require TYPE_APPLICATION_OVERLAY for overlays; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        // With FLAG_NOT_FOCUSABLE the app underneath keeps key input, while the bubble still
        // receives touches.
        final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        //setting gravitu and initial x andy positions
        myParams.gravity = Gravity.TOP | Gravity.START;
        // The capture bubble starts at (100, 100) from the top-left corner. The gallery bubble
        // starts at (0, 300), and dragging keeps that offset between them.
        myParams.x = 100;
        myParams.y = 100;
        //adding onview to the window

        try {
            // addView throws if the overlay permission is missing. A toast asks for the permission
            // and the view stays detached, which onDestroy detects through getParent.
            windowManager.addView(floatingFaceBubble, myParams);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Please permit drawing over other apps permission in your Settings", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        final WindowManager.LayoutParams myParams1 = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        //setting gravitu and initial x andy positions
        myParams1.gravity = Gravity.TOP | Gravity.START;
        myParams1.x = 0;
        myParams1.y = 300;
        //adding onview to the window

        try {
            windowManager.addView(floatinggallery, myParams1);
        } catch (SecurityException | WindowManager.BadTokenException e) {
            Toast toast = Toast.makeText(getApplicationContext(), "Please permit drawing over other apps permission in your Settings", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        //now implementing the onTouch event------------------------------------------------------------

        //Creating a looper that runs on another thread for taking screen shot
        new Thread() {

            @Override

            public void run() {

                // Looper.prepare must run before the Handler is created on this thread. loop
                // blocks until the looper is quit.
                Looper.prepare();

                mHandler = new Handler();

                Looper.loop();

            }

        }.start();

        // On touch down both bubbles are hidden. A move of more than 12 pixels on either axis
        // shows them again and shows the close target. On release, if the capture bubble is still
        // hidden, the touch counts as a tap and a capture starts.
        onTouchListener = new View.OnTouchListener() {

            // Start positions of the capture bubble (initialX, initialY) and the gallery bubble
            // (initialX1, initialY1), plus the raw touch point for each, all recorded on touch
            // down.
            private int initialX;

            private int initialY;

            private int initialX1;

            private int initialY1;

            private float initialTouchX;

            private float initialTouchY;

            private float initialTouchX1;

            private float initialTouchY1;

            // Makes displayOverlayDustbin run only once per drag; it is reset on release.
            private boolean dustibinIsvisible = false;

            private long touchStartTime = 0;

            @Override

            public boolean onTouch(View view, MotionEvent event) {
                // Any touch makes both bubbles fully opaque, and release sets them back to alpha
                // 80.
                MyService.this.floatingFaceBubble.setImageAlpha(255);
                MyService.this.floatinggallery.setImageAlpha(255);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //remember the initial touch time
                        touchStartTime = System.currentTimeMillis();
                        //remember the intial position
                        initialX = myParams.x;
                        initialY = myParams.y;
                        //get the touch loction;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();

                        initialX1 = myParams1.x;

                        initialY1 = myParams1.y;
                        //get the touch loction;
                        initialTouchX1 = event.getRawX();
                        initialTouchY1 = event.getRawY();

                        // Because the bubbles are hidden at touch down, a tap without movement
                        // keeps them out of the screenshot. ACTION_MOVE shows them again once the
                        // finger travels far enough.
                        MyService.this.floatingFaceBubble.setVisibility(View.INVISIBLE);
                        MyService.this.floatinggallery.setVisibility(View.INVISIBLE);
                        break;
                    case MotionEvent.ACTION_UP:
                        dustibinIsvisible = false;
                        // remove the view if it is not null

                        if (MyService.this.bin != null && MyService.this.bin.getWindowToken() != null) {
                            // Overlap is checked before the bin is removed, because the test needs
                            // the bin's position on screen.
                            checkIfOverlayOverlapsBin();
                            MyService.this.windowManager.removeView(bin);
                        }
                        MyService.this.floatingFaceBubble.setImageAlpha(80);
                        // The gallery is shown at once, but the capture bubble keeps its hidden
                        // state, and the tap test below checks that state.
                        MyService.this.floatinggallery.setVisibility(View.VISIBLE);
                        MyService.this.floatinggallery.setImageAlpha(80);

                        // The release counts as a tap only if the finger moved less than 12 pixels
                        // on at least one axis and no move event passed the threshold. Example:
                        // down at (200, 500), up at (205, 640). The x distance of 5 passes here,
                        // but the earlier move to y 640 already showed the bubble, so no capture
                        // happens.
                        if (initialTouchX == event.getRawX() || (Math.abs(initialTouchX - event.getRawX()) < 12 || Math.abs(initialTouchY - event.getRawY()) < 12)) {
                            Log.d("error", "View invisble executed");
                            if (MyService.this.floatingFaceBubble.getVisibility() == View.INVISIBLE) {
                                Log.d("1", String.valueOf(13));
                                MyService.this.createDisplay("image");
                                break;
                            }
                        }

                        if (initialTouchX1 == event.getRawX() || (Math.abs(initialTouchX1 - event.getRawX()) < 12 || Math.abs(initialTouchY1 - event.getRawY()) < 12)) {
                            Log.d("error", "View invisble executed");
                            if (MyService.this.floatinggallery.getVisibility() == View.INVISIBLE) {
                                Log.d("1", String.valueOf(13));
                                MyService.this.createDisplay("image");
                                break;
                            }
                        }

                        break;
                    case MotionEvent.ACTION_MOVE:
                        //calculate the increment in the touch event
                        if (Math.abs(initialTouchX - event.getRawX()) > 12 || Math.abs(initialTouchY - event.getRawY()) > 12) {
                            MyService.this.floatingFaceBubble.setVisibility(View.VISIBLE);
                            MyService.this.floatingFaceBubble.cancelLongPress();
                            MyService.this.floatinggallery.setVisibility(View.VISIBLE);
                            MyService.this.floatinggallery.cancelLongPress();
                            if (dustibinIsvisible == false) {
                                dustibinIsvisible = true;
                                displayOverlayDustbin();
                            }
                        }

                        // Both bubbles shift by the same raw offset from their start positions, so
                        // they travel together. Example: a bubble starting at (100, 100), with the
                        // touch moving from (150, 150) to (250, 180), ends at (200, 130).
                        myParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                        myParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                        //update the layout of view
                        MyService.this.windowManager.updateViewLayout(view, myParams);

                        myParams1.x = initialX1 + (int) (event.getRawX() - initialTouchX1);
                        myParams1.y = initialY1 + (int) (event.getRawY() - initialTouchY1);
                        //update the layout of the gallery view
                        MyService.this.windowManager.updateViewLayout(MyService.this.floatinggallery, myParams1);
                        // Move events are consumed; down and up fall through and return false.
                        return true;


                }

                return false;

            }

        };
        // Opening the gallery hides this bubble. The next release of the capture bubble shows it
        // again.
        floatinggallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ImageViewActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(intent);
                floatinggallery.setVisibility(View.INVISIBLE);
            }

        });

        try {

            // The listener is attached only to the capture bubble, and it moves the gallery bubble
            // through myParams1.
            floatingFaceBubble.setOnTouchListener(onTouchListener);


        } catch (Exception e) {

            Log.d("caught exception", "exception");

            e.printStackTrace();

        }


    }

    /**
     * Builds a screen rectangle from each view's location and measured size. If either bubble
     * touches the bin, the overlay is stopped. intersect returns whether the rectangles overlap
     * and also shrinks the first rectangle, which is not used afterwards.
     */
    public void checkIfOverlayOverlapsBin() {

        int[] pos1 = new int[2];
        int[] pos2 = new int[2];

        floatingFaceBubble.getLocationOnScreen(pos1);
        bin.getLocationOnScreen(pos2);
        int[] pos3 = new int[2];
        floatinggallery.getLocationOnScreen(pos3);

        Rect floating_rect = new Rect(pos1[0], pos1[1], pos1[0] + floatingFaceBubble.getMeasuredWidth(), pos1[1] + floatingFaceBubble.getMeasuredHeight());
        Rect bin_rect = new Rect(pos2[0], pos2[1], pos2[0] + bin.getMeasuredWidth(), pos2[1] + bin.getMeasuredHeight());

        Rect floatinggallery_rect = new Rect(pos3[0], pos3[1], pos3[0] + floatinggallery.getMeasuredWidth(), pos3[1] + floatinggallery.getMeasuredHeight());


        //if setintersect is true then user has moved overlay to dustbin;
        if (floating_rect.intersect(bin_rect) == true) {
            removeOveralyFromScreen();
        } else if (floatinggallery_rect.intersect(bin_rect) == true) {
            removeOveralyFromScreen();
        }

    }

    /**
     * Creates a new red-tinted close target for each drag and adds it at the bottom centre of the
     * screen; the release handler removes it.
     */
    public void displayOverlayDustbin() {
        bin = new ImageView(this);
        bin.setBottom(20);
        bin.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        bin.setImageResource(R.drawable.close_floaing_icon);

        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        windowManager.addView(bin, params);
    }

    /**
     * The tag "image" takes one screenshot through an ImageReader, and any other tag starts a
     * recording. A projection is requested only when none is held.
     */
    public void createDisplay(String tag) {

        if (mediaProjection == null) {
            Singelton.getScreenshotPermission();
            mediaProjection = Singelton.getData();
        }
        // Without a granted projection nothing is captured, and a tap's hidden bubble shows again.
        if (mediaProjection != null) {

            if (tag.equals("image")) {
                // Full-screen RGBA_8888 reader that can hold up to two frames at once.
                mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                // The counter is reset before the virtual display exists, because frames start
                // arriving as soon as it is created.
                imagelistenercounter = 0;
                // The listener is set before createVirtualDisplay so the first frames are not
                // missed. Its callbacks run on mHandler's thread.
                setImageListener();
                // AUTO_MIRROR copies the default display's content into the reader's surface.
                virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror", width, height, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
            } else {
                screenRecord = new ScreenRecord(width, height, mDensity, mediaProjection);
                screenRecord.shareScreen();
            }
            Log.d("4", String.valueOf(13));
        } else if (tag.equals("image")) {
            floatingFaceBubble.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles one screenshot. The first and second callbacks each acquire the latest frame and
     * keep it if it is not null. On the second callback the frame is converted and saved, then the
     * reader and the virtual display are released, which stops further callbacks.
     */
    public void setImageListener() {
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d("tag2", image + "");
                if (imagelistenercounter < 2) {
                    Image img = reader.acquireLatestImage();
                    if (img != null)
                        image = img;

                    if (image == null) {
                        image = reader.acquireLatestImage();
                        Log.d("tag", image + " ");

                    }
                    imagelistenercounter++;
                    Log.d("tag", imagelistenercounter + "");
                }

                if (imagelistenercounter == 2) {
                    // If no frame arrived after two callbacks, the capture is abandoned and the
                    // reader and display are released.
                    if (image == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Sorry something went wrong1", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        reader.close();
                        virtualDisplay.release();
                        return;
                    }
                    Image.Plane[] planes = image.getPlanes();
                    if (planes[0].getBuffer() == null) {
                        Toast toast = Toast.makeText(getApplicationContext(), "Sorry something went wrong1", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        reader.close();
                        virtualDisplay.release();
                        return;
                    }

                    // Rows in the buffer can be wider than the screen, and rowPadding is the extra
                    // bytes per row. Example: width 1080, pixelStride 4 and rowStride 4352 give
                    // 4352 - 4320 = 32 bytes of padding, so the bitmap is 1080 + 8 = 1088 pixels
                    // wide.
                    int pixelStride = planes[0].getPixelStride();
                    int rowStride = planes[0].getRowStride();
                    // Uses the screen width captured in onCreate, not the image's width, so the
                    // image must match the display metrics.
                    int rowPadding = rowStride - pixelStride * MyService.this.width;
                    Log.d("8", String.valueOf(image.getWidth()));

                    ByteBuffer buffer = planes[0].getBuffer();
                    // The bitmap width includes the padding so that copyPixelsFromBuffer reads the
                    // buffer one row at a time. bitmap2 then cuts it back to the screen width.
                    Bitmap bitmap = Bitmap.createBitmap(MyService.this.width + rowPadding / pixelStride, MyService.this.height, Bitmap.Config.ARGB_8888);
                    bitmap.copyPixelsFromBuffer(buffer);
                    final Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, MyService.this.width, MyService.this.height);

                    Log.d("9", String.valueOf(13));
                    // The file name is the current time in milliseconds.
                    String imgName = System.currentTimeMillis() + ".png";
                    count++;

                    // TempImage sits under the external storage root. If mkdir fails, opening the
                    // file throws FileNotFoundException, which the outer catch handles.
                    File dir = new File(Environment.getExternalStorageDirectory(), "TempImage");
                    if (!dir.exists()) {
                        dir.mkdir();
                        file = new File(dir, imgName);
                    } else
                        file = new File(dir, imgName);

                    Log.i("xxxxxxxxxxxxxxxxxxxxx", "image saved in" + dir + "/" + imgName);

                    FileOutputStream fOut;
                    try {
                        fOut = new FileOutputStream(file);
                        try {
                            // Keeps a region that starts at (10, 30) and is 30 pixels narrower and
                            // 30 pixels shorter. For 1080 x 2340 this gives 1050 x 2310, dropping
                            // 20 pixels on the right and none at the bottom. The result is written
                            // as JPEG at quality 100.
                            Bitmap bitmapCropped = Bitmap.createBitmap(bitmap2, 10, 30, bitmap2.getWidth() - 30, bitmap2.getHeight() - 30);
                            bitmapCropped.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                            fOut.close();
                        } catch (Exception e) {
                            Log.d("FilenotfoundException", "exception");
                            e.printStackTrace();
                            PersistentFlags.setGlobalflag(false);
                            stopService(new Intent(getApplicationContext(), MyService.class));
                            startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                            Log.i("YAyyyyy", "image saved in" + dir + imgName);
                            image.close();
                            reader.close();
                            virtualDisplay.release();
                            Log.d("10", String.valueOf(13));
                            // Stopping the projection and setting it to null makes createDisplay
                            // request a new one on the next capture.
                            mediaProjection.stop();
                            mediaProjection = null;
                            overlayHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (floatingFaceBubble.getVisibility() == View.INVISIBLE)
                                        floatingFaceBubble.setVisibility(View.VISIBLE);
                                    if (floatinggallery.getVisibility() == View.INVISIBLE)
                                        floatinggallery.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } catch (FileNotFoundException e) {
                        Log.d("FilenotfoundException", "exception");
                        e.printStackTrace();
                        PersistentFlags.setGlobalflag(false);
                        stopService(new Intent(getApplicationContext(), MyService.class));
                        startActivity(new Intent(getApplicationContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        Log.i("YAyyyyy", "image saved in" + dir + imgName);
                        image.close();
                        reader.close();
                        virtualDisplay.release();
                        Log.d("10", String.valueOf(13));
                        mediaProjection.stop();
                        mediaProjection = null;
                        overlayHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (floatingFaceBubble.getVisibility() == View.INVISIBLE)
                                    floatingFaceBubble.setVisibility(View.VISIBLE);

                            }
                        });
                    }

                    // On the normal path the frame, reader and virtual display are released, which
                    // ends the callbacks for this capture; the projection is kept for the next
                    // one.
                    Log.i("YAyyyyy", "image saved in" + dir + imgName);
                    image.close();
                    reader.close();
                    virtualDisplay.release();
                    Log.d("10", String.valueOf(13));

                    // The capture bubble has been hidden since the tap. It is shown again on the
                    // main thread now that the frame is saved.
                    overlayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (floatingFaceBubble.getVisibility() == View.INVISIBLE)
                                floatingFaceBubble.setVisibility(View.VISIBLE);

                        }
                    });
                }
            }
        }, mHandler);
    }
}
