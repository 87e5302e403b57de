/*
 * Shows one vehicle's services for a chosen date as a list, fetched in the background from the
 * fleet service. Plate, group flag, key and date live in fields that onCreateView fills from the
 * session and the refresh overloads replace; each overload ends in refresh(), which starts a new
 * RefreshServices task. That task calls Call.getVehicleServices off the main thread and turns any
 * exception into a ServerError summary. Back on the main thread it shows an error dialog or
 * refills the adapter. The swipping flag decides which progress indicator is used: the activity's
 * spinner for direct refreshes, the swipe layout's own for pull-to-refresh.
 */
package com.selritia.speedfleet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleServicesResponse;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.ServiceStatus;
import com.selritia.fleetservices.VehicleService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ServicesFragment extends Fragment
{
    public static final String SERVICES_FRAGMENT_TAG="SERVICES_FRAGMENT_TAG";
    /**
     * Plate sent with each request; when it is empty, refresh() stops before any task starts.
     */
    String selectedVehicle = "";
    /**
     * Date sent with each request; the instant from its getTime() is what the service receives.
     */
    Calendar selectedCalendar = Calendar.getInstance();
    /**
     * When true, a finished task hides the list and asks the user to pick a vehicle instead of
     * showing results; it also keeps the activity progress indicator hidden.
     */
    private boolean isGroup = false;
    /**
     * Copied from the session and replaced by refresh(String, boolean, String); the request itself
     * reads the key straight from the session.
     */
    private String key;
    private SessionManager session;
    /**
     * True only while a pull-to-refresh is in flight, so onPreExecute and onPostExecute leave the
     * activity's indicator alone; every other path resets it to false.
     */
    private boolean swipping;

    ListView lv;
    ServicesArrayAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onResume()
    {
        super.onResume();

        // session is null until onCreateView has run, hence the check before marking this screen
        // as the open one.
        if (session != null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.SERVICES_FRAGMENT);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Clears the open-screen mark so getActividadActualAbierta reports NONE_ACTIVITY while
        // this screen is paused.
        if (session != null)
            session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_services, container, false);

        // Datos session
        session = new SessionManager(getActivity());
        selectedVehicle = session.getVehiclePlate();
        isGroup = session.isGroup();
        key = session.getCredentialsKey();

        // CALENDAR
        selectedCalendar = ((MainActivity) getActivity()).getDate();

        swipping = false;

        // At this point swipeRefreshLayout is not yet assigned, which is why refresh() checks it
        // for null.
        refresh();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        lv = (ListView) getView().findViewById(R.id.listView);
        // Together with the observer below, this keeps the newest (last) service in view after
        // each reload.
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        adapter = new ServicesArrayAdapter(getActivity(), R.layout.item_service);
        lv.setAdapter(adapter);

        adapter.registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                super.onChanged();
                // Selects the last row, e.g. with 5 services index 4.
                lv.setSelection(adapter.getCount() - 1);
            }
        });

        // A group session shows no list until a vehicle is chosen; isGroup() defaults to true, so
        // a fresh session lands here.
        if (session.isGroup())
        {
            lv.setVisibility(View.GONE);
            Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
        }
        else
        {
            lv.setVisibility(View.VISIBLE);
        }

        swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipe_services);
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener()
                {
                    @Override
                    public void onRefresh()
                    {
                        swipeRefreshLayout.setRefreshing(true);

                        if (session.isGroup())
                        {
                            Toast.makeText(getActivity(), getString( R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        else
                        {
                            // Waits 1000 ms on the main thread before loading; swipping is set
                            // inside the runnable just before refresh(), so the task skips the
                            // activity indicator and the swipe spinner stays until onPostExecute.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    swipping = true;
                                    refresh();
                                }
                            }, 1000);
                        }
                    }
                }
        );
    }

    /**
     * Takes a new vehicle selection and key from the caller and reloads with the activity
     * indicator instead of the swipe spinner.
     */
    public void refresh(String selectedVehicle, boolean isGroup, String key)
    {
        this.selectedVehicle = selectedVehicle;
        swipping = false;
        this.isGroup = isGroup;
        this.key = key;

        refresh();
    }

    /**
     * Switches the date and reloads; plate, group and key stay as they are.
     */
    public void refresh(Calendar selectedCalendar)
    {
        this.selectedCalendar = selectedCalendar;
        swipping = false;

        refresh();
    }

    public void refresh()
    {
        // With no plate selected, no request is made. The session returns "" when no plate was
        // ever stored, so nothing loads until a vehicle is chosen. A swipe's spinner stops here.
        if (selectedVehicle == null || selectedVehicle.isEmpty())
        {
            swipping = false;
            if (swipeRefreshLayout != null)
                swipeRefreshLayout.setRefreshing(false);
            return;
        }
        new RefreshServices().execute();
    }

    /**
     * Builds a one-button warning dialog whose button only dismisses it; being static, it holds no
     * reference to the fragment.
     */
    private static Dialog CreateDialog(final Context context, String title, String msg)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();

        return alertDialog;
    }

    /**
     * Each refresh() creates a new instance because an AsyncTask may execute only once.
     * vServicesList is written in doInBackground and read in onPostExecute, and the framework runs
     * those two in that order.
     */
    private class RefreshServices extends AsyncTask<Void, String, ResponseSummary>
    {
        VehicleService[] vServicesList;
        String faultReason = "";

        protected ResponseSummary doInBackground(Void... params)
        {
            ResponseSummary responseSummary;
            try
            {
                // Blocking network call with the plate, the date and the session's stored key;
                // summary and results are kept apart so onPostExecute can decide by status code
                // first.
                GetVehicleServicesResponse getVehicleServicesResponse = Call.getVehicleServices(
                        selectedVehicle,
                        selectedCalendar.getTime(),
                        session.getCredentialsKey());
                responseSummary = getVehicleServicesResponse.getResponseSummary();
                vServicesList = getVehicleServicesResponse.getResults();
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // getString needs the fragment attached; if it is detached, faultReason stays
                // empty and the summary carries an empty message.
                if (isAdded())
                    faultReason = getString(R.string.MsgErr_IOExcepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason );
            }
            catch (XmlPullParserException e)
            {
                e.printStackTrace();

                if (isAdded())
                    faultReason = getString(R.string.MsgErr_Parser);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }
            catch (Exception e)
            {
                e.printStackTrace();

                if (isAdded())
                    faultReason = getString(R.string.MsgErr_Excepcion);

                return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
            }

            return responseSummary;
        }

        protected void onPreExecute()
        {
            super.onPreExecute();

            // The activity indicator appears only for a single vehicle on a non-swipe refresh;
            // onPostExecute hides it under the same test.
            if (!isGroup && !swipping)
            {
                if(isAdded())
                {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                }
            }
        }

        protected void onCancelled() {
            super.onCancelled();
        }

        protected void onProgressUpdate(String... resp)
        {
            super.onProgressUpdate(resp);
        }

        @Override
        protected void onPostExecute(ResponseSummary responseSummary)
        {
            // Ocultar indicador de progreso
            if (!isGroup && !swipping)
            {
                if(isAdded()) {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                }
            }
            // Reset before anything else so the next refresh defaults to the activity indicator.
            swipping = false;

            // swipeRefreshLayout is assigned in onActivityCreated; attachment is checked because
            // the task can finish after the fragment is gone.
            if (isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Status is compared by its string value; any value other than the three error names
            // falls through to the results branch.
            String responseCode = responseSummary.getStatusCode().getValue();

            if (responseCode.equals("AuthenticationError"))
            {
                if (isAdded())
                {
                    Dialog dialog = CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error));
                    dialog.show();
                }
            }
            else if (responseCode.equals("BadRequest"))
            {
                if (isAdded())
                {
                    Dialog dialog = CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request));
                    dialog.show();
                }
            }
            else if (responseCode.equals("ServerError"))
            {
                if (isAdded())
                {
                    Dialog dialog = CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error));
                    dialog.show();
                }
            }
            else
            {
                // Null and empty results lead to the same outcome below: the list is cleared, so
                // services from an earlier date or vehicle don't remain.
                if ((vServicesList != null) && (vServicesList.length > 0))
                {
                    if (isAdded())
                    {
                        // Group selected: the results are dropped and the list hidden.
                        if (isGroup)
                        {
                            lv.setVisibility(View.GONE);

                            adapter.clear();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            lv.setVisibility(View.VISIBLE);

                            // Cleared first so the adapter holds exactly this response, e.g. 3
                            // results leave getCount() at 3 whatever the previous load held.
                            adapter.clear();

                            for (int i = 0; i < vServicesList.length; i++)
                            {
                                adapter.add(vServicesList[i]);
                            }
                            // Fires the observer, which scrolls to the last service.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                else
                {
                    if (isAdded())
                    {
                        if (isGroup)
                        {
                            lv.setVisibility(View.GONE);

                            if (isAdded())
                                Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            lv.setVisibility(View.VISIBLE);
                        }

                        adapter.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
            }// else
        }// postExecute
    }// RefreshServices

    /**
     * Keeps its own copy of the items in vehicleServiceList and answers getCount and getItem from
     * it, so add and clear are overridden to update both lists together; items added through any
     * other ArrayAdapter method would not change getCount.
     */
    private class ServicesArrayAdapter extends ArrayAdapter<VehicleService>
    {
        private List<VehicleService> vehicleServiceList = new ArrayList<VehicleService>();
        /**
         * These fields are overwritten on each getView call, so they only point to the most
         * recently built row.
         */
        private TextView serviceText;
        private TextView serviceReference;
        private TextView serviceTime;
        private TextView serviceStatus;

        @Override
        public void add(VehicleService object)
        {
            vehicleServiceList.add(object);
            super.add(object);
        }

        @Override
        public void clear()
        {
            vehicleServiceList.clear();
            super.clear();
        }

        public ServicesArrayAdapter(Context context, int textViewResourceId)
        {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return this.vehicleServiceList.size();
        }

        @Override
        public VehicleService getItem(int index) {
            return this.vehicleServiceList.get(index);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            VehicleService servicio = getItem(position);

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.item_service, parent, false);

            serviceText = (TextView) row.findViewById(R.id.service_list_value);
            serviceReference = (TextView) row.findViewById(R.id.service_list_reference);
            serviceTime = (TextView) row.findViewById(R.id.service_list_time);
            serviceStatus = (TextView) row.findViewById(R.id.service_list_status);

            // Shows only hour and minute in 24-hour form, e.g. a service at 14:05 displays 14:05.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            serviceTime.setText(sdf.format(servicio.getTime()));
            serviceText.setText(servicio.getPlace());
            serviceReference.setText(servicio.getReference());

            // Only Completed changes the text color, to green; a status matching none of the five
            // leaves the status text as the layout defines it.
            if (servicio.getServiceStatus() == ServiceStatus.Completed)
            {
                serviceStatus.setTextColor(Color.rgb(123, 200, 100));
                // getString here is the enclosing fragment's, so it requires the fragment to be
                // attached.
                serviceStatus.setText(getString(R.string.SrvStatus_Completado));
            }
            else if (servicio.getServiceStatus() == ServiceStatus.Started)
            {
                serviceStatus.setText(getString(R.string.SrvStatus_Iniciado));
            }
            else if (servicio.getServiceStatus() == ServiceStatus.Read)
            {
                serviceStatus.setText(getString(R.string.SrvStatus_Leido));
            }
            else if (servicio.getServiceStatus() == ServiceStatus.Received)
            {
                serviceStatus.setText(getString(R.string.SrvStatus_Recibido));
            }
            else if (servicio.getServiceStatus() == ServiceStatus.Sent)
            {
                serviceStatus.setText(getString(R.string.SrvStatus_Enviado));
            }

            return row;
        }
    }
}
