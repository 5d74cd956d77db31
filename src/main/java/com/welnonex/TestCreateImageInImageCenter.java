package com.welnonex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.ImageView;

import unnamed.AppResources2;

public class TestCreateImageInImageCenter extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources2.LayoutIds.test_layout_center_image);

        drawRotatedImage();

    }

    public void drawRotatedImage() {
        Bitmap dice_bmp = BitmapFactory.decodeResource(getResources(), AppResources2.IconIds.ic_launcher);
        Bitmap dots_bmp = BitmapFactory.decodeResource(getResources(), AppResources2.IconIds.like);
        Bitmap bmOverlay = Bitmap.createBitmap(dice_bmp.getWidth(), dice_bmp.getHeight(), dice_bmp.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(dice_bmp, new Matrix(), null);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.rotate(-20);
        canvas.drawBitmap(dots_bmp, (dice_bmp.getWidth() - dots_bmp.getWidth()) / 2, (dice_bmp.getHeight() - dots_bmp.getHeight()) / 2, new Paint());
        canvas.restore();
        ImageView myImage = (ImageView) findViewById(AppResources2.ViewIds.myImage);
        myImage.setImageBitmap(bmOverlay);

    }
}
