package com.selritia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selritia.speedfleet.MainActivity;
import com.selritia.speedfleet.NotificationsFragment;
import com.selritia.speedfleet.R;
import com.selritia.speedfleet.SessionManager;

import java.util.Calendar;
import java.util.Map;

/**
 * Turns incoming FCM data messages into local notifications, or into a refresh broadcast when the
 * matching screen is already open, and keeps the latest registration token in private preferences.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    public String TAG = CustomFirebaseMessagingService.class.getSimpleName();
    /**
     * The channel createNotificationChannel creates. On API 26+ a notification posted to a channel
     * that was never created is not shown.
     */
    public static String NOTIFICATIONS_ID_CHANNEL = "canal num. 1";
    /**
     * Preference key under PREF_NAME where onNewToken stores the token; each new token overwrites
     * the previous one.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PREF_NAME = "speedfleetFCMPref";
    private SessionManager session;

    @Override
    public void onCreate() {
        super.onCreate();
        // The session is created here so that onMessageReceived and sendNotification can read
        // which screen and vehicle are currently selected.
        session = new SessionManager(this);
    }

    /**
     * Only data payloads are handled; a message whose data map is empty is ignored. TipusMissatge
     * picks the title, the drawer entry and the preference that gates the notification.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String tipo_mensaje="";
        String mensaje="";
        String nombre_vehiculo = "";
        String matricula = "";
        String message_translated="";
        String mensaje_titulo= "";
        int drawerStatus = 0;

        //Mensaje recibido, comprobamos si esta vacio
        if (!remoteMessage.getData().isEmpty()) {
            if(session == null){
                //sin sesion, no se procesa el mensaje
            }
            else {
                //hay datos
                Map<String, String> data = remoteMessage.getData();

                // Any of these keys may be absent, in which case get returns null.
                tipo_mensaje = data.get("TipusMissatge");
                mensaje = data.get("Missatge");
                nombre_vehiculo = data.get("NomVehicle");
                matricula = data.get("Matricula");
                // Both fields are required: the type selects title and preference, and the plate
                // builds the notification id. A message missing either, or with an empty plate, is
                // dropped without a notification.
                if (tipo_mensaje != null && matricula != null && !matricula.isEmpty()) {
                    // The message text may be absent, so an empty string is translated instead.
                    if (mensaje == null) mensaje = "";
                    // Without the vehicle name the title ends at its label.
                    if (nombre_vehiculo == null) nombre_vehiculo = "";
                    //Traducimos el mensaje al idioma de las conf. del movil
                    message_translated = NotificationsFragment.translate(this, mensaje);
                    if (tipo_mensaje.equals("new_alarm")) {
                        mensaje_titulo = getString(R.string.Notif_title_alarm) + " " + nombre_vehiculo;
                        // drawerStatus 1 covers alarms and events. It picks the
                        // notifications-screen check in sendNotification and tells MainActivity
                        // which drawer entry to open.
                        drawerStatus = 1;
                    } else if (tipo_mensaje.equals("new_service_event")) {
                        mensaje_titulo =  getString(R.string.Notif_title_service_event)+ " " + nombre_vehiculo;
                        drawerStatus = 1;
                    } else if (tipo_mensaje.equals("new_POI_event")) {
                        mensaje_titulo = getString(R.string.Notif_title_POI_event) + " " + nombre_vehiculo;
                        drawerStatus = 1;
                    } else if (tipo_mensaje.equals("new_info_event")) {
                        mensaje_titulo = getString(R.string.Notif_title_info_event) + " " + nombre_vehiculo;
                        drawerStatus = 1;
                    } else if (tipo_mensaje.equals("new_message")) {
                        mensaje_titulo = getString(R.string.Notif_title_message) + " " + nombre_vehiculo;
                        // drawerStatus 2 means the fleet manager messages screen.
                        drawerStatus = 2;
                    }
                    // An unrecognised type arrives here with drawerStatus 0 and an empty title. No
                    // preference branch in sendNotification matches it, so nothing is shown.
                    sendNotification(mensaje_titulo, message_translated, drawerStatus, matricula, nombre_vehiculo, tipo_mensaje);
                }

            }
        }
    }


    //Es crida quan es genera un token nou; el guardem a les preferencies.
    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Nou Token: " + s);
        storeRegistrationId(s);
    }


    /**
     * Store the registration ID in the application's
     * {@code SharedPreferences}.
     */
    private void storeRegistrationId(String regId) {
        // apply() writes asynchronously, so onNewToken returns before the value reaches disk.
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PROPERTY_REG_ID, regId);
        edit.apply();


    }

    /**
     * If the screen for this type is open on the same plate, only a local refresh broadcast is
     * sent. Otherwise a notification is shown only when the user preference for this type is
     * enabled. matricula is the plate from Matricula.
     */
    private void sendNotification(String messageTitle, String messageTxt, int drawerStatus , String matricula, String nomVehicle, String tipusMissatge) {


        //Si s'esta visualitzant el fragment de notificacions amb el vehicle del missatge no enviem la notificacio.
        if(drawerStatus == 1 && session != null) {
            // The match needs both the notifications screen and the same plate. Another vehicle's
            // alarm still produces a notification.
            if (session.getActividadActualAbierta().equals(SessionManager.ActividadesApps.NOTIFICATIONS_FRAGMENT) && (session.getVehiclePlate().equals(matricula))) {
                // Enviar un broadcast para actualizar la actividad
                Intent refreshIntent = new Intent(MainActivity.REFRESH_NOTIFICATIONS_ACTION);
                LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
                return; // Salir del método sin enviar la notificación
            }
        }

        //Si estamos en el fragment de mensajes seleccionado el mismo vehiculo que recibimos notificacion, (y no esta seleccionado un grupo) simplemente actualizamos la actividad
        if(drawerStatus == 2 && session != null){
            // When a group is selected, the messages screen is not treated as showing this
            // vehicle, so a notification is posted instead.
            if(session.getActividadActualAbierta().equals(SessionManager.ActividadesApps.MESSAGES_FRAGMENT) && !session.isGroup()){
                //Esta en la actividad de mensajes, comprobamos que el vehicule seleccionado es el mismo que recibe notificacion
                if ((session.getVehiclePlate().equals(matricula))) {
                    // Enviar un broadcast para actualizar la actividad
                    Intent refreshIntent = new Intent(MainActivity.REFRESH_MESSAGES_ACTION);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
                    return;  // Salir del método sin enviar la notificación
                }

            }
        }


        //Comprovamos el typo de notificacion con el tipo de preferencia, si no coincide salimos del metodo
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Every preference defaults to false, so a type is notified only after its switch has been
        // stored as true.
        if(
        (tipusMissatge.equals("new_alarm") && preferences.getBoolean("pref_notify_alarms", false)) ||
        (tipusMissatge.equals("new_service_event") && preferences.getBoolean("pref_notify_serviceEvents", false)) ||
        (tipusMissatge.equals("new_POI_event") && preferences.getBoolean("pref_notify_POIEvents", false)) ||
        (tipusMissatge.equals("new_info_event") && preferences.getBoolean("pref_notify_infoEvents", false)) ||
        (tipusMissatge.equals("new_message") && preferences.getBoolean("pref_notify_messages", false))
        ) {
            //Creem un id numeric per a cada notificacio segons matricula i el tipo de la notificacion (1 alerta , 2 event servei, 3 event POI, 4 info event, 5 mensaje fleet manager)
            String id_notificationNumber = "4";
            // The digit's character code is what gets XORed in ('1' is 49 through '5' is 53), not
            // its numeric value.
            if (tipusMissatge.equals("new_alarm")) {
                id_notificationNumber = "1";
            } else if (tipusMissatge.equals("new_service_event")) {
                id_notificationNumber = "2";
            } else if (tipusMissatge.equals("new_POI_event")) {
                id_notificationNumber = "3";
            } else if (tipusMissatge.equals("new_info_event")) {
                id_notificationNumber = "4";
            } else if (tipusMissatge.equals("new_message")) {
                id_notificationNumber = "5";
            }

            //Creamos un id para la notificacion combinando la matricula con el tipo de la notificacion
            // Pairs the first half of the plate with the second half. With even length each output
            // char is plate[i] ^ plate[half+i] ^ typeDigit. Example: "AB12" with '1': 65^49^49=65,
            // 66^50^49=65, giving "AA" and then id 6565. The same plate and type always give the
            // same id, so a newer notification replaces the older one.
            int primera_parte_cadena = matricula.length() / 2;
            int segunda_parte_cadena = matricula.length() % 2;

            String id_generado = "";
            // The plate is never empty here, so id_final always has digits for Integer.valueOf.
            if (segunda_parte_cadena == 0) {
                //longitud par
                for (int i = 0; i < primera_parte_cadena; i++)
                    id_generado += (char) (matricula.charAt(i) ^ matricula.charAt(primera_parte_cadena + i) ^ id_notificationNumber.charAt(0));
            } else {
                //longitud impar
                for (int i = 0; i < primera_parte_cadena - 1; i++)
                    id_generado += (char) (matricula.charAt(i) ^ matricula.charAt(primera_parte_cadena + i) ^ id_notificationNumber.charAt(0));
                // Odd length: the loop pairs only half-1 positions, then the last char is combined
                // with the first. A one-character plate cancels to the type digit itself: '1'
                // gives 49.
                id_generado += (char) (matricula.charAt(matricula.length() - 1) ^ matricula.charAt(0) ^ id_notificationNumber.charAt(0));
            }


            // Each char becomes its decimal code concatenated, usually 2 or 3 digits per char.
            String id_final = "";
            for (int i = 0; i < id_generado.length(); i++)
                id_final += Integer.toString(((int) id_generado.charAt(i)));

            // Keeps only the last 9 digits so the value always fits an int (max 2147483647 has 10
            // digits). Example: "65666768697071" becomes "768697071".
            if (id_final.length() > 9) {
                String new_id_final = "";
                for (int i = id_final.length() - 9; i < id_final.length(); i++) {
                    new_id_final += id_final.charAt(i);
                }
                id_final = new_id_final;
            }
            // Used both as the PendingIntent request code and as the notification id, so both stay
            // tied to plate and type.
            int numeric_id = Integer.valueOf(id_final);

            //Creamos la actividad que va a lanzar la notificacion
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent mIntent = new Intent(this, MainActivity.class);
            //Incluimos en el intent el drawerStatus para que el activity que se ejecute al pinchar en la notificacion seleccione la actividad correspondiente (mensages o vehiculos)
            //por ejemplo si numdrawer = 2 abrira la actividad es de mensajes
            Bundle bundle = new Bundle();
            // MainActivity reads these extras to open the matching drawer entry for this plate.
            bundle.putInt(MainActivity.DRAWER_STATUS, drawerStatus);
            bundle.putString(MainActivity.VEHICLE_SELECTED_STATUS, matricula);
            // The arrival time of the notification, not a time sent by the server.
            bundle.putLong(MainActivity.DATE_SELECTED_STATUS, Calendar.getInstance().getTimeInMillis());
            bundle.putString(MainActivity.INTENT_SOURCE, "fleetNotification");
            mIntent.putExtras(bundle);

            // With FLAG_UPDATE_CURRENT and the same request code, an existing PendingIntent for
            // this plate and type has its extras replaced by the latest ones.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, numeric_id, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //Seteamos el icono de la notificacion
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

            Notification.Builder builder = new Notification.Builder(this)

                    .setSmallIcon(R.drawable.ic_launcher)
                    .setLargeIcon(icon)
                    .setContentTitle(messageTitle)
                    .setStyle(new Notification.BigTextStyle().bigText(messageTxt))
                    .setAutoCancel(true)
                    .setContentText(messageTxt);

            // setChannelId exists only from API 26. Older versions ignore channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (NOTIFICATIONS_ID_CHANNEL != null) {
                    builder.setChannelId(NOTIFICATIONS_ID_CHANNEL);
                }
            }
            builder.setContentIntent(pendingIntent);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // getDefaultUri can return null when no default notification sound is set.
            if (defaultSoundUri != null) {
                builder.setSound(defaultSoundUri);
            }
            Notification notification =
                    builder.build();

            // Reusing numeric_id replaces any notification already shown for this plate and type.
            notificationManager.notify(numeric_id, notification);
        }
    }


    //Funcion para crear el canal de las notificaciones (solo valido para las versiones de SDK 26 o superiores)
    public static void createNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The name and description are resolved in the locale active when this is called.
            CharSequence name = context.getString(R.string.notifications_name_channel) + " " + context.getString(R.string.app_name);
            String description = context.getString(R.string.notificacions_desc_channel) + " " + context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATIONS_ID_CHANNEL, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }






}
