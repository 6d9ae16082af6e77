/*
 * Robolectric tests that drive the app's screens on the JVM host. Each test writes PNG pictures,
 * and sometimes empty .mp4 files, into the TempImage folder on the shadowed external storage. It
 * then starts an activity, clicks its views and checks the intents, services, files, toasts and
 * bitmaps that come out. The helpers picture, next and shown build those inputs and read the
 * results.
 */
package dorlarix.full.screen.dorlarix;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;

import com.squareup.picasso.Request;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder the screens read shots from; picture creates it on first use, so a test that
     * writes no picture finds no folder there.
     */
    final File tempImage = new File(Environment.getExternalStorageDirectory(), "TempImage");

    /**
     * A picture of one flat colour, so a test can tell from the pixel sizes of a result which
     * inputs were used and how.
     */
    File picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return picture(name, bitmap);
    }

    /**
     * PNG is lossless, so the quality argument has no effect and the file decodes back to exactly
     * this bitmap.
     */
    File picture(String name, Bitmap bitmap) throws Exception {
        tempImage.mkdirs();
        File file = new File(tempImage, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Class name of the next activity started from the given one; with none started, the chained
     * call throws NullPointerException.
     */
    static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Bitmap currently set on an image view; a drawable of another kind throws ClassCastException.
     */
    static Bitmap shown(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void mainStoresGrantedCaptureAndStartsBubbles() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Switch floating = main.findViewById(R.id.switch_screenshot);
        Thread waiting = new Thread(() -> {
            synchronized (Singelton.sharedLock) {
                try {
                    Singelton.sharedLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        });
        waiting.start();
        // The wait must begin before the click, or a notify sent first would be lost and the join
        // below would time out.
        while (waiting.getState() != Thread.State.WAITING)
            Thread.sleep(5);

        floating.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Answers the permission request with RESULT_OK and a data intent whose action marks it,
        // so later steps can check that this same intent is passed on.
        shadowOf(main).receiveResult(asked.intent, Activity.RESULT_OK, new Intent("granted"));
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertTrue(PersistentFlags.getGlobalflag());
        assertEquals(MyJobIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        MediaProjectionManager manager = mock(MediaProjectionManager.class);
        MediaProjection projection = mock(MediaProjection.class);
        // The mock gives the projection only for RESULT_OK with the marked intent and null for
        // anything else, so assertSame proves that the stored code and data were those from the
        // grant.
        when(manager.getMediaProjection(eq(Activity.RESULT_OK), argThat(data -> "granted".equals(data.getAction()))))
                .thenReturn(projection);
        Singelton.putmanger(manager);
        Singelton.getScreenshotPermission();
        assertSame(projection, Singelton.getData());
    }

    @Test
    public void mainRefusedStartsNothingAndOffSendsDestroy() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        Switch floating = main.findViewById(R.id.switch_screenshot);
        floating.performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(floating.isChecked());
        assertFalse(PersistentFlags.getGlobalflag());
        assertNull(shadowOf(app).getNextStartedService());

        PersistentFlags.setGlobalflag(true);
        // LocalBroadcastManager delivers through a handler on the main looper, so nothing reaches
        // the receiver until the looper is idled.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("send"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(floating.isChecked());
        // Turning the switch off is expected to start the service with a destroy extra set to
        // true.
        floating.performClick();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("destroy", false));

        main.findViewById(R.id.btn_record).performClick();
        assertTrue(shadowOf(app).getNextStartedService().hasExtra("startRecording"));
        main.findViewById(R.id.btn_stop_record).performClick();
        assertTrue(shadowOf(app).getNextStartedService().hasExtra("stopRecording"));
    }

    @Test
    public void galleryListsTempImageAndOpensCombineAndCrop() throws Exception {
        picture("1.png", 10, 10, Color.RED);
        assertTrue(new File(tempImage, "capture_1.mp4").createNewFile());
        ImageViewActivity gallery = Robolectric.setupActivity(ImageViewActivity.class);
        // One row for the picture and one for the recording: 2 children.
        assertEquals(2, ((LinearLayout) gallery.findViewById(R.id.lin_images)).getChildCount());
        gallery.findViewById(R.id.btn_combine).performClick();
        assertEquals(CombineScreenShotActivity.class.getName(), next(gallery));
        gallery.findViewById(R.id.btn_crop).performClick();
        assertEquals(CropActivity.class.getName(), next(gallery));
    }

    @Test
    public void videoHandlerTakesOnlyVideoUris() {
        VideoRequestHandler handler = new VideoRequestHandler();
        assertTrue(handler.canHandleRequest(new Request.Builder(Uri.parse("video:/sdcard/TempImage/a.mp4")).build()));
        assertFalse(handler.canHandleRequest(new Request.Builder(Uri.parse("file:///sdcard/TempImage/a.png")).build()));
    }

    @Test
    public void combineJoinsSavesAndShowsTheImage() throws Exception {
        picture("1.png", 40, 30, Color.RED);
        picture("2.png", 20, 50, Color.BLUE);
        CombineScreenShotActivity combine = Robolectric.setupActivity(CombineScreenShotActivity.class);
        ImageView combined = combine.findViewById(R.id.img_combineimg);
        shadowOf(Looper.getMainLooper()).idle();
        int screenHeight = combine.getWindow().getDecorView().getHeight();
        // Both the combined image and the save control must have height and lie wholly inside the
        // window, so neither is pushed off screen.
        for (View view : new View[]{combined, combine.findViewById(R.id.lin_save)}) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            assertTrue(view.getHeight() > 0);
            assertTrue(at[1] >= 0 && at[1] + view.getHeight() <= screenHeight);
        }
        // Side by side with a 5-pixel gap: width 40 + 5 + 20 = 65, and height is the taller
        // picture's 50.
        assertEquals(65, shown(combined).getWidth());
        assertEquals(50, shown(combined).getHeight());

        ((SeekBar) combine.findViewById(R.id.seekbar)).setProgress(10);
        // With the seekbar at 10 and the vertical layout, height is 30 + 10 + 50 = 90 and width is
        // the wider picture's 40, so the seekbar value becomes the gap.
        combine.findViewById(R.id.lin_vertical).performClick();
        assertEquals(40, shown(combined).getWidth());
        assertEquals(90, shown(combined).getHeight());

        combine.findViewById(R.id.lin_save).performClick();
        // Saving is expected to empty TempImage and leave exactly one JPEG named Image- plus
        // digits in Longshot, whose name SaveActivity receives as filepath.
        assertEquals(0, tempImage.list().length);
        File[] saved = new File(Environment.getExternalStorageDirectory(), "Longshot").listFiles();
        assertEquals(1, saved.length);
        Intent opened = shadowOf(combine).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(saved[0].getName(), opened.getStringExtra("filepath"));
        assertTrue(saved[0].getName().matches("Image-\\d+\\.jpg"));

        // Starts SaveActivity with the very intent the combine screen sent, and checks that it
        // shows the 40 by 90 result.
        SaveActivity save = Robolectric.buildActivity(SaveActivity.class, opened).setup().get();
        Bitmap savedImage = shown(save.findViewById(R.id.img_saved));
        assertEquals(40, savedImage.getWidth());
        assertEquals(90, savedImage.getHeight());
    }

    @Test
    public void combineLeavesOutWhatIsNoPictureAndKeepsTheShotsWhenSaveFails() throws Exception {
        CombineScreenShotActivity combine = Robolectric.setupActivity(CombineScreenShotActivity.class); // no TempImage yet
        // With no folder, the view holds a BitmapDrawable with no bitmap; a view with no drawable
        // at all would make shown throw instead.
        assertNull(shown(combine.findViewById(R.id.img_combineimg)));

        picture("1.png", 40, 30, Color.RED);
        assertTrue(new File(tempImage, "capture_1.mp4").createNewFile()); // a recording
        combine = Robolectric.setupActivity(CombineScreenShotActivity.class);
        // The recording is left out: the result is only the 40-pixel-wide picture.
        assertEquals(40, shown(combine.findViewById(R.id.img_combineimg)).getWidth());

        // A plain file named Longshot blocks creating the folder, so saving fails: both TempImage
        // files must remain, no screen opens and a toast explains.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Longshot").createNewFile()); // a file where the folder should be
        combine.findViewById(R.id.lin_save).performClick();
        assertEquals(2, tempImage.list().length);
        assertNull(shadowOf(combine).getNextStartedActivity());
        assertEquals("Sorry, the image could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cropStartsOneCropPerFileAndHandlesTheAnswer() throws Exception {
        // Left half red, right half blue, 40 by 40, so the crop's columns can be told apart from
        // its pixels.
        Bitmap halves = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        Canvas rightHalf = new Canvas(halves);
        rightHalf.clipRect(20, 0, 40, 40);
        rightHalf.drawColor(Color.BLUE);
        picture("1.png", halves);
        picture("2.png", 10, 10, Color.BLUE);
        CropActivity crop = Robolectric.setupActivity(CropActivity.class);
        ShadowActivity.IntentForResult first = shadowOf(crop).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult second = shadowOf(crop).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, second.requestCode);
        assertNull(shadowOf(crop).getNextStartedActivityForResult());

        UCropActivity screen = Robolectric.buildActivity(UCropActivity.class, first.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The stub crop screen's layout: the image first, the confirm button second.
        ViewGroup cropScreen = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ImageView image = (ImageView) cropScreen.getChildAt(0);
        float[] drag = {10, 5, 30, 35};
        // The drag is given in image pixels, from (10,5) to (30,35), and mapped to view
        // coordinates through the image matrix, since the crop view maps touches back the other
        // way.
        image.getImageMatrix().mapPoints(drag);
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, drag[0], drag[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, drag[2], drag[3], 0));
        cropScreen.getChildAt(1).performClick();
        Intent answer = shadowOf(screen).getResultIntent();
        shadowOf(crop).receiveResult(first.intent, shadowOf(screen).getResultCode(), answer);
        String cropped = UCrop.getOutput(answer).getPath();
        Bitmap result = BitmapFactory.decodeFile(cropped);
        // The chosen rectangle is 20 by 30; pixel (5,15) is image (15,20), left of column 20 and
        // so red, and pixel (15,15) is image (25,20), so blue.
        assertEquals(20, result.getWidth());
        assertEquals(30, result.getHeight());
        assertEquals(Color.RED, result.getPixel(5, 15));
        assertEquals(Color.BLUE, result.getPixel(15, 15));
        // The cropped file is expected to be handed to the media scanner.
        assertEquals(cropped, ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertTrue(crop.isFinishing());

        crop = Robolectric.setupActivity(CropActivity.class);
        screen = Robolectric.buildActivity(UCropActivity.class, second.intent).setup().get();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The screens stack: the top one, the last file's, answers first.
        shadowOf(crop).receiveResult(first.intent, Activity.RESULT_OK, answer);
        shadowOf(crop).receiveResult(second.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // After the first file's crop and the second's cancel, one file is expected in TempImage,
        // the cropped output must still exist and the activity must finish.
        assertEquals(1, tempImage.list().length);
        assertTrue(new File(cropped).exists());
        assertTrue(crop.isFinishing());
    }
}
