/*
 * Loads the files in the TempImage folder on external storage and decodes each one into a bitmap
 * capped in size. It joins them into one image, side by side at first or stacked on a tap, with a
 * gap chosen on the seekbar. The merged result lives in the static unionBitmap, which the preview
 * shows. save() writes that image as a JPEG under Longshot, then empties TempImage and opens
 * SaveActivity. Save and Back show the interstitial first when one is loaded, and ad_code tells
 * the close listener which of the two to finish. Whenever the stored ads_const is not 0, ad
 * requests carry the non-personalised extra.
 */
package dorlarix.full.screen.dorlarix;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import dorlarix.full.screen.dorlarix.GreenApple.GreenApple_Const;

public class CombineScreenShotActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this screen; each merge replaces it, and it is null when no file
     * decoded.
     */
    public static Bitmap unionBitmap;

    RelativeLayout layout;
    ArrayList<Bitmap> bitmapArray;
    LinearLayout lin_save, lin_spacing, lin_vertical, lin_horizontal, lin_seekbarlayout, lin_back;
    /**
     * Gap in pixels between images, 5 to start; a seekbar change takes effect only at the next
     * layout tap.
     */
    int space = 5;
    InterstitialAd mInterstitialAd;

    ImageView img_combineimg;
    String fname, root;
    File file;
    SeekBar seekbar;
    ArrayList<Information> list;

    /**
     * ad_code 1 means save once the interstitial closes and 2 means finish; ads_const 0 asks for
     * personalised ads, any other value for non-personalised.
     */
    int ad_code, ads_const;

    public String[] allFiles;
    String path;

    SharedPreferences spref;


    /**
     * AdMob reads the "npa" = "1" extra as a request for non-personalised ads.
     */
    public Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Called once at start and again each time an interstitial closes, so a later Save or Back tap
     * can find a loaded ad.
     */
    private void requestNewInterstitial() {

        if (ads_const == 0) {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                    .build();
            mInterstitialAd.loadAd(adRequest);
        } else {
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("SEE_YOUR_LOGCAT_TO_GET_YOUR_DEVICE_ID")
                    .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                    .build();
            mInterstitialAd.loadAd(adRequest);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_combine_screen_shot);

        img_combineimg = findViewById(R.id.img_combineimg);
        lin_save = findViewById(R.id.lin_save);
        lin_spacing = findViewById(R.id.lin_spacing);
        lin_vertical = findViewById(R.id.lin_vertical);
        lin_horizontal = findViewById(R.id.lin_horizontal);
        seekbar = findViewById(R.id.seekbar);
        lin_seekbarlayout = findViewById(R.id.lin_seekbarlayout);
        lin_back = findViewById(R.id.lin_back);
        bitmapArray = new ArrayList<>();
        list = new ArrayList<>();
        root = Environment.getExternalStorageDirectory().toString();


        // A missing "ads_const" reads as 0.
        spref = getSharedPreferences("pref_ads", MODE_PRIVATE);
        ads_const = spref.getInt("ads_const", 0);

        layout = findViewById(R.id.adView);
        // Created even when AdMob is off; loadAd is then never called, so isLoaded stays false and
        // Save and Back act at once.
        mInterstitialAd = new InterstitialAd(CombineScreenShotActivity.this);

        if (GreenApple_Const.isActive_adMob) {

            // Any exception in the ad setup is swallowed, so the screen still opens and works
            // without ads.
            try {

                mInterstitialAd.setAdUnitId(GreenApple_Const.INTRESTITIAL_AD_PUB_ID);

                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {

                        requestNewInterstitial();

                        if (ad_code == 1) {
                            save();
                        }

                        if (ad_code == 2) {
                            finish();
                        }


                    }
                });

                requestNewInterstitial();

                if (ads_const == 0) {
                    AdView adView = new AdView(CombineScreenShotActivity.this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(GreenApple_Const.BANNER_AD_PUB_ID);
                    layout.addView(adView);
                    adView.loadAd(new AdRequest.Builder().build());
                } else {
                    AdView adView = new AdView(CombineScreenShotActivity.this);
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(GreenApple_Const.BANNER_AD_PUB_ID);
                    layout.addView(adView);
                    adView.loadAd(new AdRequest.Builder()
                            .addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle())
                            .build());
                }

            } catch (Exception e) {

            }
        }

        File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/TempImage/");

        // list() gives null when the folder is missing or unreadable; the names come in no
        // promised order.
        allFiles = directory.list();

        Log.d("peda", directory.getAbsolutePath());

        if (allFiles != null) {
            // Walking from the last index fills list in the reverse of the order list() returned.
            for (int i = allFiles.length - 1; i >= 0; i--) {

                path = Environment.getExternalStorageDirectory().getPath() + "/TempImage/" + allFiles[i];
                Log.d("all file path" + i, allFiles[i] + allFiles.length);
                Log.d("all file path" + i, path);
                list.add(new Information(path));

            }

        }

        for (int i = 0; i < list.size(); i++) {

            final Information information = list.get(i);

            // getBitmap returns null on an I/O error or for a file that is no picture (a recording);
            // such a file is left out of the merge.
            Bitmap bitmap = getBitmap(information.url);


            if (bitmap != null)
                bitmapArray.add(bitmap);
        }

        // With no pictures the merge gives null and nothing is shown.
        unionBitmap = mergeMultiplehoriz(bitmapArray, space);
        img_combineimg.setImageBitmap(unionBitmap);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only records the gap; the image is redrawn when Horizontal or Vertical is
                // tapped.
                space = i;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        lin_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set before show(), because onAdClosed reads it to decide between save() and
                // finish().
                ad_code = 1;

                if (mInterstitialAd == null) {
                    save();
                } else {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        save();
                    }
                }


            }
        });

        lin_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ad_code = 2;

                if (mInterstitialAd == null) {
                    finish();
                } else {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    } else {
                        finish();
                    }
                }


            }
        });

        lin_horizontal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lin_seekbarlayout.setVisibility(View.GONE);
                // Redraws with the current gap and hides the seekbar again.
                unionBitmap = mergeMultiplehoriz(bitmapArray, space);
                img_combineimg.setImageBitmap(unionBitmap);
            }
        });

        lin_vertical.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lin_seekbarlayout.setVisibility(View.GONE);
                // mergeMultiple reverses a copy of bitmapArray, so every vertical tap gives the
                // same order.
                unionBitmap = mergeMultiple(bitmapArray, space);
                img_combineimg.setImageBitmap(unionBitmap);
            }
        });

        lin_spacing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lin_seekbarlayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Holds one absolute file path from TempImage.
     */
    public class Information {
        String url;

        Information(String i) {
            this.url = i;
        }
    }

    /**
     * Reads the DATA column of the first row the resolver returns; the finally block closes the
     * cursor whether or not the read throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void save() {
        File myDir = new File(root + "/Longshot");
        myDir.mkdirs();
        Random generator = new Random();
        // The name comes from a random number below 10000; a name already taken moves on to the
        // next number, so an earlier saved image is never overwritten.
        int n = generator.nextInt(10000);
        // Example: n = 42 gives Image-42.jpg; if that exists, Image-43.jpg is tried, and probing
        // can run past 9999.
        fname = "Image-" + n + ".jpg";
        file = new File(myDir, fname);
        while (file.exists()) {
            fname = "Image-" + ++n + ".jpg";
            file = new File(myDir, fname);
        }
        // A false result from compress is turned into an exception, so it takes the same failure
        // path as an I/O error.
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!unionBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("JPEG not written");
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing was saved: the screenshots stay, and the user is told.
            Toast.makeText(this, "Sorry, the image could not be saved", Toast.LENGTH_SHORT).show();
            return;
        }

        // The source screenshots are deleted only once the JPEG is written.
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/TempImage/");
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // Deletes every entry in TempImage; a delete that returns false is not reported.
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }


        Intent intent = new Intent(CombineScreenShotActivity.this, SaveActivity.class);
        // Only the bare file name is passed, not the Longshot path.
        intent.putExtra("filepath", fname);
        startActivity(intent);
    }


    /**
     * Decodes in two passes: first the dimensions only, then the pixels, downsampled and rescaled
     * so the result holds about IMAGE_MAX_SIZE pixels or fewer; returns null on IOException.
     */
    private Bitmap getBitmap(String url) {

        // Pixel budget: width times height of the returned bitmap.
        int IMAGE_MAX_SIZE = 1200000;
        Uri uri = Uri.fromFile(new File(url));

        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);


            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            // This bounds-only pass consumes the stream, so it is closed here and the file is
            // opened again below.
            BitmapFactory.decodeStream(in, null, o);
            in.close();


            int scale = 1;
            // Finds the smallest scale whose area divided by scale squared fits the budget.
            // Example for 4000×3000 (12,000,000 pixels): scale 2 gives 3,000,000, scale 3 gives
            // 1,333,333 and scale 4 gives 750,000, so the loop stops at 4.
            while ((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) >
                    IMAGE_MAX_SIZE) {
                scale++;
            }


            Bitmap b = null;
            in = getContentResolver().openInputStream(uri);
            if (scale > 1) {
                // Steps back one so the decode stays above the budget before the exact resize. In
                // the example 4 becomes 3, which BitmapFactory rounds down to the power of two 2,
                // giving 2000×1500.
                scale--;
                // scale to max possible inSampleSize that still yields an image
                // larger than target
                o = new BitmapFactory.Options();
                o.inSampleSize = scale;
                b = BitmapFactory.decodeStream(in, null, o);
                if (b == null) {
                    in.close();
                    return null;
                }


                // resize to desired dimensions
                int height = b.getHeight();
                int width = b.getWidth();


                // Solves width/height = ratio and width × height = IMAGE_MAX_SIZE for the height.
                // Example 2000×1500: y = sqrt(1,200,000 / 1.333) ≈ 948.7 and x ≈ 1264.9, so the
                // result is 1264×948.
                double y = Math.sqrt(IMAGE_MAX_SIZE
                        / (((double) width) / height));
                double x = (y / height) * width;


                Bitmap scaledBitmap = Bitmap.createScaledBitmap(b, (int) x,
                        (int) y, true);
                // Frees the larger intermediate bitmap once the scaled copy exists.
                b.recycle();
                b = scaledBitmap;

                System.gc();


            } else {
                // At or under the budget the image is decoded at full size.
                b = BitmapFactory.decodeStream(in);
            }
            in.close();


            return b;


        } catch (IOException e) {


            return null;
        }


    }

    /**
     * Output width is the sum of the widths plus one gap per pair, and height is the tallest
     * image. Example: 100×200 and 150×300 with space 5 give 255×300, the second drawn at x = 105.
     * Shorter images leave the area below them transparent.
     */
    private Bitmap mergeMultiplehoriz(ArrayList<Bitmap> bitmaps, int space) {
        if (bitmaps.isEmpty())
            return null;

        int w = 0, h = 0;


        for (int i = 0; i < bitmaps.size(); i++) {

            h = Math.max(h, bitmaps.get(i).getHeight());

            w += bitmaps.get(i).getWidth();

        }

        // room for the gaps between the images
        Bitmap temp = Bitmap.createBitmap(w + space * (bitmaps.size() - 1), h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(temp);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        int x = 0;

        for (int i = 0; i < bitmaps.size(); i++) {

            if (i == 0) {
                x = 0;
            } else {
                // Each image starts right after the previous one's width plus the gap.
                x = x + bitmaps.get(i - 1).getWidth() + space;
            }

            canvas.drawBitmap(bitmaps.get(i), x, 0, paint);
        }


        return temp;

    }

    /**
     * Stacks the images top to bottom in reverse list order, so the last bitmap decoded lands on
     * top. Width is the widest image and height is the sum of the heights plus the gaps; narrower
     * images leave the right side transparent.
     */
    private Bitmap mergeMultiple(ArrayList<Bitmap> bitmaps, int space) {

        if (bitmaps.isEmpty())
            return null;
        // Reverses a copy, so the caller's list keeps its order.
        bitmaps = new ArrayList<>(bitmaps);
        Collections.reverse(bitmaps);


        int w = 0, h = 0;


        for (int i = 0; i < bitmaps.size(); i++) {

            w = Math.max(w, bitmaps.get(i).getWidth());


            h += bitmaps.get(i).getHeight();

        }

        // room for the gaps between the images
        Bitmap temp = Bitmap.createBitmap(w, h + space * (bitmaps.size() - 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(temp);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        int y = 0;

        for (int i = 0; i < bitmaps.size(); i++) {

            if (i == 0) {
                y = 0;
            } else {
                // Each image starts below the previous one's height plus the gap.
                y = y + bitmaps.get(i - 1).getHeight() + space;
            }

            canvas.drawBitmap(bitmaps.get(i), 0, y, paint);
        }


        return temp;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onBackPressed() {
        // The system back acts as the Back button: the ad first when one is loaded, then the
        // screen ends.
        ad_code = 2;

        if (mInterstitialAd == null) {
            finish();
        } else {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                finish();
            }
        }
    }
}
