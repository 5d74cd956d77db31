/*
 * Shows a short message as a borderless, undimmed dialog anchored to the bottom centre of the
 * screen, then closes it after a delay, much like a toast. showMessage inflates the message
 * layout, tints its container and sets the title in a bold font from the main activity. It
 * configures the dialog window and shows it, then posts a delayed dismiss on a Handler for the
 * calling thread. The dialog is returned, so callers can also dismiss it early.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.soldaria.MainActivity;

public class MessageDialog extends Dialog {
    public static Dialog showMessage(final Context context, CharSequence title, int color, int length, int imageResId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view gets its layout params later from the dialog's
        // content view.
        View view = inflater.inflate(R.layout.message_layout, null);
        
        RelativeLayout msgBox = (RelativeLayout) view.findViewById(R.id.messageViewContainer);
        // color is a colour resource ID, not an ARGB value; it is resolved through the context's
        // resources.
        msgBox.setBackgroundColor(context.getResources().getColor(color));
        
        TextView textView = (TextView) view.findViewById(R.id.messageView);
        textView.setTypeface(MainActivity.getIrSansBoldTitle(context));
        
        ImageView imageView = (ImageView) view.findViewById(R.id.img);
        
        textView.setText(title);
        
        final Dialog messageDialog = new Dialog(context);
        messageDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        messageDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Window features must be requested before setContentView, so this call has to stay ahead
        // of it.
        messageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        messageDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        WindowManager.LayoutParams attributes = messageDialog.getWindow().getAttributes();
		attributes.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        messageDialog.setContentView(view);
        
        messageDialog.show();
        // Sized after show() so the window spans the full width and wraps its content height; the
        // saved attributes, with bottom gravity, are applied again next.
        messageDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		messageDialog.getWindow().setAttributes(attributes);
        
        Runnable r = new Runnable() { 
            @Override
            public void run() { 
            	// the host activity may have gone within the delay, taking the window with it
            	if (messageDialog.getWindow().getDecorView().getParent() != null)
            		messageDialog.dismiss();
            }
        };
        
        // new Handler() binds to the current thread's Looper, so showMessage must run on a thread
        // that has one, such as the UI thread.
        Handler mHandler = new Handler();
        
        // LENGTH_SHORT closes the dialog after 2000 ms and LENGTH_LONG after 3000 ms; any other
        // value posts nothing, so the dialog stays until the caller dismisses it.
        if(length == Toast.LENGTH_SHORT)
        	mHandler.postDelayed(r, 2000);
        else if(length == Toast.LENGTH_LONG) 
        	mHandler.postDelayed(r, 3000);
        
        return messageDialog;
    }

    protected MessageDialog() {
        super(null);
    }
}
