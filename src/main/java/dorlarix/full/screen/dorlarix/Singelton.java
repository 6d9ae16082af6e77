/*
 * Static store shared across the app for the MediaProjectionManager, the screen capture permission
 * result Intent, the current MediaProjection and an ImageView. Before getScreenshotPermission can
 * build a projection, putmanger and setScreenshotPermission must have been called. getData then
 * returns that projection, or null. The flags and sharedLock are exposed for coordination, but
 * nothing here reads or locks on them.
 */
package dorlarix.full.screen.dorlarix;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.widget.ImageView;

public class Singelton
{
    private static Intent screenshotPermission=null;
    private static MediaProjectionManager mediaProjectionManager;
    private static MediaProjection mediaProjection;
    private static ImageView imageView;
    /**
     * All three flags start false, because each one copies the previous one's value.
     */
    private static Boolean globalflag = false;
    private static Boolean notificatonisvisible = globalflag;
    private static Boolean overlayisvisible = notificatonisvisible;
    public static final Object sharedLock = new Object();
    public static MediaProjection getData()
    {
        return mediaProjection;
    }
    public static void putmanger(MediaProjectionManager mg)
    {
        mediaProjectionManager = mg;
    }
    protected static void setScreenshotPermission(Intent permission)
    {
        screenshotPermission = permission;
        if(screenshotPermission == null)
        {
            Log.d("screenshotpermisson", "setScreenshotPermission: is null ");
        }
    }
    /**
     * Replaces any existing projection with a new one built from the stored permission result;
     * does nothing when no permission is stored. If the system refuses, the projection stays null
     * and the error is logged.
     */
    public static void getScreenshotPermission() {
        try {

            if (screenshotPermission != null) {
                Log.d("screenshotpermisson", "screenshotPermission != null ");

                if (mediaProjection != null) {
                    Log.d("mediaprojection", "mediaprojection != null ");
                    // The old projection is stopped before it is replaced, so two never run at
                    // once.
                    mediaProjection.stop();
                    mediaProjection = null;
                }
                // A clone is passed, so the stored Intent stays reusable for later calls; a
                // missing manager throws a NullPointerException, which the RuntimeException catch
                // also handles.
                mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) screenshotPermission.clone());
                Log.d("error", "mediaProjection created");
            }
        } catch (RuntimeException e) {
            Log.e("screenshotpermisson", "getScreenshotPermission: no projection", e);
        }
    }

    protected static ImageView getImage()
    {
        return imageView;
    }

    protected static void setImage(ImageView imageView1) {
        imageView = imageView1;
    }
}
