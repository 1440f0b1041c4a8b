/*
 * Keeps the login state, device identifiers and the logged-in maintenance user's id, name and
 * phone in the private preferences file "ValleReal". Each setter stores one key and commits at
 * once through a single editor made in the constructor. Each getter falls back to a default when
 * its key is absent: false for login, true for inactive, "" for strings and 0 for the phone.
 */
package mx.com.fenteren.vallerealmantenimiento.manager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferencesManager {
    private Context context;
    private SharedPreferences sharedPreferences;
    /**
     * One editor serves every setter; each setter commits right after its put, so no written value
     * waits on another call.
     */
    private SharedPreferences.Editor editor;
    private static final String APPNAME = "ValleReal";
    private static final String isLogued = "isLogued";
    private static final String isInactive = "isInactive";
    private static final String gotDeviceToken = "gotDeviceToken";
    private static final String gotDeviceImei = "gotDeviceImei";
    private static final String gotMaintenanceId = "gotMaintenanceId";
    private static final String gotMaintenanceName = "gotMaintenanceName";
    private static final String gotMaintenancePhone = "gotMaintenancePhone";

    public AppPreferencesManager(Context context){
        this.context = context;
        sharedPreferences = context.getSharedPreferences(APPNAME, Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public boolean isLogin(){
        return sharedPreferences.getBoolean(isLogued, false);
    }

    public void setLogin(boolean logged) {
        editor.putBoolean(isLogued, logged);
        // commit writes to storage synchronously on the calling thread, and its boolean result is
        // not checked.
        editor.commit();
    }

    public boolean isInactive(){
        // The default is true, so a user counts as inactive until setInactive(false) has been
        // stored.
        return sharedPreferences.getBoolean(isInactive, true);
    }

    public void setInactive(boolean inactive) {
        editor.putBoolean(isInactive, inactive);
        editor.commit();
    }

    public String getDeviceToken(){
        return sharedPreferences.getString(gotDeviceToken, "");
    }

    public void setDeviceToken(String deviceToken) {
        editor.putString(gotDeviceToken, deviceToken);
        editor.commit();
    }

    public String getDeviceImei(){
        return sharedPreferences.getString(gotDeviceImei, "");
    }

    public void setDeviceImei(String deviceImei) {
        editor.putString(gotDeviceImei, deviceImei);
        editor.commit();
    }

    public String getMaintenanceId(){
        return sharedPreferences.getString(gotMaintenanceId, "");
    }

    public String getMaintenanceName(){
        return sharedPreferences.getString(gotMaintenanceName, "");
    }

    public long getMaintenancePhone(){
        return sharedPreferences.getLong(gotMaintenancePhone, 0);
    }

    public void setMaintenanceId(String maintenanceId) {
        editor.putString(gotMaintenanceId, maintenanceId);
        editor.commit();
    }

    public void setMaintenanceName(String maintenanceName) {
        editor.putString(gotMaintenanceName, maintenanceName);
        editor.commit();
    }

    public void setMaintenancePhone(long maintenancePhone) {
        editor.putLong(gotMaintenancePhone, maintenancePhone);
        editor.commit();
    }
}
