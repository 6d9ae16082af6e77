// Stand-in for the uCrop library's crop screen: shows the source image, lets the user drag the crop
// rectangle over it (the whole image until then), and on "Crop" writes that rectangle to the
// output Uri. Back answers RESULT_CANCELED; an image it can't read or write answers RESULT_ERROR.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.IOException;

public class UCropActivity extends Activity {
    private Bitmap source;
    private Rect crop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        setTitle(request.getStringExtra(UCrop.EXTRA_TOOLBAR_TITLE));
        getActionBar().setBackgroundDrawable(new ColorDrawable(request.getIntExtra(UCrop.EXTRA_TOOLBAR_COLOR, 0)));
        getWindow().setStatusBarColor(request.getIntExtra(UCrop.EXTRA_STATUS_BAR_COLOR, 0));

        source = BitmapFactory.decodeFile(((Uri) request.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath());
        if (source == null) {
            setResult(UCrop.RESULT_ERROR);
            finish();
            return;
        }
        crop = new Rect(0, 0, source.getWidth(), source.getHeight());

        ImageView image = new CropView(this);
        image.setImageBitmap(source);
        Button confirm = new Button(this);
        confirm.setText("Crop");
        confirm.setOnClickListener(v -> save());
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        screen.addView(confirm);
        setContentView(screen);
    }

    private void save() {
        Uri output = getIntent().getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        Bitmap cropped = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            // Always writes PNG, whatever the output name; uCrop itself compresses with the format
            // from its options, JPEG by default.
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The answer holds only the output Uri; uCrop also adds the crop's aspect ratio, size
            // and offsets.
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (IOException e) {
            // No error intent here, unlike uCrop, which sends the Throwable that UCrop.getError
            // reads.
            setResult(UCrop.RESULT_ERROR);
        }
        finish();
    }

    /** The image, fitted to the view, with the crop rectangle drawn over it; a drag sets the rectangle. */
    private class CropView extends ImageView {
        private final Paint frame = new Paint();
        private float[] start;

        CropView(Context context) {
            super(context);
            frame.setStyle(Paint.Style.STROKE);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] at = {event.getX(), event.getY()};
            Matrix toImage = new Matrix();
            getImageMatrix().invert(toImage);
            toImage.mapPoints(at);
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                start = at;
                return true;
            }
            RectF chosen = new RectF(start[0], start[1], at[0], at[1]);
            chosen.sort();
            if (chosen.intersect(0, 0, source.getWidth(), source.getHeight()) && chosen.width() >= 1 && chosen.height() >= 1) {
                chosen.round(crop);
                invalidate();
            }
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            RectF shown = new RectF(crop);
            getImageMatrix().mapRect(shown);
            // Black under white, so that the frame shows on any picture.
            frame.setColor(Color.BLACK);
            frame.setStrokeWidth(6);
            canvas.drawRect(shown, frame);
            frame.setColor(Color.WHITE);
            frame.setStrokeWidth(2);
            canvas.drawRect(shown, frame);
        }
    }
}
