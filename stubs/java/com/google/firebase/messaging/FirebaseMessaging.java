// Stand-in for the push client's topic subscriptions (not served by any registry here). There is
// no push service to tell, so a subscription is only written to the log.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public void subscribeToTopic(String topic) {
        Log.i("FirebaseMessaging", "Suscrito al tema " + topic);
    }
}
