/*
 * Shows a centered, undimmed progress dialog with a tinted spinner and an optional message.
 * showProgressHud builds, configures and shows the dialog in one call, then returns it so the
 * caller can dismiss it later.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressHudDialog extends Dialog {

    public ProgressHudDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // This runs on every focus change, gaining or losing. The spinner is started here rather
        // than at creation because an AnimationDrawable needs an attached window to animate.
        ImageView imageView = (ImageView) findViewById(R2.id.spinnerImageView);
        AnimationDrawable spinner = (AnimationDrawable) imageView.getBackground();
        spinner.start();
    }

    public static ProgressHudDialog showProgressHud(Context context, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        ProgressHudDialog dialog = new ProgressHudDialog(context, R2.attr.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R2.layout.progress_hud);

        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R2.id.progressBar);
        // MULTIPLY blends the fixed colour into the spinner's indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFF02B5D1, PorterDuff.Mode.MULTIPLY);

        // A null or empty message hides the message view entirely instead of leaving a blank line.
        if (message == null || message.length() == 0) {
            dialog.findViewById(R2.id.message).setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) dialog.findViewById(R2.id.message);
            txt.setText(message);
        }

        dialog.setCancelable(true);
        // The back key still cancels and calls cancelListener, but touches outside the dialog do
        // not.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelListener);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // A dim amount of zero leaves the screen behind the dialog undimmed.
        lp.dimAmount = 0F;

        lp.gravity = Gravity.CENTER;
        // The changed attributes are written back to the window so they take effect.
        dialog.getWindow().setAttributes(lp);

        dialog.show();

        return dialog;
    }
}
