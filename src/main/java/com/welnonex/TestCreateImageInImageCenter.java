package com.welnonex;

import com.fennodor.neyestan.white.R;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;


public class TestCreateImageInImageCenter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.test_layout_center_image);

        drawRotatedImage();

    }

    public void drawRotatedImage() {
        Bitmap dice_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap dots_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.like);
        Bitmap bmOverlay = Bitmap.createBitmap(dice_bmp.getWidth(), dice_bmp.getHeight(), dice_bmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(dice_bmp, new Matrix(), null);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(-20);
        canvas.drawBitmap(dots_bmp, (dice_bmp.getWidth() - dots_bmp.getWidth()) / 2, (dice_bmp.getHeight() - dots_bmp.getHeight()) / 2, new Paint());
        canvas.restore();
        ImageView myImage = (ImageView) findViewById(R.id.myImage);
        myImage.setImageBitmap(bmOverlay);

    }
}
