/*
 * Composes one bitmap from two drawables and shows it in the layout's ImageView. The launcher icon
 * is drawn first at full size. The like image is then drawn over it with the canvas rotated by -20
 * degrees, at an offset that would centre it without the rotation.
 */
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
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Bitmap likeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.like);
        // The result has the icon's size and pixel config, so any part of the like image that
        // falls outside it is clipped.
        Bitmap bmOverlay = Bitmap.createBitmap(iconBitmap.getWidth(), iconBitmap.getHeight(), iconBitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(iconBitmap, new Matrix(), null);
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        // The rotation turns about the canvas origin (top-left), not the centre, so the like image
        // is moved away from the centre. For example, a 96-pixel icon and a 48-pixel like give an
        // offset of 24,24 before the rotation.
        canvas.rotate(-20);
        canvas.drawBitmap(likeBitmap, (iconBitmap.getWidth() - likeBitmap.getWidth()) / 2, (iconBitmap.getHeight() - likeBitmap.getHeight()) / 2, new Paint());
        // Undoes the rotation saved by the save call above.
        canvas.restore();
        ImageView myImage = (ImageView) findViewById(R.id.myImage);
        myImage.setImageBitmap(bmOverlay);

    }
}
