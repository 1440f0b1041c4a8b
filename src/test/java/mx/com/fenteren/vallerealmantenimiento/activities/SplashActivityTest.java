package mx.com.fenteren.vallerealmantenimiento.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Intent afterSplash() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void opensLoginWithoutStoredLoginAndAskNIPWithIt() {
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());

        new AppPreferencesManager(RuntimeEnvironment.getApplication()).setLogin(true);
        assertEquals(AskNIPActivity.class.getName(), afterSplash().getComponent().getClassName());
    }
}
