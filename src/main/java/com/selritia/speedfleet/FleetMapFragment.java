/*
 * Shows fleet vehicles on a map in one of three views: one vehicle's latest position, one
 * vehicle's route for a chosen day, or the latest positions of every vehicle in a group. Each
 * public refresh method stores the selection in a field and starts a background task. The task
 * calls the fleet service, stores the returned data in fields on success and returns the response
 * summary. Its onPostExecute, on the UI thread, either shows an error dialog or calls the matching
 * show method, which redraws the map. The map arrives asynchronously in onResume and is kept in
 * mMap, and the freshMapCamera flag decides whether the next draw jumps the camera or animates it.
 */
package com.selritia.speedfleet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleGroupPositionsResponse;
import com.selritia.fleetservices.GetVehiclePositionResponse;
import com.selritia.fleetservices.GetVehicleRouteResponse;
import com.selritia.fleetservices.MDTStatus;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.VehicleInfo;
import com.selritia.fleetservices.VehiclePosition;
import com.selritia.fleetservices.VehicleStopActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Map fragment whose view comes from the superclass. Its fields hold the current selection and the
 * last fetched data, shared between the background tasks that write them and the show methods that
 * read them.
 */
public class FleetMapFragment extends MapFragment  {

    public static final String MAP_FRAGMENT_TAG = "MAP_FRAGMENT_TAG";
    /**
     * Plate of the vehicle shown in single-vehicle mode; an empty string means none is selected,
     * and the refresh calls that depend on it are skipped.
     */
    String selectedVehicle = "";
    /**
     * Group whose positions are shown in group mode; RefreshGroup may overwrite it with an empty
     * string before calling the service.
     */
    String selectedGroup = "";
    /**
     * Day sent with route requests; replaced by the host activity's date on creation, by
     * refreshRoute(Calendar), and by the time of each position fetched.
     */
    Calendar selectedCalendar = Calendar.getInstance();
    /**
     * Zoom saved just before showPosition redraws, so a non-fresh redraw keeps the user's current
     * zoom instead of resetting it to 15.
     */
    float lastZoom = 15;
    /**
     * Set only inside onMapReady; null until the map is ready, and every drawing method checks it
     * before touching the map.
     */
    private GoogleMap mMap;
    private Exception exceptionAsyncTask;
    /**
     * Route positions and stop activities from the last successful route request; showRoute reads
     * both, and lastStopActivity may be null.
     */
    private VehiclePosition lastRoute[];
    private VehicleStopActivity lastStopActivity[];
    /**
     * Parallel arrays from the last successful group request: entry i of groupVehicleInfo supplies
     * the name for entry i of groupVehiclePosition.
     */
    private VehiclePosition groupVehiclePosition[];
    private VehicleInfo groupVehicleInfo[];
    private SessionManager session;
    // Checked Permission
    private static final int MY_PERMISSIONS_REQUEST = 1015;
    /**
     * True makes the next draw move the camera at once to a fixed framing; false animates to the
     * new framing, keeping the user's zoom for a single position.
     */
    private boolean freshMapCamera = true;
    /**
     * Latest single-vehicle position, written by RefreshPosition on success and read by
     * showPosition.
     */
    private VehiclePosition lastPosition = null;

    // Public constructor que es llamado desde el Framnet
    public FleetMapFragment() {
    }

    /**
     * Picks the mode from the session and, when a group or plate is stored, starts the first
     * fetch. The view is returned before that fetch finishes, so results are drawn later from
     * onPostExecute.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The superclass builds the map view; the session is created here because the tasks
        // started below read it.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        session = new SessionManager(getActivity());

        // A session marked as group shows all vehicles of the stored group; otherwise the stored
        // plate is shown alone.
        if (session.isGroup()) {
            selectedGroup = session.getGroupName();
            // The host activity must be a MainActivity, or this cast throws ClassCastException.
            selectedCalendar = ((MainActivity) getActivity()).getDate();
            // Nothing is fetched for a missing or empty group name, which leaves the map empty
            // until refreshGroup is called.
            if(selectedGroup != null && !selectedGroup.isEmpty()){
                freshMapCamera = true;
                new RefreshGroup().execute();
            }
        } else {
            selectedVehicle = session.getVehiclePlate();
            selectedCalendar = ((MainActivity) getActivity()).getDate();
            if(selectedVehicle != null && !selectedVehicle.isEmpty()){
                freshMapCamera = true;
                new RefreshPosition().execute();
            }
        }
        // Hides any soft keyboard still open from the previous screen when the map is shown.
        hideKeyboard(getActivity());

        return v;
    }

    /**
     * Closes the soft keyboard using the focused view's window token. The context passed in must
     * be an Activity, because it is cast to one to find that view.
     */
    public static void hideKeyboard(Context context) {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token to pass, so the method returns without
        // doing anything.
        View currentFocusedView = ((Activity) context).getCurrentFocus();
        if (currentFocusedView == null) {
            return;
        }
        inputManager.hideSoftInputFromWindow( currentFocusedView.getWindowToken(), 0);
    }

    /**
     * Asks for the map again on every resume, so the map display preferences are re-read and
     * re-applied whenever the fragment comes back into view.
     */
    @Override
    public void onResume() {
        super.onResume();

        // onMapReady runs later on the UI thread; until then mMap may be null and the show methods
        // draw nothing.
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                mMap = googleMap;
                if (mMap == null)
                    return;

                // Turning off rotation and tilt keeps north up and the view flat, which the
                // route's start and end corner anchors and the info window anchors rely on.
                mMap.getUiSettings().setRotateGesturesEnabled(false);
                mMap.getUiSettings().setTiltGesturesEnabled(false);
                mMap.getUiSettings().setMapToolbarEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(true);

                // Traffic and map type follow boolean preferences that default to false, giving no
                // traffic layer and a normal map when unset.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if(prefs.getBoolean("pref_traffic", false)) {
                    mMap.setTrafficEnabled(true);
                } else {
                    mMap.setTrafficEnabled(false);
                }

                if(prefs.getBoolean("pref_hybrid", false)) {
                    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                } else {
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                // Location handling runs only after mMap is assigned, because the granted branch
                // calls setMyLocationEnabled on it.
                manageLocationAfterPermissionRequest();
            }
        });

    }

    /**
     * Ensures location permission before applying the my-location preference. Permission is
     * requested only when both fine and coarse location are denied. When either is granted, the
     * "pref_mylocation" preference turns the blue location dot on or off. This method is called
     * from onMapReady and again from onRequestPermissionsResult after a grant.
     */
    private void manageLocationAfterPermissionRequest() {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When the system reports the user has already refused once, an explanation dialog is
            // shown first, and the request is made only if they press OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                showDialogForPermissions();

            } else {
                // Uses the fragment's own requestPermissions, so the answer is delivered to this
                // fragment's onRequestPermissionsResult with the same request code.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
            }

        } else {

            // Reached only with a permission held, which setMyLocationEnabled(true) requires.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if(prefs.getBoolean("pref_mylocation", false)) {
                mMap.setMyLocationEnabled(true);
            } else {
                mMap.setMyLocationEnabled(false);
            }

        }
    }

    /**
     * Explains why location is needed. OK issues the same fine-location request as the direct
     * path, and Cancel only closes the dialog, leaving the my-location layer off.
     */
    private void showDialogForPermissions() {
        // Show alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_permissions_title)
                .setMessage(R.string.dialog_permissions_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Handles the answer to the location request. A grant re-runs the permission check, which now
     * takes the granted branch and applies the preference. A refusal only shows a toast, and the
     * check runs again on the next resume.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // An empty grantResults, which occurs when the request is interrupted, is treated
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    manageLocationAfterPermissionRequest();

                } else {

                    Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_LONG).show();

                }
                // Returns for this request code only; other codes fall out of the switch and are
                // ignored.
                return;
            }
        }
    }



    /**
     * Fetches the latest position and info of every vehicle in selectedGroup. On success it
     * replaces both group arrays and then draws them with showGroupPosition.
     */
    private class RefreshGroup extends AsyncTask<Void, String, ResponseSummary> {

        /**
         * Localised error text, left empty when the fragment is detached, because getString would
         * throw once it is no longer attached.
         */
        String faultReason = "";

        /**
         * Runs off the UI thread. It writes the group arrays only when the status value is
         * "Success", and every exception is turned into a ServerError summary, so onPostExecute
         * always receives a summary unless the session is missing.
         */
        @Override
        protected ResponseSummary doInBackground(Void... params) {

            try {

                // A null summary tells onPostExecute to do nothing at all.
                if(session==null) return null;

                // A group equal to the Toda_la_flota string is sent as an empty group name. The
                // field itself is changed, so a later refreshGroup with that same label sees a
                // different value and sets freshMapCamera to true.
                if(selectedGroup != null && selectedGroup.equals(getString(R.string.Toda_la_flota))) selectedGroup = "";

                GetVehicleGroupPositionsResponse response = Call.getVehicleGroupPositions(selectedGroup, session.getCredentialsKey());
                ResponseSummary summary = response.getResponseSummary();
                // Status values are compared as strings; on any other value the group arrays keep
                // whatever an earlier successful call stored.
                if (summary.getStatusCode().getValue().equals("Success")) {
                    groupVehiclePosition = response.getGroupVehiclePosition();
                    groupVehicleInfo = response.getGroupVehicleInfo();
                }

                // The summary is returned after the arrays are written, so onPostExecute, which
                // runs after doInBackground, reads the new data.
                return summary;
            } catch (IOException exception) {
                exception.printStackTrace();

                // Catch blocks are ordered from specific to general: IOException and
                // XmlPullParserException get their own messages, and anything else gets the
                // generic one.
                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);

                // All caught failures are reported as ServerError, so onPostExecute shows the
                // server error dialog for them and never reaches the drawing branch.
                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (XmlPullParserException exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (Exception exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }

        }

        /**
         * Shows the activity's indeterminate progress indicator while the request runs;
         * onPostExecute hides it again.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (FleetMapFragment.this.isAdded())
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

        /**
         * Maps the status to a dialog or a redraw. AuthenticationError, BadRequest and ServerError
         * each show their own dialog. Any other status draws the group when both arrays are
         * present, and otherwise clears the map and shows the no-route dialog.
         */
        @Override
        protected void onPostExecute(ResponseSummary responseSummary) {
            if (FleetMapFragment.this.isAdded())
                getActivity().setProgressBarIndeterminateVisibility(false);

            // Matches the null returned by doInBackground when no session existed; the progress
            // indicator has already been hidden above.
            if(session==null || responseSummary == null) return;

            if (responseSummary.getStatusCode().getValue().equals("AuthenticationError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("BadRequest")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("ServerError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
            } else {
                // Both arrays must be non-null, because showGroupPosition reads their lengths
                // before anything else.
                if (groupVehiclePosition != null && groupVehicleInfo != null) {
                    showGroupPosition(true);
                } else {
                    cleanMap();

                    if (FleetMapFragment.this.isAdded())
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.MsgErr_NoRoute)).show();
                }
            }
        }
    }

    /**
     * Starts a group fetch for a non-empty group name and ignores null or empty names. Choosing a
     * different group jumps the camera to the new fleet; refreshing the same group animates
     * instead.
     */
    public void refreshGroup(String group){

        if( group != null && !group.isEmpty()){

            // Compared before the assignment below, so the previous selection decides which camera
            // mode is used.
            if(!group.equals(selectedGroup)) freshMapCamera = true;
            else freshMapCamera = false;

            selectedGroup = group;
            // Writes the chosen group to standard output before the fetch starts.
            System.out.println( selectedGroup);
            new RefreshGroup().execute();

        }
    }

    /**
     * Fetches the latest position of selectedVehicle. On success it stores it in lastPosition and
     * draws it, then moves the selected date to that position's time.
     */
    private class RefreshPosition extends AsyncTask<Void, String, ResponseSummary> {

        String faultReason = "";

        @Override
        protected ResponseSummary doInBackground(Void... params) {

            try {

                // Unlike RefreshGroup, this task does not check session for null; session is
                // always assigned in onCreateView before any task can start.
                GetVehiclePositionResponse response = Call.getVehiclePosition(selectedVehicle, session.getCredentialsKey());
                ResponseSummary summary = response.getResponseSummary();
                // lastPosition is replaced only on "Success"; other statuses leave the previous
                // position in place.
                if (summary.getStatusCode().getValue().equals("Success")) {
                    lastPosition = response.getVehiclePosition();
                }
                return summary;
            } catch (IOException exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (XmlPullParserException exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (Exception exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (FleetMapFragment.this.isAdded())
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

        /**
         * After the three error statuses, a position at latitude 0 and longitude 0 is treated as
         * no fix: the map is cleared and the no-route dialog shown. Otherwise the position is
         * drawn.
         */
        @Override
        protected void onPostExecute(ResponseSummary responseSummary) {
            if (FleetMapFragment.this.isAdded())
                getActivity().setProgressBarIndeterminateVisibility(false);

            if (responseSummary.getStatusCode().getValue().equals("AuthenticationError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("BadRequest")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("ServerError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
            } else if(lastPosition.getLatitude().doubleValue() == 0 && lastPosition.getLongitude().doubleValue() == 0) {

                cleanMap();

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.MsgErr_NoRoute)).show();
            } else {

                // Passing true clears the map first, so markers from a previous route or group
                // view do not remain.
                showPosition(true);

                // Moves the selected day to the moment of the fix and pushes it to MainActivity,
                // so a later refreshRoute(String) asks for the route of the same day.
                selectedCalendar.setTime(lastPosition.getTime());
                if (FleetMapFragment.this.isAdded())
                    ((MainActivity) getActivity()).setDate(selectedCalendar);
            }

        }
    }

    /**
     * Starts a position fetch for a non-empty plate. A new vehicle makes the camera jump to zoom
     * 15, while the same vehicle animates and keeps the current zoom.
     */
    public void refreshPosition(String vehicle){

        if(vehicle != null && !vehicle.isEmpty()){

            if(!vehicle.equals(selectedVehicle)) freshMapCamera = true;
            else freshMapCamera = false;

            selectedVehicle = vehicle;
            new RefreshPosition().execute();

        }
    }


    /**
     * Fetches the route and stop activities of selectedVehicle for the day in selectedCalendar and
     * draws them with showRoute.
     */
    private class RefreshVehicleRoute extends AsyncTask<Void, String, ResponseSummary> {

        String faultReason = "";

        @Override
        protected ResponseSummary doInBackground(Void... params) {
            try {

                // Only the Date from selectedCalendar is sent; how the service turns it into a day
                // is not decided here.
                GetVehicleRouteResponse response = Call.getVehicleRoute(selectedVehicle, selectedCalendar.getTime(), session.getCredentialsKey());
                ResponseSummary summary = response.getResponseSummary();
                // On success both arrays are replaced together, so showRoute never mixes positions
                // and stops from different requests.
                if (summary.getStatusCode().getValue().equals("Success")) {
                    lastRoute = response.getPositions();
                    lastStopActivity = response.getStops();
                }
                return summary;
            } catch (IOException exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (XmlPullParserException exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            } catch (Exception exception) {
                exception.printStackTrace();

                if (FleetMapFragment.this.isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (FleetMapFragment.this.isAdded())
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

        /**
         * On a non-error status, a route with at least one position is drawn. A null or empty
         * route clears the map and shows the no-route dialog, whatever stops were returned.
         */
        @Override
        protected void onPostExecute(ResponseSummary responseSummary) {
            if (FleetMapFragment.this.isAdded())
                getActivity().setProgressBarIndeterminateVisibility(false);

            if (responseSummary.getStatusCode().getValue().equals("AuthenticationError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("BadRequest")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
            } else if (responseSummary.getStatusCode().getValue().equals("ServerError")) {

                if (FleetMapFragment.this.isAdded())
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
            } else {
                // The length check matches showRoute's own precondition, which reads index 0 and
                // the last index.
                if (lastRoute != null && lastRoute.length > 0) {
                    showRoute();
                } else {
                    cleanMap();

                    if (FleetMapFragment.this.isAdded())
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.MsgErr_NoRoute)).show();
                }
            }

        }

    }

    /**
     * Fetches the route of the given vehicle for the day already in selectedCalendar. As with
     * positions, only a change of vehicle makes the camera jump.
     */
    public void refreshRoute(String vehicle){

        if(vehicle != null && !vehicle.isEmpty()){

            if(!vehicle.equals(selectedVehicle)) freshMapCamera = true;
            else freshMapCamera = false;

            selectedVehicle = vehicle;
            new RefreshVehicleRoute().execute();
        }
    }

    /**
     * Fetches the route of the current vehicle for a new day and always jumps the camera. It does
     * nothing when no vehicle has been selected yet.
     */
    public void refreshRoute(Calendar date){

        if(selectedVehicle != null && !selectedVehicle.isEmpty()){

            selectedCalendar = date;
            // A new day always gives a new route, so the camera is reframed at once rather than
            // animated.
            freshMapCamera = true;
            new RefreshVehicleRoute().execute();
        }
    }

    /**
     * Removes every marker, circle and polyline; it does nothing before the map is ready.
     */
    public void cleanMap(){
        if (mMap != null)
            mMap.clear();
    }

    /**
     * Draws lastPosition as one marker with an accuracy circle. When showMessage is true the map
     * is cleared first; when false the new marker is added on top of what is there. Does nothing
     * until both the map and a position exist.
     */
    public void showPosition(boolean showMessage) {

        if(mMap!=null && lastPosition!=null) {

            // Saved before clearing so the animated camera move below keeps the zoom the user had.
            lastZoom =  mMap.getCameraPosition().zoom;
            if (showMessage) mMap.clear();

            // Icon resource chosen from the vehicle's status, ignition and speed.
            int iconoVehiculo = getDrawableIdIconoPosicionVehiculo(lastPosition);

            Marker marker = null;

            // A moving vehicle, with ignition on and speed above zero, gets a marker rotated to
            // its course and a title with date, time and speed; any other state gets an unrotated
            // marker with only date and time.
            if (lastPosition.getIgnition()==true && lastPosition.getSpeed()>0) {

                String vehicleDescription = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(lastPosition.getTime()) + " / " + lastPosition.getSpeed() + " Km/h";

                marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()))
                        .rotation(lastPosition.getCourse().floatValue())
                        .anchor(0.5f, 0.5f)
                        .title(vehicleDescription)
                        .icon(BitmapDescriptorFactory.fromResource(iconoVehiculo)));

                // Places the info window on a circle of radius 0.5 around the icon centre. Course
                // 0 gives (0.5, 0), the top middle; course 90 gives (0, 0.5), the left middle;
                // course 180 gives (0.5, 1), the bottom middle. Both values stay in the 0 to 1
                // range.
                double angleRad = Math.toRadians(lastPosition.getCourse());
                float infoWindowAnchorX = (float) (0.5 - 0.5 * Math.sin(angleRad));
                float infoWindowAnchorY = (float) (0.5 - 0.5 * Math.cos(angleRad));
                marker.setInfoWindowAnchor(infoWindowAnchorX, infoWindowAnchorY);

            } else {

                String vehicleDescription = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(lastPosition.getTime());

                marker = mMap.addMarker(new MarkerOptions()
                        .position(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()))
                        .anchor(0.5f, 0.5f)
                        .title(vehicleDescription)
                        .icon(BitmapDescriptorFactory.fromResource(iconoVehiculo)));
            }
            // Opens the info window at once, so the date and speed are visible without a tap.
            marker.showInfoWindow();

            // Radius is the position's accuracy in metres. The stroke is opaque cyan; the
            // fill is the same colour at alpha 0x21.
            CircleOptions circleOptions = new CircleOptions()
                    .center(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()))
                    .strokeColor(Color.CYAN)
                    .strokeWidth(3.0f)
                    .fillColor(0x2100FFFF)
                    .radius(lastPosition.getAccuracy());
            mMap.addCircle(circleOptions);

            // A fresh selection jumps straight to zoom 15 on the vehicle; otherwise the camera
            // glides to it at the zoom saved in lastZoom.
            if(freshMapCamera) mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()), 15));
            else mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastPosition.getLatitude(), lastPosition.getLongitude()), lastZoom));

        }
    }

    /**
     * Draws one marker and one accuracy circle for each group vehicle, then frames all of them.
     * The map is always cleared first, whatever showMessage is. Both arrays must be non-null and
     * non-empty, with the info array at least as long as the positions array, because entries are
     * paired by index.
     */
    public void showGroupPosition(boolean showMessage) {

        // Empty arrays return before the map is touched, which also ensures the bounds builder
        // below gets at least one point.
        if (groupVehiclePosition.length <= 0) return;
        if (groupVehicleInfo.length <= 0) return;
        List<LatLng> routePoints = new ArrayList<LatLng>();

        if (mMap != null && groupVehiclePosition != null) {
            // Cleared before drawing, so markers from a single-vehicle or route view are removed.
            mMap.clear();
            // Width 0 and a transparent colour, so this polyline is never
            // visible. Only the markers and circles show the group.
            Polyline p = mMap.addPolyline(new PolylineOptions().width(0).color(Color.TRANSPARENT));
            // Collects every vehicle position so the camera can fit them all into view.
            LatLngBounds.Builder builderBounds = new LatLngBounds.Builder();

            Marker marker = null;
            // Each vehicle uses the same icon, rotation and info window rule as showPosition, but
            // the title is the vehicle name and the date, with year, and speed go in the snippet.
            for (int i = 0 ; i< groupVehiclePosition.length;i++)
            {
                LatLng point = new LatLng(groupVehiclePosition[i].getLatitude(), groupVehiclePosition[i].getLongitude());
                int iconoVehiculo = getDrawableIdIconoPosicionVehiculo(groupVehiclePosition[i]);

                if (groupVehiclePosition[i].getIgnition()==true && groupVehiclePosition[i].getSpeed()>0) {

                    String vehicleDescription = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(groupVehiclePosition[i].getTime()) + " / " + groupVehiclePosition[i].getSpeed() + " Km/h";

                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(groupVehiclePosition[i].getLatitude(), groupVehiclePosition[i].getLongitude()))
                            .rotation(groupVehiclePosition[i].getCourse().floatValue())
                            .anchor(0.5f, 0.5f)
                            .title(groupVehicleInfo[i].getName())
                            .snippet(vehicleDescription)
                            .icon(BitmapDescriptorFactory.fromResource(iconoVehiculo)));

                    double angleRad = Math.toRadians(groupVehiclePosition[i].getCourse());
                    float infoWindowAnchorX = (float) (0.5 - 0.5 * Math.sin(angleRad));
                    float infoWindowAnchorY = (float) (0.5 - 0.5 * Math.cos(angleRad));
                    marker.setInfoWindowAnchor(infoWindowAnchorX, infoWindowAnchorY);
                } else {

                    String vehicleDescription = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(groupVehiclePosition[i].getTime());

                    marker = mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(groupVehiclePosition[i].getLatitude(), groupVehiclePosition[i].getLongitude()))
                            .anchor(0.5f, 0.5f)
                            .title(groupVehicleInfo[i].getName())
                            .snippet(vehicleDescription)
                            .icon(BitmapDescriptorFactory.fromResource(iconoVehiculo)));
                }

                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(groupVehiclePosition[i].getLatitude(), groupVehiclePosition[i].getLongitude()))
                        .strokeColor(Color.CYAN)
                        .strokeWidth(3.0f)
                        .fillColor(0x2100FFFF)
                        .radius(groupVehiclePosition[i].getAccuracy());
                mMap.addCircle(circleOptions);

                routePoints.add(point);
                builderBounds.include(point);

            }
            // The invisible polyline receives all vehicle points in array order.
            p.setPoints(routePoints);

            // build() throws when no point was included; the length checks at the top prevent
            // that.
            LatLngBounds bounds = builderBounds.build();
            if (this.isAdded()) {

                // Frames all vehicles with a padding of 75 pixels on each side; a fresh selection
                // jumps, while a refresh of the same group animates.
                if(freshMapCamera) mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
                else mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));

            }

        }
    }


    /**
     * Picks a marker icon from status colour and motion. The status picks the colour: OutOfService
     * red, OnDuty green, PendingServices blue, OngoingServices yellow, anything else white.
     * Ignition off gives the off icon, ignition on with speed above zero the on icon, and ignition
     * on at speed zero the idle icon. For example, OnDuty with ignition on and speed 0 gives
     * green_idle.
     */
    private int getDrawableIdIconoPosicionVehiculo(VehiclePosition vehiclePosition) {
        // This stays -1 only when a getter throws, for example on a null speed value.
        int result = -1;
        try{
            // A null status is replaced by MDTStatus._Unknown before matching.
            String mdtStatusValue = vehiclePosition.getMDTStatus() != null ? vehiclePosition.getMDTStatus().getValue() : MDTStatus._Unknown;

            // Stays -1 for any string not listed, which sends it to the default white case.
            int switchOn = -1;
            // The status string is mapped to an index first. "Unknown" (0), a missing status and
            // any string not listed fall to the default white icons.
            switch (mdtStatusValue) {
                case "Unknown":  switchOn = 0;break;
                case "OutOfService":   switchOn = 1;break;
                case "OnDuty":   switchOn = 2;break;
                case "PendingServices": switchOn = 3;break;
                case "OngoingServices":  switchOn = 4;break;
            }

            // All five cases test ignition first, so speed is read only when ignition is on.
            switch (switchOn) {
                case 1: //RED
                    if (vehiclePosition.getIgnition()==false)
                        result =  R.drawable.red_off;
                    else{
                        if (vehiclePosition.getSpeed().doubleValue() > 0.0)
                            result =  R.drawable.red_on;
                        else
                            result =  R.drawable.red_idle;
                    }
                    break;
                case 2: //GREEN
                    if (vehiclePosition.getIgnition()==false)
                        result =  R.drawable.green_off;
                    else{
                        if (vehiclePosition.getSpeed().doubleValue() > 0.0)
                            result =   R.drawable.green_on;
                        else
                            result =  R.drawable.green_idle;
                    }
                    break;
                case 3: //BLUE
                    if (vehiclePosition.getIgnition()==false)
                        result =  R.drawable.blue_off;
                    else{
                        if (vehiclePosition.getSpeed().doubleValue() > 0.0)
                            result =  R.drawable.blue_on;
                        else
                            result =  R.drawable.blue_idle;
                    }
                    break;
                case 4:  //AMARILLO
                    if (vehiclePosition.getIgnition()==false)
                        result =  R.drawable.yellow_off;
                    else{
                        if (vehiclePosition.getSpeed().doubleValue() > 0.0)
                            result =  R.drawable.yellow_on;
                        else
                            result =  R.drawable.yellow_idle;
                    }
                    break;
                // Covers status index 0 as well as unlisted values, so Unknown and unrecognised
                // statuses share the white icons.
                default: //BLANCO
                    if (vehiclePosition.getIgnition()==false)
                        result =  R.drawable.white_off;
                    else{
                        if (vehiclePosition.getSpeed() > 0)
                            result =  R.drawable.white_on;
                        else
                            result =  R.drawable.white_idle;
                    }
                    break;
            }
        }catch(Exception e){
            // Prints the message without a newline and falls through to return -1.
            System.out.print("FleetMapFragment.getDrawableIdIconoPosicionVehiculo(...) --> "+e.getMessage());

        }
        // Callers pass this straight to BitmapDescriptorFactory.fromResource.
        return result;
    }

    /**
     * Draws lastRoute as a thick blue line with start and end flags, stop markers and accuracy
     * circles, then frames the whole route. Does nothing unless the route has at least one point
     * and the map is ready.
     */
    public void showRoute() {
        List<LatLng> routePoints = new ArrayList<>();

        if (lastRoute != null && lastRoute.length > 0 && mMap != null) {

            // Off by default, and left off when the fragment is detached, since the preferences
            // are read through the activity.
            boolean detailedRoute = false;
            if( this.isAdded()) {

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                detailedRoute = prefs.getBoolean("pref_detailed_route", false);

            }

            // The map is cleared before drawing, so positions or another route do not remain.
            mMap.clear();
            // The line starts empty and receives its points at the end through setPoints.
            Polyline p = mMap.addPolyline(new PolylineOptions().width(20).color(Color.BLUE));
            LatLngBounds.Builder builderBounds = new LatLngBounds.Builder();
            // The first point is added before the loop, which then covers only the middle points
            // from index 1 to length minus 2. The last point is added after the loop. For 5
            // positions the loop visits 1, 2 and 3, and index 4 is the end.
            LatLng point = new LatLng(lastRoute[0].getLatitude(), lastRoute[0].getLongitude());
            routePoints.add(point);
            builderBounds.include(point);

            Marker marker = null;
            for (int i = 1 ; i< (lastRoute.length-1);i++)
            {
                point = new LatLng(lastRoute[i].getLatitude(), lastRoute[i].getLongitude());
                // With the detailed route preference, each middle point also gets a small marker,
                // and all middle points are added to the line whether the preference is on or off.
                if(detailedRoute){
                    // A point needs valid GPS and an accuracy of 50 or less to get a direction
                    // arrow or the blue marker; any other point gets the red marker.
                    if (lastRoute[i].getValidGPS() && lastRoute[i].getAccuracy() <= 50) {
                        if (lastRoute[i].getIgnition()==true && lastRoute[i].getSpeed()>0) {

                            String vehicleDescription =  new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastRoute[i].getTime()) + " / " + lastRoute[i].getSpeed() + " Km/h";

                            marker = mMap.addMarker(new MarkerOptions()
                                    .position(point)
                                    .rotation(lastRoute[i].getCourse().floatValue())
                                    .anchor(0.5f, 0.5f)
                                    .title(vehicleDescription)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.f)));

                            double angleRad = Math.toRadians(lastRoute[i].getCourse());
                            float infoWindowAnchorX = (float) (0.5 - 0.5 * Math.sin(angleRad));
                            float infoWindowAnchorY = (float) (0.5 - 0.5 * Math.cos(angleRad));
                            marker.setInfoWindowAnchor(infoWindowAnchorX, infoWindowAnchorY);

                        } else {

                            String vehicleDescription =  new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastRoute[i].getTime());

                            mMap.addMarker(new MarkerOptions()
                                    .position(point)
                                    .anchor(0.5f, 0.5f)
                                    .title(vehicleDescription)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_blue)));
                        }

                    } else {

                        String vehicleDescription =  new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastRoute[i].getTime());

                        mMap.addMarker(new MarkerOptions()
                                .position(point)
                                .anchor(0.5f, 0.5f)
                                .title(vehicleDescription)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_red)));
                    }

                }
                // Every middle point extends the line and the bounds, in order.
                routePoints.add(point);
                builderBounds.include(point);

            }


            // Anchored at its bottom-left corner, so the start flag sits to the right of the
            // point, and its title includes the date.
            LatLng start = new LatLng(lastRoute[0].getLatitude(), lastRoute[0].getLongitude());
            String onlyStartDescription =  new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(lastRoute[0].getTime());
            mMap.addMarker(new MarkerOptions()
                    .position(start)
                    .anchor(0.0f,1.0f)
                    .title(onlyStartDescription)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.route_start)));

            // Anchored at its bottom-right corner, opposite to the start flag, so the two flags
            // stay apart when start and end are close; its title has only the time.
            LatLng end = new LatLng(lastRoute[lastRoute.length-1].getLatitude(), lastRoute[lastRoute.length-1].getLongitude());
            String onlyEndDescription =  new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastRoute[lastRoute.length-1].getTime());
            mMap.addMarker(new MarkerOptions()
                    .position(end)
                    .anchor(1.0f,1.0f)
                    .title(onlyEndDescription)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.route_end)));


            // With one position the start is also the end, so the line has two identical points
            // and the bounds a single point.
            routePoints.add(end);
            builderBounds.include(end);

            // Stops are optional, and each is shown as an engine marker titled with its start and
            // end times.
            if(lastStopActivity != null){

                LatLng stopPoint =null;
                for (int i = 0 ; i< lastStopActivity.length;i++)
                {
                    stopPoint = new LatLng(lastStopActivity[i].getLatitude(), lastStopActivity[i].getLongitude());

                    // Formats the stop as start and end times, for example 10:05 - 10:40; the date
                    // is not shown.
                    String stopDescription =  new SimpleDateFormat("HH:mm", Locale.getDefault()).format(lastStopActivity[i].getStopInitDate()) + " - " + new SimpleDateFormat("HH:mm",Locale.getDefault()).format(lastStopActivity[i].getStopEndDate());

                    mMap.addMarker(new MarkerOptions()
                            .position(stopPoint)
                            .anchor(0.5f,0.5f)
                            .title(stopDescription)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_engine)));
                }
            }


            // Accuracy circles are drawn for every position, including first and last, and whether
            // or not the detailed route is on. The stroke is transparent, so only the faint fill
            // shows.
            for (int i = 0 ; i< lastRoute.length;i++)
            {

                CircleOptions circleOptions = new CircleOptions()
                        .center(new LatLng(lastRoute[i].getLatitude(), lastRoute[i].getLongitude()))
                        .strokeColor(Color.TRANSPARENT)
                        .fillColor(0x1100FFFF)
                        .radius(lastRoute[i].getAccuracy());

                mMap.addCircle(circleOptions);
            }

            // The points are set once, after all the drawing, in route order: start, middle
            // points, end.
            p.setPoints(routePoints);

            LatLngBounds bounds = builderBounds.build();
            // Frames the whole route with 75 pixels of padding; a fresh selection jumps, otherwise
            // the camera animates.
            if(freshMapCamera) mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));
            else mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75));

            // The distance is the last position's km value minus the first one, truncated to a
            // whole number: 12.7 becomes 12. A difference below 1 km gives 0, and no toast is
            // shown.
            int kmPath = (int)(lastRoute[lastRoute.length-1].getKm() - lastRoute[0].getKm());
            if(kmPath > 0 && this.isAdded()) Toast.makeText(getActivity(), kmPath + " Km", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds, but does not show, a warning dialog whose single button only closes it; callers call
     * show() themselves.
     */
    private static Dialog CreateDialog(Context context, String titulo, String mensaje) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();
    }


    /**
     * Declared with a void return type, so this is an ordinary method that does nothing and not a
     * constructor.
     */
    public void CustomMapFragment() {
        // Nothing to do
    }

}
