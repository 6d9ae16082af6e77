/*
 * Opens a uCrop screen for each file in TempImage, with free-form cropping and the bottom controls
 * hidden; each crop is written back over its own source file. Every crop answer takes the last
 * path off f. A successful crop is passed to the media scanner, while a cancelled one deletes that
 * screenshot. Any crop answer ends this activity.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.util.ArrayList;

public class CropActivity extends AppCompatActivity {

    Uri imageUri;
    UCrop.Options options;
    File[] listFile;
    /**
     * Paths in listFiles order; each crop answer removes one from the end.
     */
    ArrayList<String> f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop2);

        f = new ArrayList<>();

        File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/TempImage/");
        if (directory.isDirectory()) {

            listFile = directory.listFiles();

            for (int i = 0; i < listFile.length; i++) {
                f.add(listFile[i].getAbsolutePath());
            }

            options = new UCrop.Options();
            options.setFreeStyleCropEnabled(true);
            options.setHideBottomControls(true);
            options.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
            options.setToolbarColor(getResources().getColor(R.color.colorPrimary));
            options.setToolbarTitle("Crop");

            // Each start() launches its own crop screen; with several files they stack, so their
            // answers come back last file first.
            for (int i = 0; i < f.size(); i++) {
                imageUri = Uri.parse("file://" + f.get(i));

                // The same Uri is both source and destination, so the cropped image replaces the
                // original file.
                UCrop.of(imageUri, imageUri)
                        .withOptions(options)
                        .start(this);
            }


        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each answer is for the file on top of the stack of screens still open.
        if (requestCode == UCrop.REQUEST_CROP) {
            // Popped before the result checks, so the cancel branch below deletes the file that
            // matches this answer.
            imageUri = Uri.parse("file://" + f.remove(f.size() - 1));
        }
        if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                MediaScannerConnection.scanFile(this,
                        new String[]{resultUri.getPath()}, new String[]{"image/png", "video/mp4"}, null);
            }
            finish();
        } else if (resultCode == UCrop.RESULT_ERROR) {

            finish();
        } else if (requestCode == UCrop.REQUEST_CROP) {
            // A result that is neither OK nor an error, such as a cancel, deletes the uncropped
            // screenshot.
            File file = new File(imageUri.getPath());
            file.delete();
            finish();
        }
    }
}
