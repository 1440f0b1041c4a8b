/*
 * Sets up the sign-in help screen: a toolbar as the action bar and a bundled font on the two help
 * texts. A tap on the restore row shows RestoreNIPDialog over the screen.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.dialogs.RestoreNIPDialog;

/**
 * Help screen of the sign-in. It explains the steps and lets the user restore a forgotten NIP.
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the lookups below, because findViewById only searches
        // the view tree that setContentView builds.
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The font is loaded from the app's assets by file name. A missing asset makes
        // createFromAsset throw, so the screen would fail to open.
        Typeface valleRealFont = Typeface.createFromAsset(getAssets(), "HelveticaNeue-Roman_0.otf");
        TextView textHelp = (TextView) findViewById(R.id.textHelp);
        TextView textHelpRestoreNIP = (TextView) findViewById(R.id.textHelpRestoreNIP);

        textHelp.setTypeface(valleRealFont);
        textHelpRestoreNIP.setTypeface(valleRealFont);
    }

    @Override
    public void onClick(View view) {
        // Only the restore row is handled, and any other view id does nothing. The dialog is shown
        // under the tag "showDialog", which is the tag SignInTest uses to find it.
        switch (view.getId()) {
            case R.id.relativeHelpRestoreNIP:
                RestoreNIPDialog restoreNIPDialog = new RestoreNIPDialog();
                restoreNIPDialog.show(getSupportFragmentManager(), "showDialog");
                break;
        }
    }
}
