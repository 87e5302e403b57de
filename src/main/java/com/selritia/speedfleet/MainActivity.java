/*
 * Runs the main screen after login: a navigation drawer picks which of six fragments fills the
 * content frame, a spinner picks a vehicle or a group, and a date field picks the day those
 * fragments show. A background task fetches the vehicle list, and its result is turned into
 * parallel row arrays. Those arrays hold either groups each followed by their vehicles, or a flat
 * list of search matches, and they are also saved to SharedPreferences. Spinner choices are
 * written into SessionManager, and the open fragment is then reloaded from the session and the
 * selected day. Start-up sends the Firebase token to the backend, and logout reverses that before
 * returning to the login screen. Intents opened from app notifications carry a drawer position, a
 * plate and a day that the screen restores.
 */
package com.selritia.speedfleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selritia.fcm.CustomFirebaseMessagingService;
import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehiclesResponse;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.VehicleInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends Activity implements AdapterView.OnItemSelectedListener, 
                                                      View.OnClickListener, 
                                                      View.OnTouchListener{

    /**
     * Log tag used by the Log.i calls in this activity.
     */
    static final String TAG = "speedFLEET";

    public final static String  EXTRA_MESSAGE = "message";

    /**
     * The activity itself as a Context, used for dialogs, strings, preferences and starting
     * activities.
     */
    public Context cx = this;

    /**
     * Extra key whose value "fleetNotification" marks an intent opened from an app notification;
     * onCreate and onNewIntent then read the three status extras below.
     */
    public static final String INTENT_SOURCE = "intent source";

    /**
     * Local broadcast actions registered in onResume; receiving either resets the day to today and
     * reloads the matching fragment if it exists.
     */
    public static final String REFRESH_NOTIFICATIONS_ACTION = "com.selritia.speedfleet.intent.action.REFRESH_NOTIFICATIONS";
    public static final String REFRESH_MESSAGES_ACTION = "com.selritia.speedfleet.intent.action.REFRESH_MESSAGES";

    // estas constantes son para el intent que se usa para comprobar si se recibe una notificación cuando estamos en la pantalla principal
    public static final String DRAWER_STATUS = "drawerStatus";
    /**
     * Read as a String holding the plate to select.
     */
    public static final String VEHICLE_SELECTED_STATUS = "vehicleSelectedStatus";
    public static final String VEHICLE_LIST_STATUS = "vehicleListStatus";
    /**
     * Read with getLong as milliseconds for Calendar.setTimeInMillis; DRAWER_STATUS is read with
     * getInt as a drawer position.
     */
    public static final String DATE_SELECTED_STATUS = "dateSelectedStatus";

    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;

    /**
     * Preferences file holding the Firebase registration id and the app version it was stored
     * under; it is cleared on logout.
     */
    private static final String PREF_NAME = "speedfleetFCMPref";
    /**
     * Version code saved next to the id; a mismatch on the next start makes getRegistrationId
     * return an empty string.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code passed to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Key of the registration id that the backend accepted.
     */
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * Group and vehicle selector; this activity is its item-selected and touch listener.
     */
    SpinnerPropio spinner; 

    // Declaring DatePicker 
    private EditText toDateEtxt;
    /**
     * Date dialog with an extra neutral button for today; refreshDateControl keeps its picker in
     * step with selectedCalendar.
     */
    private DatePickerWithNeutral toDatePickerDialog; 
    /**
     * Formats the day shown in the date field with day and month padded to two digits and a
     * four-digit year.
     */
    private SimpleDateFormat dateFormatter;
    /**
     * The day every section is loaded for. The date dialog changes it in place, while the
     * broadcast receivers, the Today button and setDate replace the object.
     */
    private Calendar        selectedCalendar;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    
    /**
     * mDrawerTitle is the activity title at creation and is shown while the drawer is open; mTitle
     * is the current section title shown when it closes.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Indexed by drawer position in selectDrawerItem to set the title.
     */
    private String[] mDrawerTitles;

    /**
     * Number of rows copied into searchVehicleInfoList by the last successful fetch: the match
     * count, or the whole list length.
     */
    int elements;
    /**
     * Vehicles that onlyVehicles or orderGroups turn into spinner rows; either the search matches
     * or a copy of the whole reply.
     */
    private VehicleInfo[] searchVehicleInfoList;

    ArrayAdapter<String> adapter;
    /**
     * Filled only after a successful fetch; selectDrawerItemWaitingForVehicles waits until it is
     * non-empty.
     */
    ArrayList<String> vehicleArrayList = new ArrayList<String>(); // to store vehicles license plates
    /**
     * Set when launched from a notification so the first spinner selection moves to the plate from
     * that notification instead of applying row 0.
     */
    private boolean startFromScratchWithChosenVehicle = false;
    /**
     * After orderGroups, the whole-fleet label first and then each group name once.
     */
    ArrayList<String> groupsArrayList = new ArrayList<String>();  // to store groups names
    ArrayList<VehicleInfo> orderedByGroupVehicleArrayList = new ArrayList<VehicleInfo>();  // to store vehicles ordered by group
    ArrayList<String> groupsAndVehiclesNamesForAdapter = new ArrayList<String>();  // to store groups and vehicles names shown in the spinner

    /**
     * The three arrays are index-aligned with the spinner rows: isGroup flags group rows,
     * groupsAndVehicleNames holds the shown text, and groupsAndLicensePlates holds the group name
     * or the plate.
     */
    boolean[] isGroup;
    String[] groupsAndVehicleNames;
    String[] groupsAndLicensePlates;

    /**
     * Holds login state, the credentials key and the current plate, group name and group flag that
     * sections are loaded for.
     */
    SessionManager session;

    /**
     * Last submitted search text; it is put back into the SearchView when the search is opened
     * again.
     */
    String queryVehicle = "";
    /**
     * searchVehicles is true while a search is active and matchesFound when the last search had
     * hits; both true makes the spinner render and select every row as a vehicle.
     */
    Boolean searchVehicles;
    Boolean matchesFound;

    SearchView searchView;
    MenuItem mSearchMenu;

    /**
     * Main-thread handler for the 200 ms wait for the vehicle list; onDestroy removes its
     * callbacks.
     */
    private final Handler handler = new Handler();

    // Guardamos referencia a los "fragmentos"
    private FleetMapFragment        mMapFragment;
    private NotificationsFragment   mNotificationsFragment;
    private MessagesFragment        mMessagesFragment;    
    private ServicesFragment        mServicesFragment;
    /**
     * Fragment references stay null until selectDrawerItem opens their section, so every refresh
     * call checks them first.
     */
    private TacografoFragment       mTacografoFragment = null;
    private InformeRutaFragment     mInformeRutaFragment = null;

    /**
     * Drawer position of the shown section: 0 map, 1 notifications, 2 messages, 3 services, 4
     * InformeRutaFragment and 5 TacografoFragment, as the branches below use them.
     */
    private int mDrawerItemSelected = 0; // indica en que sección del drawer_menu estamos
    private int posicion_menu_op_tacografo = 5;
    private int posicion_menu_informe_ruta = 4;

    /**
     * Keeps the first menu created.
     */
    Menu menu_main;

    /**
     * Checks login, applies notification extras, builds the drawer, spinner and date controls,
     * registers with Firebase, then starts the vehicle fetch and waits for it before opening a
     * section. Search intents are handled last, once everything they use exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The notification channel is created before the login check, so it exists even when this
        // screen immediately hands over to login.
        CustomFirebaseMessagingService.createNotificationChannel(this);


        session = new SessionManager(cx);

        // Without a session the login screen is started and the return skips building this screen,
        // which finish is already closing.
        if (!session.isLoggedIn()) {
            Intent i = new Intent(cx, LoginActivity.class);
            cx.startActivity(i);
            finish();
            return;
        }

        searchVehicles = false;
        matchesFound = false;

        selectedCalendar = Calendar.getInstance();

        // Comprobamos el origen del intent, por si venimos desde una lectura de una notificación
        // lanzada por la aplicación.
        Bundle extras = getIntent().getExtras();
        // Null checks come first because extras, or the source string in them, may be absent.
        if ((extras != null) && (extras.getString(INTENT_SOURCE) != null) && (extras.getString(INTENT_SOURCE).equals("fleetNotification"))) {
            // A notification concerns a single vehicle, so group mode is turned off before that
            // plate is stored.
            session.setItIsGroup(false);

            mDrawerItemSelected = extras.getInt(DRAWER_STATUS);
            String vehiclePlate = extras.getString(VEHICLE_SELECTED_STATUS);
            session.setVehiclePlate(vehiclePlate);
            // The long is milliseconds since the epoch; the date field and picker below are built
            // from this value.
            selectedCalendar.setTimeInMillis(extras.getLong(DATE_SELECTED_STATUS));
            startFromScratchWithChosenVehicle = true;

        }

        // Window features have to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // A failing layout is only printed; the view lookups that follow depend on it.
        try {
            setContentView(R.layout.activity_main);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Both titles start as the activity title until a section sets its own.
        mTitle = mDrawerTitle = getTitle();

        mDrawerTitles = getResources().getStringArray(R.array.drawer_array);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer_list);

        mDrawerList.setBackgroundColor(getResources().getColor(R.color.grey_background));

        //Let drawer rise above Main Page
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // Each drawer row shows one title; the row position is the section number used everywhere
        // in this class.
        mDrawerList.setAdapter(
                new ArrayAdapter<String>(this,  
                        R.layout.drawer_list_item, mDrawerTitles));

        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getActionBar().setDisplayHomeAsUpEnabled(true);    
        getActionBar().setHomeButtonEnabled(true);    
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_speed)));

        // Opening or closing the drawer swaps the action bar title and invalidates the menu so
        // onPrepareOptionsMenu can hide items while the drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, 
                                                  R.string.drawer_open, R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };

        // The toggle receives drawer events so it can animate the home icon and run the callbacks
        // above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        ((TextView) findViewById(R.id.text_user)).setText(session.getUserLogin());

        ((TextView) findViewById(R.id.text_user)).setTextColor(Color.WHITE);

        ((ImageButton) findViewById(R.id.button_logout)).setOnClickListener(this);

        // Vehicles spinner
        spinner = (SpinnerPropio) findViewById(R.id.vehicles_spinner);

        // Creating adapter for spinner
        adapter = new ArrayAdapter<String>(this, 
                android.R.layout.simple_spinner_item, groupsAndVehiclesNamesForAdapter) 
                {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);

                // In a search with matches every row is a vehicle, so isGroup is not consulted.
                if ((searchVehicles == true) && (matchesFound == true)) {
                    ((TextView) view).setTextColor(Color.BLACK);
                    ((TextView) view).setGravity(Gravity.CENTER_VERTICAL); 

                }
                else {
                    // Group rows get centred white text and vehicle rows black text; isGroup
                    // shares its index with the adapter position.
                    if (isGroup[position] == true) {
                        ((TextView) view).setTextColor(Color.WHITE);
                        ((TextView) view).setGravity(Gravity.CENTER); 
                    }
                    else {
                        ((TextView) view).setTextColor(Color.BLACK);
                        ((TextView) view).setGravity(Gravity.CENTER_VERTICAL); 
                    }
                }

                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Drop-down rows are built from the same view as the closed spinner and then
                // restyled here.
                View view = super.getView(position, convertView, parent);
                final float scale = cx.getResources().getDisplayMetrics().density;

                // Converts 40 density-independent pixels to pixels; at a density of 2.0 the
                // minimum height is 80 px.
                int height = (int) (40 * scale); // 40 * density unidades independientes
                view.setMinimumHeight(height);

                if ((searchVehicles == true) && (matchesFound == true)) 
                {
                    view.setBackgroundColor(getResources().getColor(R.color.row_color));
                    ((TextView) view).setTextColor(Color.BLACK);
                    ((TextView) view).setGravity(Gravity.CENTER_VERTICAL); 

                }
                else  {

                    // In the open list, group rows get an orange background and vehicle rows the
                    // normal row colour.
                    if (isGroup[position] == true) {
                        view.setBackgroundColor(getResources().getColor(R.color.orange_speed));
                        ((TextView) view).setTextColor(Color.WHITE);
                        ((TextView) view).setGravity(Gravity.CENTER); 
                    }
                    else {
                        view.setBackgroundColor(getResources().getColor(R.color.row_color));
                        ((TextView) view).setTextColor(Color.BLACK);
                        ((TextView) view).setGravity(Gravity.CENTER_VERTICAL); 
                    }

                }

                view.setOnTouchListener( 
                        new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {

                                if (position < 0)
                                    getVehiclesInfoAsync();

                                // Returning false leaves the touch unconsumed, so the spinner
                                // still selects the row.
                                return false; 
                            }

                        } 
                        ); 

                return view; 
            }


        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Attaching data adapter to spinner
        spinner.setAdapter(adapter);

        // Selections go to onItemSelected, which writes the choice into the session.
        spinner.setOnItemSelectedListener(this);

        try {
            spinner.setOnTouchListener(this);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        // Starts with the vehicle colour; orderGroups and onItemSelected switch it to orange when
        // a group is selected.
        spinner.setBackgroundResource(R.color.row_color);

        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

        // Variable for date
        toDateEtxt = (EditText) findViewById(R.id.date_edit_text);

        toDateEtxt.setBackgroundColor(getResources().getColor(R.color.row_color));

        // Disabling keyboard from appearing when
        // EditText is focused
        toDateEtxt.setInputType(InputType.TYPE_NULL);

        // Shows today, or the day taken from a notification.
        toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));

        // A click opens the date dialog, or shows a message in section 5; see onClick.
        toDateEtxt.setOnClickListener(this);

        // The dialog starts on selectedCalendar. Picking a day updates the field and reloads
        // sections 0 to 4 for that day.
        toDatePickerDialog = new DatePickerWithNeutral(cx, new DatePickerDialog.OnDateSetListener() 
        {

            public void onDateSet(DatePicker view, int year,
                    int monthOfYear, int dayOfMonth) 
            {
                // Only year, month (zero-based as in Calendar) and day change; the time fields of
                // the calendar are kept.
                selectedCalendar.set(year, monthOfYear, dayOfMonth);

                toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));

                if (mDrawerItemSelected == 0) {
                    if (mMapFragment != null)
                        mMapFragment.refreshRoute(selectedCalendar);
                } else
                    if (mDrawerItemSelected == 1) {
                        if (mNotificationsFragment != null)
                            mNotificationsFragment.refresh(selectedCalendar);
                    } else
                        if (mDrawerItemSelected == 2) {
                            if (mMessagesFragment != null)
                                mMessagesFragment.refresh(selectedCalendar);

                        } else
                            if (mDrawerItemSelected == 3) {
                                if (mServicesFragment != null)
                                    mServicesFragment.refresh(selectedCalendar);

                            } else 
                                if (mDrawerItemSelected == posicion_menu_informe_ruta) {
                                    if (mInformeRutaFragment != null)
                                       mInformeRutaFragment.cargaDatos(session.getVehiclePlate(), selectedCalendar);
                                } 

            }

        },selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH),
        selectedCalendar.get(Calendar.DAY_OF_MONTH));

        // Check device for Play Services APK. If check succeeds, proceed with 
        //  FCM registration.

        if (checkPlayServices()) {

            // An empty string means either no id was stored or it was stored under another app
            // version.
            String regid = getRegistrationId();

            // With no usable stored id the current Firebase token is used; a stored id starting
            // with "APA9" is also replaced by the current token.
            if (regid.isEmpty()) {
                regid = FirebaseInstanceId.getInstance().getToken();
            }
            else {
                if (regid.startsWith("APA9")) {
                    regid = FirebaseInstanceId.getInstance().getToken();
                }
            }

            // The chosen id is sent to the backend on every start and is stored locally only when
            // the backend accepts it.
            registerFCMInBackgroundToFCMAndBackend(regid);

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

        // GET VEHICLES INFO
        if (vehicleArrayList == null || vehicleArrayList.size() <= 0) {
            //Call to AsyncTask to retrieve the vehicle list
            getVehiclesInfoAsync();
        }

        // Polls until the fetch has filled the plate list and then opens the remembered section.
        selectDrawerItemWaitingForVehicles();

        // Handles a launch that is itself a search.
        handleIntent(getIntent());

    }

    @Override
    public void onBackPressed() {
        // Closes this activity together with the activities below it in the task instead of
        // returning to the previous screen.
        finishAffinity();
    }

    /**
     * Uses the SearchView's window token, so the options menu has to be created before this runs.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * A submitted search stores the query and turns on search mode, and the fetch that follows
     * filters the vehicles by name.
     */
    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            queryVehicle = intent.getStringExtra(SearchManager.QUERY);
            searchVehicles = true;

            getVehiclesInfoAsync();
        }
    }

    /**
     * Opens the remembered drawer section only once the vehicle list has at least one plate. Until
     * then it re-posts itself on the main-thread handler every 200 ms, until onDestroy removes it.
     */
    private void selectDrawerItemWaitingForVehicles(){

        if (vehicleArrayList != null && (vehicleArrayList.size() > 0) ) {
            selectDrawerItem(mDrawerItemSelected);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // executed every 0.2 second
                    selectDrawerItemWaitingForVehicles(); 

                }
            }, 200);
        }


    }

    /**
     * Handles intents that reach the running activity. A notification intent selects its plate in
     * the spinner, sets its day and opens its section, and a search intent is handled after that.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if ((extras != null) && (extras.getString(INTENT_SOURCE) != null) && (extras.getString(INTENT_SOURCE).equals("fleetNotification"))) 
        {
            session.setItIsGroup(false);
            String vehiclePlate = extras.getString(VEHICLE_SELECTED_STATUS);
            session.setVehiclePlate(vehiclePlate);

            // Reads the rows saved by onlyVehicles or orderGroups; if none were saved the array is
            // empty and the search below finds nothing.
            groupsAndLicensePlates = loadArray( "groupsAndLicensePlates", cx );

            // Linear search for the first row whose stored value equals the plate. For rows
            // ["whole fleet", "G1", "1234ABC"] and plate "1234ABC", i stops at 2 and row 2 is
            // selected; with no match i ends at the length and the spinner is left alone.
            int i = 0;
            while ((i < groupsAndLicensePlates.length) && 
                    (!(groupsAndLicensePlates[i].equals(vehiclePlate)))) {
                i++;
            }

            if (i < groupsAndLicensePlates.length)
                spinner.setSelection(i);

            selectedCalendar.setTimeInMillis(extras.getLong(DATE_SELECTED_STATUS));

            // Puts the new day into both the date field and the picker.
            refreshDateControl();

            mDrawerItemSelected = extras.getInt(DRAWER_STATUS);
            selectDrawerItem(mDrawerItemSelected);

            // The section may have changed, so the menu items are recomputed.
            invalidateOptionsMenu();

        }

        handleIntent(intent);
    }

    /**
     * Resets the day to today and, if the notifications section exists, reloads it in
     * single-vehicle mode.
     */
    private BroadcastReceiver onRefreshNotificationsReceived = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) 
        {

            selectedCalendar = Calendar.getInstance();
            refreshDateControl();

            if (mNotificationsFragment != null) {
                session.setItIsGroup(false);
                mNotificationsFragment.refresh();
            }

        }
    };

    /**
     * Same as above for the messages section.
     */
    private BroadcastReceiver onRefreshMessagesReceived = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) 
        {

            selectedCalendar = Calendar.getInstance();
            refreshDateControl();

            if (mMessagesFragment != null) {
                session.setItIsGroup(false);
                mMessagesFragment.refresh();
            }

        }
    };

    /**
     * The receivers are registered only while this screen is in front and removed again in
     * onPause. The session records which activity is open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshNotificationsReceived, new IntentFilter(REFRESH_NOTIFICATIONS_ACTION));
        LocalBroadcastManager.getInstance(this).registerReceiver(onRefreshMessagesReceived, new IntentFilter(REFRESH_MESSAGES_ACTION));

        Log.i(TAG, "onResume");
        if (session != null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.MAIN_ACTIVITY);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshNotificationsReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRefreshMessagesReceived);
        Log.i(TAG, "onPause");
        if (session != null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the wait for the vehicle list, which would otherwise outlive the activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Keeps the row values across recreation; onRestoreInstanceState reads them back.
     */
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putStringArray( "groupsAndLicensePlates", groupsAndLicensePlates );
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override  
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        groupsAndLicensePlates = savedInstanceState.getStringArray("groupsAndLicensePlates" );
    }

    /**
     * Stores the array as a count key plus one string per index, so an array named
     * "groupsAndLicensePlates" with three items writes its "_size" key as 3 and keys "_0", "_1"
     * and "_2". commit writes synchronously and returns whether it succeeded.
     */
    public boolean saveArray( String[] array, String arrayName, Context context ) {
        SharedPreferences prefs = context.getSharedPreferences("groupsAndLicensePlates", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(arrayName +"_size", array.length);
        for(int i=0;i<array.length;i++)
            editor.putString(arrayName + "_" + i, array[i]);
        return editor.commit();
    }

    /**
     * Reverses saveArray: a missing count gives an empty array, and a missing item is read as
     * null. Keys beyond the stored count are ignored.
     */
    public String[] loadArray( String arrayName, Context context ) {
        SharedPreferences prefs = context.getSharedPreferences("groupsAndLicensePlates", 0);
        int size = prefs.getInt(arrayName + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = prefs.getString(arrayName + "_" + i, null);
        return array;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable problem shows the
     * platform's resolution dialog; any other problem finishes the activity. Both failure cases
     * skip Firebase registration.
     */
    private boolean checkPlayServices() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the id together with the current version code so getRegistrationId can drop it after
     * an update; apply writes in the background.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getFCMPreferences(cx);

        int appVersion = getAppVersion(cx);

        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);

        editor.apply();
    }

    private String getRegistrationId() {

        final SharedPreferences prefs = getFCMPreferences(cx);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(cx);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }

        return registrationId;
    }

    /**
     * Sends the id to the backend on a background thread with false as the second argument, as
     * opposed to true in the logout path. The id is stored locally only on a "Success" status, so
     * a failure or an exception leaves preferences as they were.
     */
    private void registerFCMInBackgroundToFCMAndBackend(final String regid) {

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String error = "";

                try {
                    ResponseSummary responseSummary = Call.setFCMRegistration(regid, false, session.getCredentialsKey());
                    ResponseStatusCode responseStatusCode = responseSummary.getStatusCode();

                    if (responseStatusCode.getValue().equals("Success")){

                        storeRegistrationId(regid);
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    error = "Error :" + ex.getMessage();
                }
                return error;
            }

        }.execute(null, null, null);
    }

    /**
     * Logout: the stored id and credentials key are read on the main thread before anything is
     * cleared, and the backend call runs in the background. On success notifications are
     * cancelled, the Firebase instance id is deleted, the session and FCM preferences are cleared,
     * and login opens. Any other status shows the fault in a dialog and keeps the user logged in.
     */
    private void unregisterFCMInBackgroundToBackend() {

        new AsyncTask<Void, Void, ResponseSummary>() {

            String registrationId = "";
            String credentialsToUnregister = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                final SharedPreferences prefs = getFCMPreferences(cx);
                registrationId = prefs.getString(PROPERTY_REG_ID, "");
                Log.i(TAG, registrationId);

                credentialsToUnregister = session.getCredentialsKey();
            }

            @Override
            protected ResponseSummary doInBackground(Void... params) {

                ResponseSummary responseSummary = null;
                if (! registrationId.isEmpty()){
                    try {
                        responseSummary = Call.setFCMRegistration(registrationId, 
                                                                  true, 
                                                                  credentialsToUnregister);

                    }
                    catch (Exception ex) {
                        // An exception becomes a ServerError summary, so onPostExecute shows the
                        // error dialog instead of logging out.
                        responseSummary = new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));
                    }
                }
                else {
                    // No id was ever registered with the backend, so there is nothing to undo there.
                    responseSummary = new ResponseSummary(ResponseStatusCode.Success, "");
                }

                return responseSummary;
            }

            @Override
            protected void onPostExecute(ResponseSummary responseSummary) {

                ResponseStatusCode responseStatusCode = null;

                if (responseSummary != null) {
                    responseStatusCode = responseSummary.getStatusCode();

                    // Only a "Success" status completes logout.
                    if (responseStatusCode.getValue().equals("Success")){

                        // Removemos todas las notificaciones pendientes de la aplicación
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        // limpia todas las notificaciones de la aplicación
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }

                        // deleteInstanceId blocks on network access, so it runs on its own thread
                        // rather than the main thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();

                        // The session is cleared after the backend call, so the credentials read
                        // in onPreExecute were still valid when they were sent.
                        session.logoutSession();
                        session.setVehiclePlate("");
                        session.setGroupName("");

                        // Removes the stored id, so the next login registers from scratch.
                        clearFCMPreferences(cx);

                        Intent i = new Intent(cx, LoginActivity.class);
                        cx.startActivity(i);

                        finish();

                    }else{
                        CreateDialog(cx, 
                                     getString(R.string.MsgErr_Title),
                                     responseSummary.getFaultReason()).show();

                    }
                }

            }

        }.execute(null, null, null);
    }


    /**
     * Builds a warning dialog with a single accept button that only dismisses it.
     */
    private static Dialog CreateDialog(Context context, String title, String msg) {
        Dialog dialog = new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_action_warning)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                dialog.dismiss();
            }
        })       
        .create();

        return dialog;
    }

    /**
     * Returns the installed versionCode; the lookup of the app's own package is not expected to
     * fail, and a failure becomes an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getFCMPreferences(Context context) {
        return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes the registration id and version together; commit finishes before the login screen is
     * started.
     */
    private void clearFCMPreferences(Context context) {
        final SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().commit();
    }

    //search on the menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu and connects the SearchView to this activity's searchable
        // configuration. A submitted query is then delivered as an ACTION_SEARCH intent that
        // handleIntent reads.
        getMenuInflater().inflate(R.menu.main, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reopening the search shows the last submitted query again.
                searchView.setQuery(queryVehicle, false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView perform its default submit, which sends the
                // search intent.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                System.out.println(s);
                // Typing is only printed; filtering happens after a query is submitted.
                return true;
            }
        });

        mSearchMenu = menu.findItem(R.id.action_search);

        //setting onActionExpandListener
        mSearchMenu.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Search mode starts when the widget expands, before any query is submitted.
                searchVehicles = true;
                System.out.println("Search widget expand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing leaves search mode, clears the query and fetches again, so the
                // grouped list returns through orderGroups.
                searchVehicles = false;
                queryVehicle = "";
                getVehiclesInfoAsync();
                System.out.println("Search widget colapses");
                return true;
            }
        });

        if (menu_main == null)
            menu_main = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        boolean drawerOpen = false;

        // The drawer layout is null when onCreate returned early for login, so the drawer then
        // counts as closed.
        if (mDrawerLayout != null) {

        // If the nav drawer is open, hide action items related to the content view
            drawerOpen = mDrawerLayout.isDrawerOpen(findViewById(R.id.left_drawer_relative_layout));
        }
        if (mDrawerItemSelected == 0) {
            menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
            menu.findItem(R.id.action_search).setVisible(!drawerOpen);

            menu.findItem(R.id.action_location).setVisible(!drawerOpen);

            // Si es un grupo, eliminamos la opción de simular ruta
            if (session.isGroup()) {
                menu.findItem(R.id.action_route).setVisible(false);
            }
            else {
                menu.findItem(R.id.action_route).setVisible(!drawerOpen);
            }

        } else
            if (mDrawerItemSelected == 1) {
                menu.findItem(R.id.action_location).setVisible(false);
                menu.findItem(R.id.action_route).setVisible(false);
                menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
                menu.findItem(R.id.action_search).setVisible(!drawerOpen);

            } else
                if (mDrawerItemSelected == 2) {
                    menu.findItem(R.id.action_location).setVisible(false);
                    menu.findItem(R.id.action_route).setVisible(false);
                    menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
                    menu.findItem(R.id.action_search).setVisible(!drawerOpen);

                } else
                    if (mDrawerItemSelected == 3) {
                        menu.findItem(R.id.action_location).setVisible(false);
                        menu.findItem(R.id.action_route).setVisible(false);
                        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
                        menu.findItem(R.id.action_search).setVisible(!drawerOpen);
                    } else
                        if (mDrawerItemSelected == posicion_menu_op_tacografo) {
                            menu.findItem(R.id.action_location).setVisible(false);
                            menu.findItem(R.id.action_route).setVisible(false);
                            menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
                            menu.findItem(R.id.action_search).setVisible(!drawerOpen);
                        } else
                            if (mDrawerItemSelected == posicion_menu_informe_ruta) {
                                menu.findItem(R.id.action_location).setVisible(false);
                                menu.findItem(R.id.action_route).setVisible(false);
                                menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
                                menu.findItem(R.id.action_search).setVisible(!drawerOpen);
                            }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The drawer toggle is asked first so the home button opens and closes the drawer. Location
     * reloads the group or vehicle on the map, and route calls refreshRoute for the current plate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle action bar actions click
        switch (item.getItemId()) {

        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;

        case R.id.action_location: 
            if (mMapFragment != null) {
                if (session.isGroup()) {
                    mMapFragment.refreshGroup(session.getGroupName()); 
                    // Search focus is cleared and the keyboard hidden so the map is not covered
                    // after the refresh.
                    searchView.clearFocus();
                    hideKeyboard();
                }
                else {
                    mMapFragment.refreshPosition(session.getVehiclePlate()); // to get the vehicle position
                    searchView.clearFocus();
                    hideKeyboard();
                }
            }
            return true;

        case R.id.action_route: 
            if (mMapFragment != null)
                mMapFragment.refreshRoute(session.getVehiclePlate()); 

            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The day the sections show. The fragments read it when they are created and hand back a
     * new one after showing a position or sending a message.
     */
    public Calendar getDate() {
        return selectedCalendar;
    }

    /**
     * Replaces the shared day and shows it in the date field and picker.
     */
    public void setDate(Calendar calendar) {
        selectedCalendar = calendar;
        refreshDateControl();
    }

    /**
     * Updating the picker as well means the dialog opens on the same day the field shows.
     */
    private void refreshDateControl() {
        toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));
        toDatePickerDialog.updateDate(selectedCalendar.get(Calendar.YEAR), 
                selectedCalendar.get(Calendar.MONTH),
                selectedCalendar.get(Calendar.DAY_OF_MONTH));
    }

    
    /**
     * Reloads the open section for the session's current plate or group. Sections that were never
     * opened have null references and are skipped. The map branch picks group or vehicle from the
     * session flag, and the route report also gets the selected day.
     */
    private void actualizaPantallaSegunOpcionDeMenu() {
        if (mDrawerItemSelected == 0) {
            if (mMapFragment != null) {
                if (session.isGroup()) {
                    mMapFragment.refreshGroup(session.getGroupName()); 
                    searchView.clearFocus();
                    hideKeyboard();
                }
                else {
                    mMapFragment.refreshPosition(session.getVehiclePlate()); // to get the vehicle position
                    searchView.clearFocus();
                    hideKeyboard();
                }
            }
        }
        else
            if (mDrawerItemSelected == 1) {
                if (mNotificationsFragment != null)
                    mNotificationsFragment.refresh(session.getVehiclePlate(), session.isGroup(), session.getCredentialsKey());

            } else 
                if (mDrawerItemSelected == 2) {
                    if (mMessagesFragment != null)
                        mMessagesFragment.refresh(session.getVehiclePlate(), session.isGroup(), session.getCredentialsKey());

                } else
                    if (mDrawerItemSelected == 3) {
                        if (mServicesFragment != null)
                            mServicesFragment.refresh(session.getVehiclePlate(), session.isGroup(), session.getCredentialsKey());

                    } else
                        if (mDrawerItemSelected == posicion_menu_op_tacografo) {
                            if (mTacografoFragment != null)
                                mTacografoFragment.cargarDatos(session.getVehiclePlate());

                        } else
                           if (mDrawerItemSelected == posicion_menu_informe_ruta) {
                               if (mInformeRutaFragment != null)
                                   mInformeRutaFragment.cargaDatos(session.getVehiclePlate(), selectedCalendar);
                           }

    }
    
    
    /**
     * Turns a spinner selection into session state and then reloads the open section. In a search
     * with matches the row is taken as a vehicle. Otherwise a group row stores the group name,
     * turns the spinner orange and hides the date field, and a vehicle row stores the plate and
     * shows the date field.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (startFromScratchWithChosenVehicle == false) {
            String item = (String) parent.getItemAtPosition(position);

            for (int i = 0; i<groupsAndLicensePlates.length; i++) {
                if (groupsAndVehicleNames[i] == item) {
                    if ((searchVehicles == true) && (matchesFound == true) ) {
                        session.setVehiclePlate(groupsAndLicensePlates[i]);
                        session.setItIsGroup(false);
                        spinner.setBackgroundColor(getResources().getColor(R.color.row_color));
                        toDateEtxt.setVisibility(View.VISIBLE);

                    } 
                    else {
                        if (isGroup[i] == true) {
                            session.setGroupName(groupsAndLicensePlates[i]);              
                            session.setItIsGroup(true);
                            spinner.setBackgroundColor(getResources().getColor(R.color.orange_speed));
                            toDateEtxt.setVisibility(View.GONE);

                        } 
                        else {
                            session.setVehiclePlate(groupsAndLicensePlates[i]);   
                            session.setItIsGroup(false);
                            spinner.setBackgroundColor(getResources().getColor(R.color.row_color));
                            toDateEtxt.setVisibility(View.VISIBLE);

                        }
                    }

                    // The route action depends on the group flag, so the menu is recomputed.
                    invalidateOptionsMenu();

                    // Only the first matching row is applied.
                    break;
                } 

            }

        }
        else {
            // First selection after a notification start: the automatic selection is not applied.
            // The spinner is moved to the plate from the notification instead, and when that moves
            // to another row this method runs again through the branch above.
            startFromScratchWithChosenVehicle = false;
            session.setItIsGroup(false);

            String vehiclePlate = session.getVehiclePlate();

            int i = 0;
            while ((i < groupsAndLicensePlates.length) && 
                    (!(groupsAndLicensePlates[i].equals(vehiclePlate)))) {
                i++;
            }

            if (i < groupsAndLicensePlates.length)
                parent.setSelection(i);

        }

        // Runs in both branches, so the section is reloaded after every selection.
        actualizaPantallaSegunOpcionDeMenu();
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    @Override  
    public boolean onTouch(View view, MotionEvent motion) {
        // Returning false leaves the touch to the spinner's own handling.
        return false;
    }

    /**
     * Date dialog built with theme 0, the default, plus a neutral button labelled with the
     * Msg_Today string. That button sets today without going through onDateSet, reloads sections 0
     * to 4, moves the picker to today and closes the dialog.
     */
    public class DatePickerWithNeutral extends DatePickerDialog {

        public DatePickerWithNeutral(Context context, DatePickerDialog.OnDateSetListener callBack, int year, int monthOfYear,
                int dayOfMonth) {
            super(context, 0, callBack, year, monthOfYear, dayOfMonth);

            setButton(BUTTON_NEUTRAL, cx.getString(R.string.Msg_Today), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // A new Calendar replaces the shared one instead of changing it in place.
                    selectedCalendar = Calendar.getInstance();
                    toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));

                    if (mDrawerItemSelected == 0) {
                        if (mMapFragment != null)
                            mMapFragment.refreshRoute(selectedCalendar);
                    } else
                        if (mDrawerItemSelected == 1) {
                            if (mNotificationsFragment != null)
                                mNotificationsFragment.refresh(selectedCalendar);
                        } else
                            if (mDrawerItemSelected == 2) {
                                if (mMessagesFragment != null)
                                    mMessagesFragment.refresh(selectedCalendar);
                            } else
                                if (mDrawerItemSelected == 3) {
                                    if (mServicesFragment != null)
                                        mServicesFragment.refresh(selectedCalendar);
                                } else 
                                    if (mDrawerItemSelected == posicion_menu_informe_ruta) {
                                        if (mInformeRutaFragment != null)
                                            mInformeRutaFragment.cargaDatos(session.getVehiclePlate(), selectedCalendar);
                                    }

                    // Moves this dialog's picker to today so reopening it starts there.
                    updateDate(selectedCalendar.get(Calendar.YEAR), 
                            selectedCalendar.get(Calendar.MONTH),
                            selectedCalendar.get(Calendar.DAY_OF_MONTH));

                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Shared click handler: the date field opens the date dialog, except in section 5, where a
     * message is shown instead. Any other view that reaches here is the logout button registered
     * in onCreate, which asks for confirmation.
     */
    public void onClick(View view) {

        if (view == toDateEtxt) {

            if (mDrawerItemSelected == posicion_menu_op_tacografo) {
                String txt_msg =  this.getResources().getString(R.string.tacografo_msg_0);
                if (txt_msg != null)
                    Toast.makeText(cx, txt_msg, Toast.LENGTH_LONG).show();
            }
            else {
                toDatePickerDialog.show();
            }

        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(cx);
            builder.setTitle(cx.getString(R.string.Msg_Logout_Title));    
            builder.setMessage(cx.getString(R.string.Msg_Logout_Text));
            builder.setIcon(R.drawable.ic_action_warning);
            // The logout question cannot be dismissed by touching outside it. Yes starts the
            // backend unregistration of a stored id, and logout only completes when that succeeds.
            builder.setCancelable(false);

            builder.setPositiveButton(cx.getString(R.string.Msg_Yes), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) {

                    // Logout goes through the backend first; the session is cleared only if that
                    // succeeds.
                    unregisterFCMInBackgroundToBackend();
                }
            });

            builder.setNegativeButton(cx.getString(R.string.Msg_No), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Choosing a new section stores its position and opens it; choosing the current one only
     * closes the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            if (mDrawerItemSelected != position) {
                mDrawerItemSelected = position;
                selectDrawerItem(position);
            }
            else {
                mDrawerLayout.closeDrawer(findViewById(R.id.left_drawer_relative_layout));
            }

        }

    }

    
    /**
     * Shows the section at a drawer position. A fragment already registered under its tag is
     * reused, otherwise a new one is created; it replaces the content frame and its reference is
     * kept for the refresh calls. Sections 1 to 4 rewrite the date field from selectedCalendar,
     * while section 5 shows today without changing selectedCalendar. Any exception, such as a
     * position without a title, is only printed.
     */
    private void selectDrawerItem(int position) {
        try {
            // update the main content by replacing fragments
            if (position == 0) {
                Fragment fragment = getFragmentManager().findFragmentByTag(FleetMapFragment.MAP_FRAGMENT_TAG);
                if (fragment == null)
                    fragment = new FleetMapFragment();

                mMapFragment = (FleetMapFragment) fragment;

                FragmentManager fragmentManager = getFragmentManager();

                fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fragment, FleetMapFragment.MAP_FRAGMENT_TAG)
                .commit();

            } else
                if (position == 1) {
                    Fragment fragment = getFragmentManager().findFragmentByTag(NotificationsFragment.NOTIFICATIONS_FRAGMENT_TAG);

                    if (fragment == null)                 
                        fragment = new NotificationsFragment();

                    mNotificationsFragment = (NotificationsFragment) fragment;

                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction ft = fragmentManager .beginTransaction();
                    ft.replace(R.id.content_frame, fragment, NotificationsFragment.NOTIFICATIONS_FRAGMENT_TAG);
                    ft.commit(); 		

                    if ((toDateEtxt != null) && (dateFormatter != null) && (selectedCalendar != null))
                        toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));
                }
                else
                    if (position == 2) {
                        Fragment fragment = getFragmentManager().findFragmentByTag(MessagesFragment.MESSAGES_FRAGMENT_TAG);

                        if (fragment == null)                 
                            fragment = new MessagesFragment();

                        mMessagesFragment = (MessagesFragment) fragment;

                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction ft = fragmentManager .beginTransaction();
                        ft.replace(R.id.content_frame, fragment, MessagesFragment.MESSAGES_FRAGMENT_TAG);
                        ft.commit(); 		

                        if ((toDateEtxt != null) && (dateFormatter != null) && (selectedCalendar != null))
                            toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));

                    } 
                    else
                        if (position == 3) {
                            Fragment fragment = getFragmentManager().findFragmentByTag(ServicesFragment.SERVICES_FRAGMENT_TAG);

                            if (fragment == null)                 
                                fragment = new ServicesFragment();

                            mServicesFragment = (ServicesFragment) fragment;

                            FragmentManager fragmentManager = getFragmentManager();
                            FragmentTransaction ft = fragmentManager .beginTransaction();
                            ft.replace(R.id.content_frame, fragment, ServicesFragment.SERVICES_FRAGMENT_TAG);
                            ft.commit(); 		

                            if ((toDateEtxt != null) && (dateFormatter != null) && (selectedCalendar != null))
                                toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));

                        } 
                        else 
                            if (position == posicion_menu_op_tacografo) {
                                Fragment fragment = getFragmentManager().findFragmentByTag(TacografoFragment.TACOGRAFO_FRAGMENT_TAG);

                                if (fragment == null)                 
                                    fragment = new TacografoFragment();


                                mTacografoFragment = (TacografoFragment) fragment;

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction ft = fragmentManager .beginTransaction();
                                ft.replace(R.id.content_frame, fragment, TacografoFragment.TACOGRAFO_FRAGMENT_TAG);
                                ft.commit(); 		

                                if (toDateEtxt != null) {
                                    // A fresh calendar is used here, so selectedCalendar keeps the
                                    // day chosen in the other sections.
                                    Calendar cal = Calendar.getInstance( );
                                    toDateEtxt.setText(dateFormatter.format(cal.getTime()));
                                }
                            } 
                        else
                            if (position == posicion_menu_informe_ruta) {
                                Fragment fragment = getFragmentManager().findFragmentByTag(InformeRutaFragment.INFORME_RUTA_FRAGMENT_TAG);

                                if (fragment == null)                 
                                    fragment = new InformeRutaFragment();

                                mInformeRutaFragment = (InformeRutaFragment) fragment;
                                // The route report gets its plate, day and session before the
                                // transaction commits, so it has them when it starts.
                                mInformeRutaFragment.setStr_matricula_a_consultar(session.getVehiclePlate());
                                mInformeRutaFragment.setFecha_seleccionada(selectedCalendar);
                                mInformeRutaFragment.setSession(session);

                                FragmentManager fragmentManager = getFragmentManager();
                                FragmentTransaction ft = fragmentManager .beginTransaction();
                                ft.replace(R.id.content_frame, fragment, InformeRutaFragment.INFORME_RUTA_FRAGMENT_TAG);
                                ft.commit(); 		

                                if ((toDateEtxt != null) && (dateFormatter != null) && (selectedCalendar != null))
                                    toDateEtxt.setText(dateFormatter.format(selectedCalendar.getTime()));
                            }

            // update selected item and title, then close the drawer

            mDrawerList.setItemChecked(position, true);		

            // Goes through the setTitle override, which also stores the title that the drawer
            // restores on close.
            setTitle(mDrawerTitles[position]);
            mDrawerLayout.closeDrawer(findViewById(R.id.left_drawer_relative_layout));

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Stores the title so closing the drawer can bring it back.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    //Call to AsyncTask to retrieve the vehicle list

    private void getVehiclesInfoAsync() {
        new GetVehiclesInfo().execute();

    }

    /**
     * Fetches the vehicle list with the session's credentials key. On the main thread it either
     * reports an error that closes the screen or rebuilds the spinner rows, grouped or as search
     * results.
     */
    private class GetVehiclesInfo extends AsyncTask<Void, String, ResponseSummary> {

        // Each fetch keeps its own reply, so a later fetch cannot change it before it is shown.
        private VehicleInfo[] vehicleInfoList;

        @Override
        protected ResponseSummary doInBackground(Void... params) {
            try {

                GetVehiclesResponse getVehiclesResponse = Call.getVehicles(session.getCredentialsKey());

                ResponseSummary responseSummary = getVehiclesResponse.getResponseSummary();
                // Assigned on the background thread and read in this task's onPostExecute.
                vehicleInfoList = getVehiclesResponse.getResults();

                return responseSummary;

            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("No se puede conectar con el servidor.");
                // Each failure becomes a ServerError summary with its own message: connection,
                // response parsing or a general error.
                return (new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion)));
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                System.out.println("No se ha podido procesar la respuesta. Consulte con su proveedor.");
                return (new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser)));
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Error al procesar la petición.");
                return (new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion)));
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ResponseSummary responseSummary) {

            // A non-success status shows a dialog that cannot be dismissed by touching outside it,
            // and its button closes the activity. It is skipped when the activity is already
            // finishing.
            if (!responseSummary.getStatusCode().getValue().equals("Success")){

                if (isFinishing() == false) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(cx);
                    builder.setTitle(cx.getString(R.string.MsgErr_Title));    
                    builder.setMessage(responseSummary.getFaultReason() );

                    builder.setIcon(R.drawable.ic_action_warning);
                    builder.setCancelable(false);
                    builder.setPositiveButton(cx.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();                            

                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }

            }else{

                int i = 0;

                // A null or empty list changes nothing, so the spinner keeps its rows and an
                // unfilled plate list keeps the section wait going.
                if ( (vehicleInfoList != null) && (vehicleInfoList.length > 0) ) {

                    elements = 0;

                    System.out.println("searchVehicles VALUE " + searchVehicles);

                    // Matching is a case-insensitive substring test on the name: query "van"
                    // matches "Van 12" and "Caravan". The first pass counts matches so the second
                    // can fill an array of exactly that size.
                    if (searchVehicles == true) {
                        for (i = 0; i < vehicleInfoList.length; i++) {
                            if (vehicleInfoList[i].getName().toLowerCase().contains(queryVehicle.toLowerCase())) {
                                elements++;
                            }
                        }

                        System.out.println("elements " + elements);

                        if (elements > 0) {
                            
                            matchesFound = true;
                            int matches = 0;
                            searchVehicleInfoList = new VehicleInfo[elements];

                            for (i = 0; i < vehicleInfoList.length; i++) {
                                if (vehicleInfoList[i].getName().toLowerCase().contains(queryVehicle.toLowerCase())) {
                                    System.out.println("matches " + matches);
                                    searchVehicleInfoList[matches] = vehicleInfoList[i];
                                    matches++;
                                }
                            }

                            for (i = 0; i < matches; i++) {
                                System.out.println(searchVehicleInfoList[i].getName());
                            }

                            onlyVehicles();
                        } else {
                            
                            // no matches: the whole list is shown
                            matchesFound = false;

                            elements = vehicleInfoList.length;
                            searchVehicleInfoList = new VehicleInfo[elements];

                            for (i = 0; i < elements; i++) {
                                searchVehicleInfoList[i] = vehicleInfoList[i];
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(cx);    
                            builder.setTitle(cx.getString(R.string.Label_search));
                            builder.setMessage(R.string.MsgErr_Search); 
                            builder.setIcon(R.drawable.ic_action_search);
                            builder.setCancelable(false);

                            builder.setPositiveButton(cx.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            onlyVehicles();

                        }
                        System.out.println("searchVehicles: " + searchVehicles);

                    } else {
                        // Outside a search the whole reply is copied and grouped, and then the
                        // open section is reloaded for the new selection.
                        elements = vehicleInfoList.length;
                        searchVehicleInfoList = new VehicleInfo[elements];

                        for (i = 0; i < elements; i++) {
                            searchVehicleInfoList[i] = vehicleInfoList[i];
                        }

                        orderGroups();

                        System.out.println("searchVehicles ALL");

                        actualizaPantallaSegunOpcionDeMenu();
                    }
                }
            }
        }

        /**
         * Fills the spinner with vehicles only, in reply order, and marks every row as a vehicle.
         * It saves the rows and selects row 0. With several matches it opens the drop-down so the
         * user can choose; with exactly one match it applies that vehicle and reloads the section.
         */
        private void onlyVehicles() {

            toDateEtxt.setVisibility(View.VISIBLE);

            spinner.setBackgroundColor(getResources().getColor(R.color.row_color));

            session.setItIsGroup(false);

            // Clearing the adapter also clears its backing list; the explicit clear that follows
            // does the same.
            adapter.clear();
            vehicleArrayList.clear();
            orderedByGroupVehicleArrayList.clear();
            groupsAndVehiclesNamesForAdapter.clear();

            for (int i = 0; i < searchVehicleInfoList.length; i++) {

                // Entries whose plate contains "anyType" get no row.
                if (! searchVehicleInfoList[i].getLicensePlate().contains("anyType")) {
                    groupsAndVehiclesNamesForAdapter.add(searchVehicleInfoList[i].getName());
                    vehicleArrayList.add(searchVehicleInfoList[i].getLicensePlate());
                    orderedByGroupVehicleArrayList.add(searchVehicleInfoList[i]);
                }
            }

            isGroup = new boolean[groupsAndVehiclesNamesForAdapter.size()];
            groupsAndVehicleNames = new String[groupsAndVehiclesNamesForAdapter.size()];
            groupsAndLicensePlates = new String[groupsAndVehiclesNamesForAdapter.size()];

            for (int i= 0; i < groupsAndVehiclesNamesForAdapter.size(); i = i + 1 ) {
                groupsAndLicensePlates[i]  = orderedByGroupVehicleArrayList.get(i).getLicensePlate().toString();
                groupsAndVehicleNames[i]  = orderedByGroupVehicleArrayList.get(i).getName().toString();
                isGroup[i] = false;

            }

            // Saved so onNewIntent can find a plate when a notification arrives later.
            saveArray( groupsAndLicensePlates, "groupsAndLicensePlates", cx );

            adapter.notifyDataSetChanged();

            spinner.setSelection(0);
            // Set directly as well, so the session matches row 0 whether or not the spinner
            // reports a new selection.
            session.setVehiclePlate(groupsAndLicensePlates[0]);

            if ((searchVehicleInfoList.length > 1) && (matchesFound == true)) 
            {
                // Opens the drop-down so the user can pick among the matches.
                spinner.performClick();

            }
            else {
                if ((searchVehicleInfoList.length == 1) && (matchesFound == true)) 
                {

                    session.setVehiclePlate(groupsAndLicensePlates[0]);
                    session.setItIsGroup(false);

                    if (spinner != null)
                        spinner.setBackgroundColor(getResources().getColor(R.color.row_color));

                    toDateEtxt.setVisibility(View.VISIBLE);

                    actualizaPantallaSegunOpcionDeMenu();


                }

            }

            // Clears focus and hides the keyboard so the results are not covered.
            searchView.clearFocus();
            hideKeyboard();

        }

        /**
         * Builds grouped rows: a whole-fleet row, then each group row followed by that group's
         * vehicles. It leaves search mode, sorts the vehicles by group, derives every row index
         * from per-group counts, and then selects the whole-fleet row as a group.
         */
        private void orderGroups() {
           
            searchVehicles = false;
            matchesFound = searchVehicles;

            adapter.clear();
            vehicleArrayList.clear();
            groupsArrayList.clear();
            orderedByGroupVehicleArrayList.clear();

            // first, we have to order result list by group
            Arrays.sort(searchVehicleInfoList, new Comparator<VehicleInfo>() {
                @Override
                public int compare(VehicleInfo lhs, VehicleInfo rhs) {
                    // String.compareTo orders by character code and is case-sensitive, so "B"
                    // sorts before "a".
                    return lhs.getGroup().toString().compareTo(rhs.getGroup().toString());
                }
            });

            // The whole-fleet label goes first so that it becomes row 0.
            groupsArrayList.add(cx.getString(R.string.Toda_la_flota));

            for (int i = 0; i < searchVehicleInfoList.length; i++) {
                // Entries whose plate contains "anyType" are left out of the vehicles and of the
                // group list.
                if (! searchVehicleInfoList[i].getLicensePlate().contains("anyType")) {
                    vehicleArrayList.add(searchVehicleInfoList[i].getLicensePlate());
                    groupsArrayList.add(searchVehicleInfoList[i].getGroup());
                    orderedByGroupVehicleArrayList.add(searchVehicleInfoList[i]);
                }
            }

            for (int i = 0; i < orderedByGroupVehicleArrayList.size(); i++) {
                System.out.println(i + " newVehicleArrayList.get(i).getLicensePlate().toString() " + orderedByGroupVehicleArrayList.get(i).getLicensePlate().toString());
            }

            // Iterates over a snapshot and removes the last duplicate once for each copy met, so
            // first occurrences stay in order: [L, A, A, A] becomes [L, A, A], then [L, A], and
            // the last A is kept.
            for(Object item : groupsArrayList.toArray()) {
                if (groupsArrayList.indexOf(item) != groupsArrayList.lastIndexOf(item)) {
                    groupsArrayList.remove(groupsArrayList.lastIndexOf(item));
                }
            }

            int groupsCount = groupsArrayList.size();
            int vehiclesCount = orderedByGroupVehicleArrayList.size();

            int[] vehiclesInGroups = new int[groupsCount];
            int[] vehiclesPrevious = new int[groupsCount];

            int[] groups = new int[groupsCount];
            int[] vehicles = new int[vehiclesCount];

            int vehObtained = 0;

            isGroup = new boolean[groupsCount + vehiclesCount];
            groupsAndVehicleNames = new String[groupsCount + vehiclesCount];
            groupsAndLicensePlates = new String[groupsCount + vehiclesCount];

            // Calculamos el número de vehículos que hay en cada grupo
            for (int j = 0; j < groupsArrayList.size(); j++) {
                for (int u = 0; u < orderedByGroupVehicleArrayList.size(); u++) {
                    // Counts a vehicle under each group whose name equals its group; the
                    // whole-fleet label normally counts 0.
                    if(orderedByGroupVehicleArrayList.get(u).getGroup().toString().equals(groupsArrayList.get(j))) {
                        vehiclesInGroups[j]++;
                    }
                }
            }

            // Cálculo de previous groups
            for (int i = 1; i < groupsCount; i++) {
                // Running total of vehicles in the earlier groups: counts [0, 2, 1] give [0, 0,
                // 2].
                vehiclesPrevious[i] = vehiclesPrevious[i - 1] + vehiclesInGroups[i - 1];
            }

            // Each group row is followed by the rows of its vehicles
            for (int i = 0; i < groupsCount; i++) {
                // Each earlier group adds one row of its own, so the group rows land at [0, 1, 4]
                // for those counts.
                groups[i] = vehiclesPrevious[i] + i;
            }

            int p = 0;

            for (int m = 0; m < groupsCount; m++) {        
                vehObtained = groups[m] + 1;
                
                // Vehicles fill the rows after their group row: [2, 3] for the group at row 1 and
                // [5] for the group at row 4. This lines up because the sorted vehicles come in
                // the same group order as the group list.
                for (int y = vehObtained; y <= (groups[m] + vehiclesInGroups[m]); y++) {
                    vehicles[p] = y;
                    p++;
                }

            }

            for (int k = 0; k < groupsCount; k++) {
                // Group rows hold the group name both as text and as the stored value, and they
                // are flagged as groups.
                groupsAndLicensePlates[ groups[k] ] = groupsArrayList.get(k).toString();
                groupsAndVehicleNames[ groups[k] ] = groupsArrayList.get(k).toString();
                isGroup[groups[k]] = true;

            }

            for (int y = 0; y < vehiclesCount; y++) {
                // Vehicle rows hold the name as text and the plate as the stored value.
                groupsAndLicensePlates[ vehicles[y] ] = orderedByGroupVehicleArrayList.get(y).getLicensePlate().toString();
                groupsAndVehicleNames[ vehicles[y] ] = orderedByGroupVehicleArrayList.get(y).getName().toString();
                isGroup[vehicles[y]] = false;

            }

            // The adapter list was emptied by adapter.clear above and is refilled in row order.
            for (int i = 0; i < groupsAndVehicleNames.length; i++) {
                groupsAndVehiclesNamesForAdapter.add(groupsAndVehicleNames[i]);
            }

            // Saved so onNewIntent can find a plate when a notification arrives later.
            saveArray( groupsAndLicensePlates, "groupsAndLicensePlates", cx );
            adapter.notifyDataSetChanged();
            spinner.setVerticalScrollbarPosition(0); 
            spinner.setSelection(0);

            spinner.setBackgroundColor(getResources().getColor(R.color.orange_speed));
            toDateEtxt.setVisibility(View.GONE);
            // Row 0 is the whole-fleet label, so the session starts on it as a group with the
            // spinner orange and the date field hidden.
            session.setGroupName(groupsAndLicensePlates[0]);
            session.setItIsGroup(true);

        }

    }

}
