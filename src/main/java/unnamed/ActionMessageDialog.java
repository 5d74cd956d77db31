/*
 * Shows a bottom-anchored message bar with two tappable actions and passes each tap to an
 * ActionListener. The public four-argument constructor builds a second instance of this class,
 * held in dialog, which owns the content and the window, and shows it at once. The constructing
 * object itself is never shown. closeDialog and showDialog act only on that inner instance.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.MainActivity;

public class ActionMessageDialog extends Dialog {
    /**
     * Set only by the four-argument constructor. It stays null when the two-argument constructor
     * is used, so closeDialog and showDialog then do nothing.
     */
    ActionMessageDialog dialog;
    /**
     * Must be assigned before either action is tapped, since both click handlers call it with no
     * null check.
     */
    public ActionListener listener = null;
    public ActionMessageDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
    public ActionMessageDialog(Context c,String message,boolean cancelable , int bgColor) {
        super(c, R.style.ProgressHUD);
        dialog = new ActionMessageDialog(c,R.style.ProgressHUD);

        dialog.setTitle("");
        dialog.setContentView(R.layout.message_layout_with_action);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;

        // set bg color
        RelativeLayout background = (RelativeLayout) dialog.findViewById(R.id.messageActionContainer);
        // bgColor is a color resource id, resolved through the context's resources, not a packed
        // color value.
        background.setBackgroundColor(c.getResources().getColor(bgColor));
        TextView sync = (TextView) dialog.findViewById(R.id.messageViewAction);
        sync.setText(message);
        sync.setTypeface(MainActivity.getTypeface(c));

        TextView syncAction = (TextView) dialog.findViewById(R.id.syncActionImg);
        syncAction.setTypeface(MainActivity.getTypeface(c));

        TextView cancelAction = (TextView) dialog.findViewById(R.id.cancelActionImg);
        cancelAction.setTypeface(MainActivity.getTypeface(c));

        syncAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSyncClick();
            }
        });

        cancelAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancelClick();
            }
        });

        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

        // This is the same attributes object changed just above. The dim is set on it before show,
        // and it is pushed back with setAttributes once the window is showing.
        WindowManager.LayoutParams wlmp = dialog.getWindow().getAttributes();
        wlmp.dimAmount = .30f;
        wlmp.gravity = Gravity.BOTTOM;
        dialog.show();

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setAttributes(wlmp);

    }

    public interface ActionListener{
        void onSyncClick();
        void onCancelClick();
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
}
