/*
 * Starts the app's launcher screen on the Robolectric host from a main method and saves what it
 * shows. JUnitCore runs the single test in App. That test resolves the launcher activity of the
 * app's own package, sets it up and lets the main looper run. It then draws the window, plus any
 * showing dialog centred over it, into target/start.png and prints the dialog's texts. The exit
 * status is 0 only if that test passed.
 */
package dorlarix.full.screen.dorlarix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app on the Robolectric host (README: mvn -B test-compile exec:exec@start). */
public class Start {
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(App.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = myapplication.class)
    public static class App {
        @Test
        public void launch() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveActivity(launcher, 0);
            // Loads the resolved class by name, so whichever activity the manifest marks as
            // launcher is the one built, not a fixed one.
            Class<? extends Activity> front = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(front, launcher).setup().get();
            // Runs work the activity posted during setup, so its effects are on screen before
            // drawing.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("In front: " + activity.getClass().getName());

            View screen = activity.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shot);
            screen.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("Dialog:" + texts(window));
                // Centres the dialog: for a 480-wide screen and a 400-wide dialog, the canvas
                // moves right by (480 - 400) / 2 = 40.
                canvas.translate((shot.getWidth() - window.getWidth()) / 2f, (shot.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
            }
            // Relative to the working directory.
            File png = new File("target/start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen: " + png.getAbsolutePath());
        }

        /**
         * Gathers the text of every TextView under a view, depth first, each as " [text]"; a
         * TextView's own children are not searched, and any other leaf gives an empty string.
         */
        private static String texts(View view) {
            if (view instanceof TextView)
                return " [" + ((TextView) view).getText() + "]";
            StringBuilder texts = new StringBuilder();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
            return texts.toString();
        }
    }
}
