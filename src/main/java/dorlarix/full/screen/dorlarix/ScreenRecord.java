/*
 * Records the screen from a MediaProjection into an MP4 file in a "TempImage" folder on external
 * storage. The constructor configures and prepares the MediaRecorder at once. shareScreen then
 * shows a three-step countdown in a centred overlay window, and when it ends it posts a
 * notification, mirrors the screen into the recorder's surface through a virtual display and
 * starts recording. stopScreenSharing acts only before that display exists. Window and
 * notification work is posted to a Handler on the main looper, so these methods can run on another
 * thread.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ScreenRecord 
{
    private static final String TAG = "MainActivity";
    private int DISPLAY_HEIGHT=1280;
    private int DISPLAY_WIDTH =720;
    public MediaRecorder mMediaRecorder;
    private MediaProjectionManager mProjectionManager;
    private int mScreenDensity;
    private MediaProjection mMediaProjection;
    public VirtualDisplay mVirtualDisplay;
    private static final int PERMISSION_CODE = 1;
    String filepath;
    /**
     * Set only when prepare succeeds; read at the end of the countdown to decide whether to start.
     */
    boolean prepared;
    CountDownAnimation countDownAnimation;
    public TextView textView;
    Handler handler;
    ScreenRecord(int width,int height,int scrDensity,MediaProjection mediaProjection)
    {
        // The size must be stored before initRecorder, which passes it to setVideoSize and later
        // to the virtual display.
        DISPLAY_HEIGHT=height;
        DISPLAY_WIDTH=width;
        mScreenDensity=scrDensity;
        mMediaProjection=mediaProjection;
        handler=new Handler(Looper.getMainLooper());
        // Sources, format, encoders, size and output are all set here, in the order MediaRecorder
        // requires before prepare.
        initRecorder();
        // After a prepare failure the recorder is not started; the countdown's end says so.
        prepareRecorder();
    }

    public void shareScreen()
    {
                        setUpAndStartOVerlay();
                        // The overlay TextView has to exist first, because the countdown draws
                        // into it; counting starts at 3.
                        countDownAnimation=new CountDownAnimation(textView,3);
                        countDownAnimation.start();
                        countDownAnimation.setCountDownListener(new CountDownAnimation.CountDownListener() 
                        {
                            @Override
                            public void onCountDownEnd(CountDownAnimation animation) 
                            {
                                if (!prepared) {
                                    Toast.makeText(myapplication.getContext(), "Sorry, the recording could not start", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                handler.post(new DisplayNotification(myapplication.getContext(),true));
                                  // The recorder's surface is only usable after a successful
                                  // prepare, so this runs only past the prepared check; the
                                  // display starts drawing into it before start is called.
                                  mVirtualDisplay = createVirtualDisplay();
                                  mMediaRecorder.start();
                            }
                        });
    }

    /**
     * Once recording has started (mVirtualDisplay set), this method does nothing; MyService stops
     * the recorder and releases the display through the public fields.
     */
    public void stopScreenSharing()
    {
        // Only when recording never started: cancel the countdown and remove the empty output file
        if(mVirtualDisplay==null) {
            countDownAnimation.cancel();
            Log.d("cancelled", "" + mMediaRecorder);
            // No output path (storage not mounted): there is no file to remove.
            if (filepath == null)
                return;
            // Deletion tries the plain path, then the canonical path, then deleteFile with the
            // bare name, which looks in the app's private files directory.
            File file=new File(filepath);
            file.delete();
            if (file.exists()) {
                try {
                    file.getCanonicalFile().delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (file.exists()) {
                    myapplication.getContext().deleteFile(file.getName());
                }
            }
        }
    }

    public VirtualDisplay createVirtualDisplay() {
        Log.d("mediaProject",mMediaProjection.toString());
        // The virtual display matches the video size, so frames fill the encoder input without
        // rescaling.
        return mMediaProjection.createVirtualDisplay("screen-video",
                DISPLAY_WIDTH, DISPLAY_HEIGHT, mScreenDensity,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mMediaRecorder.getSurface(), null, null);
    }


    private void prepareRecorder() {
        try {
            mMediaRecorder.prepare();
            prepared = true;
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
        }
    }
    private String getFilePath() {
        // Two calls within the same second get the same file name, since the name only has second
        // precision.
        final String directory = Environment.getExternalStorageDirectory() + File.separator + "TempImage";
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        final File dir = new File(directory);
        boolean success = true;
        if (!dir.exists()) {
            // mkdir creates only the last folder; the external storage root has to exist already.
            success = dir.mkdir();
        }
        if (success) {
            // Gives a name like TempImage/capture_<yyyy-MM-dd_HH-mm-ss>.mp4.
            return directory + File.separator + "capture_"+getCurSysDate()+".mp4";
        } else {
            return null;
        }
    }
    private String getCurSysDate() {
        return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    }
    private void initRecorder() {
        // Configures only once; later calls keep the existing recorder and output path.
        if(mMediaRecorder==null) {
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            // 15 * 1000000 = 15,000,000 bits per second, that is 15 Mbps.
            mMediaRecorder.setVideoEncodingBitRate(15 * 1000000);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoFrameRate(60);
            mMediaRecorder.setVideoSize(DISPLAY_WIDTH, DISPLAY_HEIGHT);
            filepath=getFilePath();
            mMediaRecorder.setOutputFile(filepath);
        }
    }
    private void setUpAndStartOVerlay()
    {
        textView=new TextView(myapplication.getContext());
        textView.setTextSize(80);
        textView.setTextColor(myapplication.getContext().getResources().getColor(R.color.colorPrimary));
        final WindowManager windowManager = (WindowManager) myapplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        int LAYOUT_FLAG;
        // From Android O onward overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE. Both need the draw-over-other-apps permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else
        {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }
        final WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        myParams.gravity = Gravity.CENTER;
        // Adding the view is posted to the main looper, because window changes must happen on the
        // UI thread.
        handler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                windowManager.addView(textView,myParams);
            }
        });
    }
}
