package app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fennodor.neyestan.white.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the server replacement, opens MainActivity against it, saves
 * target/screen.png and prints the texts on screen. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    /** Whether every book cover laid out under the view holds its image, not the placeholder. */
    private static boolean coversIn(View view) {
        // A cover holds its image once its drawable is a TransitionDrawable. The placeholder is
        // not one.
        if (view.getId() == R.id.thumbnail)
            return ((ImageView) view).getDrawable() instanceof TransitionDrawable;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (!coversIn(((ViewGroup) view).getChildAt(i)))
                    return false;
        // A tree without covers passes vacuously, so the wait also requires hList to exist.
        return true;
    }

    @Test
    public void start() throws Exception {
        launch();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.hList) != null && coversIn(activity.getWindow().getDecorView());
            }
        });
        // A cover fades in from the first frame drawn, on the main looper's clock: draw that frame,
        // let the fade finish, then draw the picture.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clears to transparent so the final draw does not blend with the mid-fade frame.
        bitmap.eraseColor(0);
        root.draw(canvas);
        // The path is relative to the working directory, and target must already exist there.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Server: " + server.url());
        System.out.println("Screen texts: " + screenTexts());
    }
}
