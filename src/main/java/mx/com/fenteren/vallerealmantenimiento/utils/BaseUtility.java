package mx.com.fenteren.vallerealmantenimiento.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;

import mx.com.fenteren.vallerealmantenimiento.activities.AskNIPActivity;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

/**
 * Activities extending this share the auto-logout behaviour. Both timers live in the application
 * object, so they outlast any single activity.
 */
public class BaseUtility extends AppCompatActivity {

    private Intent intent;
    AutoLogoutActivity autoLogoutActivity;
    private AppPreferencesManager appPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPreferencesManager = new AppPreferencesManager(getApplicationContext());

    }

    @Override
    protected void onStart() {
        super.onStart();

       // Si el usuario esta logeado y no esta inactivo inicia el timer de inactividad de pantalla
        if(appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()){
            ((AutoLogoutActivity) getApplication()).startInactivityTransitionTimer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assigned here and reused by onPause and onUserInteraction.
        autoLogoutActivity = ((AutoLogoutActivity) getApplication());

        // True only if the five-minute background timer fired while the app was paused.
        if(autoLogoutActivity.wasInBackground) {
            // Revisar si hay un usuario en login
            if(appPreferencesManager.isLogin()){
                intent = new Intent(getApplicationContext(), AskNIPActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        }
        // detiene el timer de en background
        autoLogoutActivity.stopActivityTransitionTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        // With the screen off and a user logged in, the NIP is requested at once instead of waiting
        // for the background timer.
        if(!isScreenOn && appPreferencesManager.isLogin())
        {
            intent = new Intent(getApplicationContext(), AskNIPActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        // detiene el timer de inactividad de Pantalla
        autoLogoutActivity.stopInactivityTransitionTimer();

        // Si el usuario esta logeado y no esta inactivo inicia el timer de background
        if(appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()){
            ((AutoLogoutActivity) getApplication()).startActivityTransitionTimer();
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Restarting on every touch makes the five minutes count from the last interaction.
        autoLogoutActivity.stopInactivityTransitionTimer();

        // Si el usuario esta logeado y no esta inactivo inicia el timer de inactividad
        if(appPreferencesManager.isLogin() && !appPreferencesManager.isInactive()){
            ((AutoLogoutActivity) getApplication()).startInactivityTransitionTimer();
        }
    }

}
