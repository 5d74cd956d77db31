/*
 * Builds a dialog 80% of the screen wide with an optional title, a message and two colored
 * buttons, and passes each tap to a ClickListener. The eight-argument constructor fills and sizes
 * a second, themed TwoButtonDialog held in dialog but does not show it. showDialog and closeDialog
 * act on that inner instance.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soldaria.MainActivity;

public class TwoButtonDialog extends Dialog {
    /**
     * Must be set before either button is tapped, since both handlers call it with no null check.
     */
    public ClickListener listener;
    TwoButtonDialog dialog;
    public TwoButtonDialog(Context context, int theme) {
        super(context, theme);
    }
    public TwoButtonDialog(Context c, boolean cancelable, String title, String message, String btnOneLable, int btnOneColor, String btnTwoLable, int btnTwoColor) {
        super(c, R.style.ProgressHUD);
        dialog = new TwoButtonDialog(c,R.style.ProgressHUD);
        dialog.setTitle("");
        dialog.setContentView(R.layout.layout_of_super_dialog);
        TextView titleText = (TextView) dialog.findViewById(R.id.titleOfDialog);
        TextView messageText = (TextView) dialog.findViewById(R.id.messageOfDialog);
        TextView btnOne = (TextView) dialog.findViewById(R.id.oneBtn);
        TextView btnTwo = (TextView) dialog.findViewById(R.id.twoBtn);

        titleText.setText(title);
        // title must not be null; an empty title hides the title view.
        if (title.equals(""))
            titleText.setVisibility(View.GONE);
        messageText.setText(message);

        btnOne.setText(btnOneLable);
        btnTwo.setText(btnTwoLable);

        // Button colors are color resource ids, resolved through the context's resources.
        btnOne.setBackgroundColor(c.getResources().getColor(btnOneColor));
        btnTwo.setBackgroundColor(c.getResources().getColor(btnTwoColor));

        titleText.setTypeface(MainActivity.getTypeface(c));
        messageText.setTypeface(MainActivity.getTypeface(c));
        btnOne.setTypeface(MainActivity.getTypeface(c));
        btnTwo.setTypeface(MainActivity.getTypeface(c));

        btnOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOneClick();
            }
        });

        btnTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTwoClick();
            }
        });
        dialog.setCancelable(cancelable);
        // cancelable governs both the back key and touches outside the window.
        dialog.setCanceledOnTouchOutside(cancelable);

        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        // On a screen 1080 pixels wide, (int)(1080 * .80) gives 864 pixels.
        double percent = .80;
        int width = (int)(metrics.widthPixels * percent);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    public void closeDialog(){
        if (dialog != null)
            dialog.dismiss();
    }
    public void showDialog(){
        if (dialog != null){
            dialog.show();
        }
    }
    public interface ClickListener{
        public void onOneClick();
        public void onTwoClick();
    }
}
