/*
 * Shows the splash layout full screen, starts Crashlytics through Fabric and subscribes the device
 * to the "message" push topic, then fades the logo in over two seconds. A four-second countdown
 * then opens AskNIPActivity when the saved preferences report a login, or LoginActivity otherwise,
 * and the splash finishes itself. The countdown is kept in a field so that onDestroy can cancel
 * it.
 */
package mx.com.fenteren.vallerealmantenimiento.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import io.fabric.sdk.android.Fabric;

import mx.com.fenteren.vallerealmantenimiento.R;
import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

public class SplashActivity extends AppCompatActivity  {

    private AppPreferencesManager appPreferencesManager;
    private CountDownTimer countDownTimer;

    private static final int seconds = 4;
    /**
     * The total wait is 4 * 1000 = 4000 ms, which is both the countdown length and the time before
     * the next screen opens.
     */
    private static final int miliseconds = seconds * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        FirebaseMessaging.getInstance().subscribeToTopic("message");

        FirebaseInstanceId.getInstance().getToken();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        //make fully Android Transparent Status bar
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // This must run before setContentView, because Android rejects a window feature request
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // The countdown starts before the logo fade, but both run at the same time: the 2000 ms
        // fade ends about halfway through the 4000 ms wait.
        startAnimation();

        YoYo.with(Techniques.FadeIn).duration(2000).playOn(findViewById(R.id.logoSplash));
    }

    public void startAnimation() {

        // The one-second tick interval has no effect because onTick is empty, so only onFinish
        // matters, about 4000 ms after start().
        countDownTimer = new CountDownTimer(miliseconds, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {

                // The preferences are read when the countdown ends, not in onCreate, so the choice
                // uses the login state at that moment.
                appPreferencesManager = new AppPreferencesManager(getApplicationContext());

                if (appPreferencesManager.isLogin()) {
                    Intent intent = new Intent(SplashActivity.this, AskNIPActivity.class);
                    startActivity(intent);
                    // Finishing the splash removes it from the back stack, so pressing Back on the
                    // next screen does not return here.
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();

    }

    // Closing the splash before the wait ends cancels the wait, so no screen opens after it.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        countDownTimer.cancel();
    }
}
