/*
 * Builds and shows a modal dialog with no title from the linked layout, puts two asset fonts on
 * its message and its Accept label, and closes only when the Accept row is tapped. Each showDialog
 * call creates a new Dialog bound to the given activity.
 */
package mx.com.fenteren.vallerealmantenimiento.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mx.com.fenteren.vallerealmantenimiento.R;

/**
 * Tells the staff member, right after the first sign-in, that this device is now linked to their
 * account. Accept closes it.
 */
public class LinkedDialog {

    public void showDialog(Activity activity){
        // Final so that the click listener below can dismiss this same dialog.
        final Dialog dialog = new Dialog(activity);
        // The no-title feature has to be requested before setContentView, or the window rejects
        // it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the back key and a touch outside leave it open. The Accept row is the
        // only way to close it.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_linked);

        Typeface valleRealFont = Typeface.createFromAsset(activity.getAssets(), "HelveticaNeue-Roman_0.otf");
        Typeface robotFont = Typeface.createFromAsset(activity.getAssets(), "Roboto-Medium.ttf");
        ((TextView) dialog.findViewById(R.id.textLinked)).setTypeface(valleRealFont);
        ((TextView) dialog.findViewById(R.id.textDialogAccept)).setTypeface(robotFont);

        RelativeLayout relativeDialogAccept = (RelativeLayout) dialog.findViewById(R.id.relativeDialogAccept);
        relativeDialogAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Shown last, once the fonts and the listener are in place, so the user never sees it
        // unstyled or unable to close.
        dialog.show();
    }
}
