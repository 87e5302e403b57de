/*
 * Shows the message history of one selected vehicle for one chosen date and lets the user send it
 * a new message. Each refresh() starts a RefreshMessages task, which fetches messages for the
 * current plate, date and key in the background. Its onPostExecute then fills MessagesArrayAdapter
 * and shows or hides the input controls depending on whether a group is selected. The send button
 * runs SendMessage, which covers the screen with a spinner and, on success, moves the date to now,
 * stores it on MainActivity and refreshes. Refreshes are also started by onResume, a swipe, a
 * finger release at the end of the list, and a local broadcast listened for between onResume and
 * onPause. The fields selectedVehicle, selectedCalendar, isGroup, key and swipping are shared by
 * the UI callbacks and the tasks; doInBackground reads the first three along with key on a worker
 * thread.
 */
package com.selritia.speedfleet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleMessagesResponse;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.VehicleMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment itself is the click listener for the send button, which is registered in
 * onActivityCreated.
 */
public class MessagesFragment extends Fragment implements View.OnClickListener{
    public static final String MESSAGES_FRAGMENT_TAG = "MESSAGES_FRAGMENT_TAG";
    private SessionManager session;
    MessagesArrayAdapter adapter;
    /**
     * The plate whose messages are shown; refresh() makes no request while it is null or empty.
     */
    String selectedVehicle = "";
    /**
     * The date whose messages are requested; RefreshMessages passes this one instant as both
     * bounds of the query.
     */
    Calendar selectedCalendar = Calendar.getInstance();
    ListView lv;
    ImageButton sendButton;
    EditText editText;
    View viewSeparator;
    /**
     * When true, a group rather than one vehicle is selected, so the list and the input controls
     * are hidden.
     */
    private boolean isGroup = false;
    private String key;
    /**
     * True while a refresh was started by a swipe or a release at the list bottom. The swipe
     * layout then shows its own spinner, so the activity-level indicator is skipped. onPostExecute
     * clears it.
     */
    private boolean swipping;
    private SwipeRefreshLayout swipeRefreshLayout;

    public MessagesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        session = new SessionManager(getActivity());
        selectedVehicle = session.getVehiclePlate();
        isGroup = session.isGroup();
        key = session.getCredentialsKey();
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException here.
        selectedCalendar = ((MainActivity)getActivity()).getDate();
        swipping = false;

        // This starts a fetch before onActivityCreated has looked up the views, and onResume
        // starts another one right after.
        refresh();

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        //Events
        sendButton = (ImageButton) getView().findViewById(R.id.button_sendmessage);
        // Send clicks go to onClick below.
        sendButton.setOnClickListener(this);
        editText = (EditText) getView().findViewById(R.id.edit_message);
        MyFocusChangeListener focusChangeListener = new MyFocusChangeListener();
        // The listener hides the keyboard when the message box loses focus.
        editText.setOnFocusChangeListener(focusChangeListener);
        viewSeparator = getView().findViewById(R.id.view_separator);

        //Setup Adapter
        lv = (ListView) getView().findViewById(R.id.listView);
        // ALWAYS_SCROLL keeps the list scrolled to the newest message at the bottom whenever the
        // data changes.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        // The layout id only reaches ArrayAdapter; getView inflates a left or right layout itself
        // for each message.
        adapter = new MessagesArrayAdapter(getActivity(), R.layout.item_message_left);
        lv.setAdapter(adapter);
        //Listen to the Adapter
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // After every data change the selection jumps to the last row, so the newest
                // message is in view.
                lv.setSelection(adapter.getCount() - 1);
            }
        });
        //Setup swipemessage and vehicleselect listener
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_messages);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                // With a group there is no single plate to fetch, so the swipe is refused with a
                // toast and the spinner is stopped at once.
                if (session.isGroup()) {
                    Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
                    swipeRefreshLayout.setRefreshing(false);
                }
                else {
                    // The refresh waits 1000 ms. swipping is set inside the runnable, so
                    // onPreExecute skips the activity indicator.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipping = true;
                            refresh();
                        }
                    }, 1000);
                }
            }
        });

        // A finger release at the end of the list acts like a pull to refresh. Example: 5
        // messages, last visible position 4 equals 5 − 1, and the last child's bottom of 800 is
        // not below a list height of 820, so a delayed refresh starts.
        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (session.isGroup()) {
                        Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
                    }
                    else if ((lv.getAdapter().getCount() > 1)
                            && (lv.getLastVisiblePosition() == lv.getAdapter().getCount() -1)
                            && (lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight())) {
                        swipeRefreshLayout.setRefreshing(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipping = true;
                                refresh();
                            }
                        }, 1000);
                    }
                }
                // Returning false leaves the touch to the ListView, so scrolling still works.
                return false;
            }
        });
        // The first visibility comes from the session's group flag; later, RefreshMessages sets it
        // from the isGroup field.
        if(session.isGroup()){
            sendButton.setVisibility(View.GONE);
            editText.setVisibility(View.GONE);
            viewSeparator.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            Toast.makeText(getActivity(),getString(R.string.Toast_select_vehicle),Toast.LENGTH_SHORT).show();
        }
        else{
            sendButton.setVisibility(View.VISIBLE);
            editText.setVisibility(View.VISIBLE);
            viewSeparator.setVisibility(View.VISIBLE);
            lv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Decirle al Main Activity que actividad esta en pantalla
        if(session != null){
            // These flags tell other session readers that the messages screen is on display;
            // onPause resets them.
            session.setVisibleMessages(true);
            session.setActividadActualAbierta(SessionManager.ActividadesApps.MESSAGES_FRAGMENT);
        }

        // Every resume triggers a fetch, so returning to the screen shows current data.
        refresh(); // Force refresh on each resume
        // The receiver is only registered while the fragment is resumed; onPause unregisters the
        // same instance.
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(
                onRefreshReceived, new IntentFilter(MainActivity.REFRESH_MESSAGES_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Decirle al Main Activity que esta no esta en pantalla
        if(session != null){
            session.setVisibleMessages(false);
            session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
        }
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(onRefreshReceived);
    }

    /**
     * Used when another vehicle or group is chosen. Clearing swipping makes the fetch show the
     * activity indicator instead of the swipe spinner.
     */
    public void refresh(String vehicle, boolean group, String key) {
        this.selectedVehicle = vehicle;
        swipping = false;
        this.isGroup = group;
        this.key = key;
        refresh();
    }

    /**
     * Changes only the date; the plate, group flag and key stay as they are.
     */
    public void refresh(Calendar calendar){
        this.selectedCalendar = calendar;
        swipping = false;
        refresh();
    }

    /**
     * A null or empty plate means no vehicle is chosen, and no request is made; a swipe's spinner
     * stops.
     */
    public void refresh(){
        if(selectedVehicle != null && !selectedVehicle.isEmpty())
            new RefreshMessages().execute();
        else if(swipeRefreshLayout != null){
            // No task runs on this path, so the swipe state is cleared here instead of in
            // onPostExecute.
            swipping = false;
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    // EVENTOS
    @Override
    public void onClick(View v) {
        // This local shadows the editText field but looks up the same view id.
        EditText editText = (EditText) getView().findViewById(R.id.edit_message);
        String message = editText.getText().toString();
        // Empty text is not sent, but whitespace-only text such as two spaces (length 2) is.
        if(message.length() > 0)
            new SendMessage().execute(message);
    }

    // ASYNC TASK
    private class RefreshMessages extends AsyncTask<Void, String,ResponseSummary>{
        /**
         * Written on the worker thread and read by onPostExecute; it stays null when the call
         * throws.
         */
        VehicleMessage[] vMessagesList;
        String faultReason="";

        @Override
        protected ResponseSummary doInBackground(Void... params) {
            try{
                // The same instant is passed as both the start and the end argument.
                GetVehicleMessagesResponse response = Call.getVehicleMessages(selectedVehicle, selectedCalendar.getTime(), selectedCalendar.getTime(), key);
                ResponseSummary responseSummary = response.getResponseSummary();
                vMessagesList = response.getResults();
                return responseSummary;
            }
            catch (IOException ex){
                ex.printStackTrace();
                // getString needs an attached fragment; when detached, faultReason stays "".
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);
                // Every failure becomes a ServerError summary, so onPostExecute shows the server
                // error dialog instead of touching the list.
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (Exception ex){
                ex.printStackTrace();
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The activity-level indicator is shown only for a single-vehicle refresh not started
            // by a swipe.
            if(!isGroup && !swipping && isAdded())
                getActivity().setProgressBarIndeterminateVisibility(true);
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
            // This mirrors the onPreExecute test, so an indicator turned on there is turned off
            // here.
            if(!isGroup && !swipping && isAdded())
                getActivity().setProgressBarIndeterminateVisibility(false);
            swipping = false;
            // The swipe spinner is stopped on every outcome, errors included.
            if(isAdded())
                swipeRefreshLayout.setRefreshing(false);
            // Statuses are compared by their string value in this order. Any value other than the
            // three error names falls to the final branch and counts as success.
            if(responseSummary.getStatusCode().getValue().equals("AuthenticationError")){
                if(isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
            }
            else if(responseSummary.getStatusCode().getValue().equals("BadRequest")){
                if(isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
            }
            else if(responseSummary.getStatusCode().getValue().equals("ServerError")){
                if(isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
            }
            else{
                // The result list has at least one message.
                if(vMessagesList != null && vMessagesList.length > 0) {//success
                    if(isAdded()){
                        if(isGroup){
                            sendButton.setVisibility(View.GONE);
                            editText.setVisibility(View.GONE);
                            viewSeparator.setVisibility(View.GONE);
                            lv.setVisibility(View.GONE);
                            // A group result is still discarded and the list emptied, because no
                            // single vehicle's conversation applies.
                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            if(isAdded())
                                Toast.makeText(getActivity(),getString(R.string.Toast_select_vehicle),Toast.LENGTH_SHORT).show();
                        }
                        else{
                            sendButton.setVisibility(View.VISIBLE);
                            editText.setVisibility(View.VISIBLE);
                            viewSeparator.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.VISIBLE);
                            // Clear then add keeps the adapter's two lists in step.
                            // notifyDataSetChanged fires the observer that scrolls to the newest
                            // row.
                            adapter.clear();
                            for (int i = 0; i< vMessagesList.length; i++)
                                adapter.add(vMessagesList[i]);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else{
                    if(isAdded()){
                        if(isGroup){
                            sendButton.setVisibility(View.GONE);
                            editText.setVisibility(View.GONE);
                            viewSeparator.setVisibility(View.GONE);
                            lv.setVisibility(View.GONE);
                            if(isAdded())
                                Toast.makeText(getActivity(),getString(R.string.Toast_select_vehicle),Toast.LENGTH_SHORT).show();
                        }
                        else{
                            sendButton.setVisibility(View.VISIBLE);
                            editText.setVisibility(View.VISIBLE);
                            viewSeparator.setVisibility(View.VISIBLE);
                            lv.setVisibility(View.VISIBLE);
                        }
                        // An empty or null result empties the list for both groups and single
                        // vehicles, so stale messages from an earlier plate or date disappear.
                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Sends the text given as params[0] to the selected vehicle while a blocking spinner covers
     * the screen.
     */
    private class SendMessage extends AsyncTask<String, String, ResponseSummary>{
        ProgressBar progressBar;
        RelativeLayout.LayoutParams layoutParams;
        ViewGroup container;
        RelativeLayout relativeLayout;

        String faultReason="";

        @Override
        protected ResponseSummary doInBackground(String... params) {
            try{
                // Reads the key from the session at send time, not from the key field used for
                // fetching.
                return Call.sendMessage(selectedVehicle, params[0], session.getCredentialsKey());
            }
            catch (IOException ex){
                ex.printStackTrace();
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (XmlPullParserException ex) {
                ex.printStackTrace();
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (Exception ex){
                ex.printStackTrace();
                if(isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isAdded()) {
                // The overlay is attached to the window's root view, so it covers the whole
                // screen, not just this fragment.
                container = (ViewGroup) getActivity().findViewById(android.R.id.content).getRootView();
                progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleLarge);
                progressBar.setIndeterminate(true);
                progressBar.setVisibility(View.VISIBLE);
                // The RelativeLayout matches its parent in both directions and centers the large
                // indeterminate spinner. It also blocks interaction until it is removed.
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                relativeLayout = new RelativeLayout(getActivity());
                relativeLayout.setGravity(Gravity.CENTER);
                relativeLayout.addView(progressBar);
                container.addView(relativeLayout, layoutParams);
            }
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
            // progressBar exists only if onPreExecute ran while attached, which the same isAdded
            // test guards.
            if(isAdded())
                progressBar.setVisibility(View.GONE);
            // The overlay added by onPreExecute goes away with its spinner.
            if(container != null)
                container.removeView(relativeLayout);
            if(responseSummary.getStatusCode().getValue().equals("AuthenticationError")){
                if(isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
            }
            else if(responseSummary.getStatusCode().getValue().equals("BadRequest")){
                if(isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
            }
            else if(responseSummary.getStatusCode().getValue().equals("ServerError")){
                if(isAdded()) {
                    // A ServerError whose fault reason is exactly this text gets its own message.
                    // Any other reason, including those built in doInBackground, gets the generic
                    // server error.
                    if(responseSummary.getFaultReason().equals("Token FCM no existe"))
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.NoLoginSpeedDriver)).show();
                    else
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
                }
            }
            else{//success
                if(isAdded()) {
                    // After a successful send the box is emptied and the keyboard hidden.
                    EditText editText = (EditText) getView().findViewById(R.id.edit_message);
                    editText.setText("");
                    ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                // The date moves to now and is pushed to MainActivity, so the refresh below
                // fetches today's messages, where the sent one belongs.
                selectedCalendar = Calendar.getInstance();
                if(isAdded())
                    ((MainActivity) getActivity()).setDate(selectedCalendar);
                swipping = false;
                // swipping was cleared above, so this refresh shows the activity indicator.
                refresh();
            }
        }
    }

    // COLLECTIONS CLASS AND OTHER CLASSES
    private class MessagesArrayAdapter extends ArrayAdapter<VehicleMessage> {
        /**
         * The adapter keeps its own list next to ArrayAdapter's. getCount and getItem read only
         * this one, so add and clear must update both, as they do.
         */
        private List<VehicleMessage> vehicleMessageList = new ArrayList<VehicleMessage>();
        /**
         * These fields are reassigned on each getView call and hold the last row's views.
         */
        private TextView messageText;
        private TextView messageTime;

        public MessagesArrayAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void add(VehicleMessage object) {
            vehicleMessageList.add(object);
            super.add(object);
        }

        @Override
        public void clear() {
            vehicleMessageList.clear();
            super.clear();
        }

        @Override
        public int getCount() {
            return this.vehicleMessageList.size();
        }

        @Override
        public VehicleMessage getItem(int index) {
            return this.vehicleMessageList.get(index);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored. Messages from the
            // vehicle use the left layout and all others the right one.
            VehicleMessage message = getItem(position);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row;
            if(message.getFromVehicle()) {
                row = inflater.inflate(R.layout.item_message_left, parent, false);
            }
            else{
                row = inflater.inflate(R.layout.item_message_right, parent, false);
            }
            messageText = (TextView)row.findViewById(R.id.message_list_value);
            messageTime = (TextView)row.findViewById(R.id.message_list_time);
            // Only the time of day is shown, as 24-hour hours and minutes in the default locale,
            // for example 14:05.
            SimpleDateFormat timestamp = new SimpleDateFormat("HH:mm", Locale.getDefault());
            messageTime.setText(timestamp.format(message.getTime()));
            messageText.setText(message.getText());

            return row;
        }
    }

    private class MyFocusChangeListener implements View.OnFocusChangeListener {

        public MyFocusChangeListener() {
            super();
        }

        public void onFocusChange(View v, boolean hasFocus) {
            // The keyboard is hidden only for the message box losing focus, and only while
            // attached, since getActivity is needed.
            if(v.getId()== R.id.edit_message && !hasFocus && isAdded()) {
                ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

    }
    // MODALS

    private static Dialog CreateDialog(Context context, String title, String message){
        AlertDialog.Builder builder;

        // Builds a warning dialog whose single accept button dismisses it. Callers must call
        // show() on the result.
        builder = new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return builder.create();

    }

    //RECEIVER
    private BroadcastReceiver onRefreshReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A refresh broadcast always moves the date to now before fetching, whatever date was
            // selected.
            selectedCalendar = Calendar.getInstance();
            refresh();
        }
    };
}
