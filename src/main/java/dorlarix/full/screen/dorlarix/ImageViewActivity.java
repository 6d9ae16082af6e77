/*
 * Builds a vertical gallery from whatever files sit in the TempImage folder on external storage.
 * The gallery is rebuilt on each resume, so captures made while another screen was open show up on
 * return. Names ending in .mp4 go to Picasso as a URI with VideoRequestHandler's scheme, and every
 * other file is loaded directly. The two buttons open the combine and crop screens.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Lists what is in TempImage: screenshots by file, recordings by a "video:" URI so that
 * VideoRequestHandler makes their thumbnails.
 */
public class ImageViewActivity extends AppCompatActivity {

    LinearLayout lin_images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        lin_images = findViewById(R.id.lin_images);

        findViewById(R.id.btn_combine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ImageViewActivity.this, CombineScreenShotActivity.class));
            }
        });
        findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ImageViewActivity.this, CropActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps each resume from adding the same images a second time.
        lin_images.removeAllViews();
        File[] files = new File(Environment.getExternalStorageDirectory(), "TempImage").listFiles();
        // listFiles gives null when the folder is missing or is not a directory, which leaves the
        // gallery empty.
        if (files == null)
            return;
        for (File file : files) {
            ImageView imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            lin_images.addView(imageView);
            // The URI is the scheme, a colon, then the file's full path. The extension test is
            // case sensitive, so a name ending in .MP4 is loaded as an image file.
            if (file.getName().endsWith(".mp4"))
                Picasso.with(this).load(Uri.parse(VideoRequestHandler.SCHEME_VIDEO + ":" + file.getPath())).into(imageView);
            else
                Picasso.with(this).load(file).into(imageView);
        }
    }
}
