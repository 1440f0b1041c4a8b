/*
 * Whenever Firebase reports a new or refreshed registration token, stores it through
 * AppPreferencesManager, where getDeviceToken can read it later.
 */
package mx.com.fenteren.vallerealmantenimiento.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mx.com.fenteren.vallerealmantenimiento.manager.AppPreferencesManager;

public class FirebaseRegistrationTokenService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();

        AppPreferencesManager appPreferencesManager = new AppPreferencesManager(getApplicationContext());
        appPreferencesManager.setDeviceToken(deviceToken);
    }
}
