/*
 * Shows a draggable floating bubble (the launcher icon) over other apps. When the bubble is tapped
 * rather than dragged, it captures one screen frame through a MediaProjection mirrored onto an
 * ImageReader and writes that frame to a file in a TempImage folder on external storage. Creating
 * the service builds the overlay and starts a background looper thread, and that thread's handler
 * later receives the image callbacks. A tap calls createDisplay, which gets the projection from
 * Singelton, waiting on its shared lock if needed. The image listener then saves the frame and
 * releases the reader, virtual display and projection. PersistentFlags, DisplayNotification and a
 * local "send" broadcast carry the overlay's state to the rest of the app.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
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
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MyJobIntentService extends JobIntentService {
    /**
     * Incremented once for each capture that reaches the file-writing step.
     */
    int count =0;
    /**
     * Latest frame acquired by the listener; it is kept across callbacks, so the first frame still
     * stands if the second acquire returns null.
     */
    Image image;
    /**
     * Recreated for every capture in createDisplay and closed by the listener after the capture is
     * written.
     */
    public ImageReader mImageReader;
    public ImageView floatingFaceBubble;
    public WindowManager windowManager;
    /**
     * Assigned only once the background thread has run Looper.prepare, so it is null until then;
     * image callbacks and the long-press notification post run on its looper.
     */
    Handler mHandler;
    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;
    /**
     * Real panel size from getRealMetrics, system bars included; both the ImageReader and the
     * virtual display use these sizes.
     */
    int width,height;
    /**
     * imagelistenercounter counts frame callbacks for one capture and is reset to 0 before each
     * listener is set.
     */
    int mDensity,imagelistenercounter;
    File file;
    DisplayMetrics metrics;

    /**
     * Every start marks the overlay visible. A true "stopself" extra posts DisplayNotification
     * with 0 and stops the service, and a false one posts it with 1. A "destroy" extra clears the
     * global flag, cancels the notification, broadcasts and stops.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Log.d("called", "Onstart");
        PersistentFlags.setOverlayisvisible(true);
        if (intent!=null) {
            if (intent.hasExtra("stopself")) {
                Boolean stopFlag = intent.getBooleanExtra("stopself", false);
                Log.d("Boolean", (stopFlag).toString());
                if (stopFlag) {
                    Log.d("peda:", "sent 0" +intent.toString());
                    // A Handler made with no looper binds to the calling thread's; onStartCommand
                    // runs on the main thread, so the notification work runs there after this
                    // method returns.
                    new Handler().post(new DisplayNotification(myapplication.getContext(), 0));
                    stopSelf();

                } else {
                    Log.d("peda:", "sent 1" +intent.toString());
                    new Handler().post(new DisplayNotification(myapplication.getContext(), 1));


                }


            } else if (intent.hasExtra("destroy")) {
                PersistentFlags.setGlobalflag(false);
                DisplayNotification.cancelNotification(myapplication.getContext());
                sendBroadcast();
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * The overlay is built only on API 17 and above, the level where Display.getRealMetrics became
     * available.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setUpAndStartOVerlay();
        }
    }

    @Override
    public void onDestroy() {
        Log.d("called", "Ondestroy");
        // Marks the overlay as hidden and broadcasts this before the bubble view is removed; a
        // bubble never made (below API 17) or refused by addView has nothing to remove.
        PersistentFlags.setOverlayisvisible(false);
        sendBroadcast();
        // Fetched again here because windowManager stays null when the overlay was never set up.
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (floatingFaceBubble != null && floatingFaceBubble.getParent() != null)
            windowManager.removeView(floatingFaceBubble);
        // quitSafely lets messages already due on the capture thread finish before its looper
        // ends.
        if (mHandler != null)
            mHandler.getLooper().quitSafely();
        stopSelf();
        super.onDestroy();
    }

    /**
     * The broadcast is local to this app's process and carries only the action "send"; receivers
     * tell the overlay state from PersistentFlags.
     */
    public void sendBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("send"));
    }


    private void setUpAndStartOVerlay() {
        Log.d("called", "Oncreate");
        PersistentFlags.setOverlayisvisible(true);
        floatingFaceBubble = new ImageView(this);
        floatingFaceBubble.setImageResource(R.mipmap.ic_launcher);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Real metrics include the status and navigation bars, so the mirrored capture covers the
        // whole screen.
        metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        mDensity = metrics.densityDpi;
        width = metrics.widthPixels;
        height = metrics.heightPixels;

        // From API 26 an overlay window must use TYPE_APPLICATION_OVERLAY; earlier levels use
        // TYPE_PHONE.
        int LAYOUT_FLAG;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

        }

        // The window wraps the icon's size, and FLAG_NOT_FOCUSABLE sends key input to the app
        // underneath.
        final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With TOP|START gravity, x and y are offsets from the top-left corner, so the drag code
        // can add raw finger deltas to them directly.
        myParams.gravity = Gravity.TOP | Gravity.START;
        myParams.x = 0;
        myParams.y = 100;
        //Add the view to the window
        try {
            // If this fails, a toast is shown and the bubble has no parent, which is what
            // onDestroy checks before removing it.
            windowManager.addView(floatingFaceBubble, myParams);

        } catch (SecurityException | WindowManager.BadTokenException se) {
            Toast.makeText(getApplicationContext(), "Please permit drawing over other apps permission in your Settings", Toast.LENGTH_LONG).show();
        }

        // Background looper thread whose handler receives the image callbacks
        final Thread mythread = new Thread()
        {
            @Override
            public void run() {
                Looper.prepare();
                mHandler = new Handler();
                Looper.loop();
            }
        };
        mythread.start();


        try {


            floatingFaceBubble.setOnTouchListener(new View.OnTouchListener() {
                // sensitivity is the movement threshold in raw pixels that separates a tap from a
                // drag.
                private int initialX, initialY, sensitivity = 12;
                private float initialTouchX, initialTouchY;
                private long touchStartTime = 0;


                // A long press posts DisplayNotification with 0 on the capture thread if a
                // notification is visible, or else clears the global flag. Either way it vibrates
                // for 100 ms and stops the service.
                View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View view) {
                            Log.d("notification is visible",PersistentFlags.getNotificatonisvisible().toString());
                            if (PersistentFlags.getNotificatonisvisible()) {
                                mHandler.post(new DisplayNotification(myapplication.getContext(),0));
                            }else{
                                PersistentFlags.setGlobalflag(false);
                            }
                        Vibrator v = (Vibrator) myapplication.getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(100);
                        stopSelf();
                      return true;
                    }
                };
                @Override
                public boolean onTouch(final View v, MotionEvent motionEvent) {
                    // Every touch restores full opacity; ACTION_UP sets alpha 80, so the resting
                    // bubble is faded.
                    floatingFaceBubble.setImageAlpha(255);

                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // The listener is attached on each press, so long-press detection
                            // starts from this down event.
                            floatingFaceBubble.setOnLongClickListener(longClickListener);
                            touchStartTime = System.currentTimeMillis();
                            initialX = myParams.x;
                            initialY = myParams.y;
                            initialTouchX = motionEvent.getRawX();
                            initialTouchY = motionEvent.getRawY();
                            // Hiding the bubble on press keeps it out of the captured frame. Any
                            // move past the threshold shows it again, so its visibility at release
                            // tells a tap from a drag.
                            floatingFaceBubble.setVisibility(View.INVISIBLE);
                            break;
                        case MotionEvent.ACTION_UP:
                            floatingFaceBubble.setImageAlpha(80);
                            // This branch is entered when either the horizontal or the vertical
                            // movement is under 12 px. For example, a drag of 40 px across and 5
                            // px down enters it, but the visibility check below skips the capture
                            // because the move made the bubble visible.
                            if (initialTouchX == motionEvent.getRawX() ||
                                    Math.abs(initialTouchX - motionEvent.getRawX()) < sensitivity ||
                                            Math.abs(initialTouchY - motionEvent.getRawY()) < sensitivity) {

                                Log.d("error", "View invisble executed");

                                // Still invisible means the touch was a tap, not a drag
                                if (floatingFaceBubble.getVisibility() == View.INVISIBLE) {
                                    Log.d("1", String.valueOf(13));
                                    createDisplay();
                                }
                            }
                            break;
                        // The bubble follows the finger: starting at (0,100), a finger moving from
                        // (30,130) to (80,150) puts it at (50,120). Returning true consumes moves,
                        // while down and up return false, so the view's own touch handling still
                        // runs and detects the long press.
                        case MotionEvent.ACTION_MOVE:
                            if (Math.abs(initialTouchX - motionEvent.getRawX()) > sensitivity ||
                                    Math.abs(initialTouchY - motionEvent.getRawY()) > sensitivity) {
                                floatingFaceBubble.setVisibility(View.VISIBLE);

                                floatingFaceBubble.cancelLongPress();
                            }
                            myParams.x = initialX + (int) (motionEvent.getRawX() - initialTouchX);
                            myParams.y = initialY + (int) (motionEvent.getRawY() - initialTouchY);
                            windowManager.updateViewLayout(v, myParams);
                            return true;
                    }

                    return false;
                }

            });
        }catch(Exception e){
            Log.d("caught exception","exception");
            e.printStackTrace();
        }
        Log.d("error", "Service Oncreate completed");
    }


    /**
     * With a projection, this builds a reader of width×height RGBA_8888 frames holding at most two
     * images. It resets the counter, attaches the listener and creates an auto-mirror virtual
     * display that draws into the reader's surface. Without a projection, a new thread does the
     * same once the permission step signals.
     */
    public void createDisplay() {

        // The listener sets mediaProjection back to null after every capture, so each tap normally
        // requests a projection again.
        if(mediaProjection == null) {
            Singelton.getScreenshotPermission();
            mediaProjection = Singelton.getData();
        }

        if(mediaProjection != null) {
            mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imagelistenercounter=0;
            setImageListener();
            virtualDisplay = mediaProjection.createVirtualDisplay(
                    "screen-mirror",
                    width, height, mDensity,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    mImageReader.getSurface(), null, null);
            Log.d("4", String.valueOf(13));
        }
        else {
            // Wait until the screen capture permission has been granted
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This thread blocks until other code calls notify on Singelton.sharedLock,
                    // then repeats the request and builds the capture pipeline from this thread.
                    synchronized (Singelton.sharedLock) {
                        try {
                            Singelton.sharedLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    Singelton.getScreenshotPermission();
                    mediaProjection = Singelton.getData();


                    mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
                    imagelistenercounter = 0;
                    setImageListener();

                    virtualDisplay = mediaProjection.createVirtualDisplay("screen-mirror",
                            width, height, mDensity, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            mImageReader.getSurface(), null, null);
                    Log.d("5", String.valueOf(13));
                }
            }).start();

        }

    }

    /**
     * Each enqueued job only starts MyService.
     */
    @Override
    public void onHandleWork(Intent intent) {
startService(new Intent(this,MyService.class));
    }

    public static void enqueueWork(Context context,Intent intent)
    {
        // JobIntentService requires every piece of work for one service class to use the same job
        // id; this one is 9418.
        enqueueWork(context,MyJobIntentService.class,9418,intent);
    }



    public void setImageListener() {
        // Frame callbacks are delivered on mHandler's looper, the background thread started in
        // setUpAndStartOVerlay.
        mImageReader.setOnImageAvailableListener(newImageListener,mHandler);
    };
    ImageReader.OnImageAvailableListener newImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
                Log.d("tag2", image + "");

                // The capture is taken from the second delivered frame
                if (imagelistenercounter < 2) {
                    // acquireLatestImage returns null when no new frame is ready; a non-null
                    // result replaces the stored image.
                    Image limage = reader.acquireLatestImage();
                    if (limage != null) {
                        image = limage;
                    }
                    if (image == null) {
                        image = reader.acquireLatestImage();
                        Log.d("tag", image + " ");
                    }
                    imagelistenercounter++;
                    Log.d("tag", "" + imagelistenercounter);
                }
                // The first callback stops here, and processing begins once the counter has
                // reached 2.
                if (imagelistenercounter != 2) {
                    return;
                }
                // The frame is taken, so the bubble, hidden on touch down, shows again.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // View changes must run on the main thread, so this is posted to the main
                        // looper from the capture thread.
                        floatingFaceBubble.setVisibility(View.VISIBLE);
                    }
                });

                if(image == null){
                    return;
                }

                // RGBA_8888 images have one plane holding all four channels.
                Image.Plane[] planes = image.getPlanes();
                if(planes[0].getBuffer() == null) {
                    Toast.makeText(getApplicationContext(), "Sorry something went wrong2", Toast.LENGTH_SHORT).show();
                    return;

                }


                // Create bitmap
                int pixelStride = planes[0].getPixelStride();
                int rowStride = planes[0].getRowStride();
                // Rows can be padded past the visible width. With width 1080, pixelStride 4 and
                // rowStride 4352, the padding is 32 bytes, so bitmapWidth is 1080 + 8 = 1088. A
                // bitmap 1088 wide matches the buffer's row layout for the raw copy, and it is
                // then cropped back to 1080.
                int rowPadding = rowStride - pixelStride *width;
                int bitmapWidth = width + rowPadding/pixelStride;
                Log.d("8", String.valueOf(image.getWidth()));
                ByteBuffer buffer = planes[0].getBuffer();
                // ARGB_8888 bitmaps store pixels as four bytes in the same order as an RGBA_8888
                // buffer, so the bytes are copied unchanged.
                Bitmap bitmap =Bitmap.createBitmap(bitmapWidth, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(buffer);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
                //  Save bitmap to file
                Log.d("9", String.valueOf(13));
                String name =System.currentTimeMillis()+".png";
                count++;
                // The folder sits at the external storage root; mkdir creates only this last
                // level, and both branches point file at the same timestamped name.
                File dir=new File(Environment.getExternalStorageDirectory(),"TempImage");
                if(!dir.exists()){
                    dir.mkdir();
                    file=new File(dir,name);

                }else{
                    file=new File(dir,name);
                }

                Log.i("xxxxxxxxxxxxxxxxxxxxx","image saved in"+ dir+"/"+name);
                FileOutputStream output;
                try {
                    // If the file cannot be opened or written, the global flag is cleared,
                    // MyService is stopped and every capture resource is released before
                    // returning.
                    output = new FileOutputStream(file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.close();
                    }catch (Exception e){
                        Log.d("FilenotfoundException","exception");
                        e.printStackTrace();
                        PersistentFlags.setGlobalflag(false);
                        stopService(new Intent(getApplicationContext(), MyService.class));
                        Log.i("YAyyyyy","image saved in"+ dir+name);
                        image.close();
                        reader.close();
                        virtualDisplay.release();
                        Log.d("10", String.valueOf(13));
                        mediaProjection.stop();
                        mediaProjection=null;
                        return;
                    }
                }catch( FileNotFoundException e){
                    Log.d("FilenotfoundException","exception");
                    e.printStackTrace();
                    PersistentFlags.setGlobalflag(false);
                    stopService(new Intent(getApplicationContext(), MyService.class));
                    Log.i("YAyyyyy","image saved in"+ dir+name);
                    image.close();
                    reader.close();
                    virtualDisplay.release();
                    Log.d("10", String.valueOf(13));
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaProjection.stop();
                    }
                    mediaProjection=null;
                    return;
                }

                // On success the image, reader and virtual display are released and the projection
                // is stopped and nulled, so the next tap starts a fresh capture.
                Log.i("YAyyyyy","image saved in"+ dir+name);
                image.close();
                reader.close();
                virtualDisplay.release();
                Log.d("10", String.valueOf(13));
                mediaProjection.stop();
                mediaProjection=null;
            }
        };

    /**
     * Returning null means clients cannot bind; the service is used only through start and enqueue
     * calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
