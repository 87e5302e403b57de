/*
 * Stores login, vehicle selection and screen state in one private SharedPreferences file and gives
 * typed getters and setters over it. Every setter writes through the single editor created in the
 * constructor and calls commit(), so each change is written synchronously before the method
 * returns. Getters supply defaults for absent keys: empty strings and false, except isGroup, which
 * defaults to true, and the open-screen name, which falls back to NONE_ACTIVITY.
 */
package com.selritia.speedfleet;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager
{
    public enum ActividadesApps
    {
        NONE_ACTIVITY,
        LOGIN_ACTIVITY,
        MAIN_ACTIVITY,
        SERVICES_FRAGMENT,
        MESSAGES_FRAGMENT,
        NOTIFICATIONS_FRAGMENT;

        /**
         * Turns a stored name back into a constant; an unknown name or null, which make valueOf
         * throw, gives NONE_ACTIVITY.
         */
        public static ActividadesApps toActividadAppEnum(String value)
        {
            ActividadesApps toRet;
            try
            {
                toRet = ActividadesApps.valueOf(value);
            }
            catch (Exception e)
            {
                toRet = ActividadesApps.NONE_ACTIVITY;
            }
            return toRet;
        }
    }

    SharedPreferences pref;
    /**
     * One editor is shared by every setter, and logoutSession clears through it too.
     */
    SharedPreferences.Editor editor;
    Context _context;

    private static final String PREF_NAME = "speedfleetSessionPref";
    private static final String IS_LOGGED_IN = "IsLoggedIn";

    public static final String USER = "user_login";
    public static final String WS_KEY = "credentials_key";
    public static final String VISIBLE_NOTIFICATIONS = "notifications_fragment_visible";
    public static final String VISIBLE_MESSAGES = "messages_fragment_visible";
    public static final String ATRIBUTO_actividad_actual_abierta="ATRIBUTO_actividad_actual_abierta";
    public static final String VEHICLE_PLATE = "vehicle_plate_selected";
    public static final String IT_IS_GROUP = "it_is_group";
    public static final String GROUP_NAME = "group_name_selected";
    public static final String SEARCH_VEHICLE = "search_vehicle";

    public SessionManager(Context context)
    {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        editor = pref.edit();
    }

    public ActividadesApps getActividadActualAbierta()
    {
        // Stored as the constant's name, so renaming a constant makes older stored values read
        // back as NONE_ACTIVITY.
        return ActividadesApps.toActividadAppEnum( pref.getString(SessionManager.ATRIBUTO_actividad_actual_abierta, ActividadesApps.NONE_ACTIVITY.toString()) );
    }

    public void setActividadActualAbierta(ActividadesApps actividadApp)
    {
        editor.putString(SessionManager.ATRIBUTO_actividad_actual_abierta, actividadApp.toString());
        editor.commit();
    }

    /**
     * Sets the flag, user and key together and commits once; this is the only place IS_LOGGED_IN
     * becomes true.
     */
    public void createLoginSession(String usuario, String key)
    {
        editor.putBoolean(IS_LOGGED_IN, true);
        editor.putString(USER, usuario);
        editor.putString(WS_KEY, key);

        editor.commit();
    }

    public void setVehiclePlate(String vehiclePlate)
    {
        editor.putString(VEHICLE_PLATE, vehiclePlate);
        editor.commit();
    }

    public void setVisibleNotifications(Boolean visibleNotifications)
    {
        editor.putBoolean(VISIBLE_NOTIFICATIONS, visibleNotifications);
        editor.commit();
    }

    public void setVisibleMessages(Boolean visibleMessages)
    {
        editor.putBoolean(VISIBLE_MESSAGES, visibleMessages);
        editor.commit();
    }

    public String getUserLogin()
    {
        return pref.getString(USER, "");
    }
    public String getCredentialsKey() {
        return pref.getString(WS_KEY, "");
    }
    public String getVehiclePlate() {
        return pref.getString(VEHICLE_PLATE, "");
    }
    public Boolean isVisibleNotifications()
    {
        return pref.getBoolean(VISIBLE_NOTIFICATIONS, false);
    }
    public Boolean isVisibleMessages()
    {
        return pref.getBoolean(VISIBLE_MESSAGES, false);
    }

    public void logoutSession()
    {
        // Removes every key in the file, not just login data: plate, group, visibility flags and
        // the open-screen mark return to their getter defaults.
        editor.clear();
        editor.commit();
    }

    public boolean isLoggedIn()
    {
        return pref.getBoolean(IS_LOGGED_IN, false);
    }

    public void setItIsGroup(Boolean itIsGroup)
    {
        editor.putBoolean(IT_IS_GROUP, itIsGroup);
        editor.commit();
    }

    public Boolean isGroup(){
        // Defaults to true, so until setItIsGroup(false) is called the services screen hides its
        // list.
        return pref.getBoolean(IT_IS_GROUP, true);
    }

    public void setGroupName(String groupName)
    {
        editor.putString(GROUP_NAME, groupName);
        editor.commit();
    }

    public String getGroupName(){
        return pref.getString(GROUP_NAME, "");
    }
}
