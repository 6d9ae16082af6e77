/*
 * Builds the file path once in onCreate, then decodes the whole image on the main thread and puts
 * it into the layout's ImageView.
 */
package dorlarix.full.screen.dorlarix;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import java.io.File;

/**
 * Shows the image that CombineScreenShotActivity saved; the "filepath" extra is the file name
 * under Longshot.
 */
public class SaveActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save);
        File file = new File(Environment.getExternalStorageDirectory() + "/Longshot", getIntent().getStringExtra("filepath"));
        ImageView img_saved = findViewById(R.id.img_saved);
        // decodeFile returns null for a missing or unreadable file, which leaves the ImageView
        // empty.
        img_saved.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }
}
