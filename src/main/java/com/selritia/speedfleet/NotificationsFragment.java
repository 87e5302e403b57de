/*
 * Shows the notifications of one vehicle for a selected date, fetched from the fleet web service
 * on a background task and listed with the time of day, alarms in red. The plate, group flag and
 * credential key are read from the session when the view is created, and the date comes from the
 * hosting MainActivity. The public refresh overloads replace these values and start a new fetch;
 * onResume and a local broadcast also start fetches, and the broadcast first resets the date to
 * now. Error status codes show a dialog, while other results replace the adapter's rows or, for a
 * group, hide the list.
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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleNotificationsResponse;
import com.selritia.fleetservices.NotificationType;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.VehicleNotification;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class NotificationsFragment extends Fragment {
	
	public static final String NOTIFICATIONS_FRAGMENT_TAG = "NOTIFICATIONS_FRAGMENT_TAG";
	
	// Identifies the vehicle which notifications we're are pulling
	String selectedVehicle = "";
	// Identifies the date from which we are retrieving notifications
	Calendar selectedCalendar	= Calendar.getInstance();
	// Arrayadapter
	NotificationsArrayAdapter adapter;
	// Identifies the credential to use
	private String key;
	// Listview
	ListView lv;

	/**
	 * Null until onCreateView runs, which is why onResume and onPause check it before writing the
	 * visibility flags.
	 */
	private SessionManager session;
	
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * True only while a fetch started by the swipe gesture is running; it keeps the activity's
	 * progress bar hidden in onPreExecute and onPostExecute, and onPostExecute resets it.
	 */
	private boolean swipping;
	
	// IsGroup
	private boolean isGroup = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_notifications,
				container, false);

		// Retrieve data from session
		this.session = new SessionManager(getActivity());
		// May be empty, in which case refresh() makes no request.
		selectedVehicle = this.session.getVehiclePlate();
		// Check if the vehicle is a group or not
		isGroup = this.session.isGroup();
		key = this.session.getCredentialsKey();
		// Set the date
		selectedCalendar	= ((MainActivity)getActivity()).getDate();
		// To know if I'm coming from a swipe refresh gesture or normal
		swipping = false;
		// Runs before onActivityCreated has looked up the swipe layout, so refresh() must tolerate
		// a null swipeRefreshLayout.
		this.refresh();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Attach to our ListView
		lv = (ListView) getView().findViewById(R.id.listView);
		// Together with the observer below, this keeps the last row in view whenever the list
		// changes.
		lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
        // Create the ArrayAdapter for the ListView
        adapter = new NotificationsArrayAdapter(getActivity(), R.layout.item_notification);

        // Attach the adapter to the ListView
        lv.setAdapter(adapter);
        
        // Selects the last row on every data change: with 5 notifications the selection becomes
        // index 4.
        this.adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() {
				super.onChanged();
				lv.setSelection(adapter.getCount() - 1);
			}
		});
        
        // If a group is selected, we do not show the list view
        if (this.session.isGroup()) {
        	// Hide list view
        	lv.setVisibility(View.GONE);
        	// Group sessions get a toast asking for a single vehicle instead of a list.
        	Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
        } else {
        	lv.setVisibility(View.VISIBLE);
        }
		
        // Swipe refresh
	    swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_notifications);
	    swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
		        // Reads the group flag from the session, not the isGroup field, which
		        // refresh(plate, isGroup, key) may have overwritten.
		        if (session.isGroup()) {
		        	Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
		        	swipeRefreshLayout.setRefreshing(false);
		        } else {
		        	// Waits 1000 ms before marking the fetch as a swipe and starting it; the
		        	// spinner stays on during the wait.
		        	new Handler().postDelayed(new Runnable() {
				        @Override
				        public void run() {
				            // Refresh listview
			                swipping = true;
				            refresh();
				        }
				    }, 1000);
		        }
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (session != null) {
			session.setVisibleNotifications(true);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NOTIFICATIONS_FRAGMENT);
		}
		this.refresh();
		
		// Registered here and unregistered in onPause, so refresh broadcasts are handled only
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).registerReceiver(onRefreshReceived,
		        new IntentFilter(MainActivity.REFRESH_NOTIFICATIONS_ACTION));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (session != null) {
			session.setVisibleNotifications(false);
			session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
		}
		
		LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver(onRefreshReceived);
	}

	private BroadcastReceiver onRefreshReceived = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
			// Discards any previously chosen date and fetches for the current moment.
			selectedCalendar = Calendar.getInstance();
	        refresh();
	    }
	};

	// Forces a refresh for the given vehicle
	public void refresh(String plate, boolean isGroup, String key) {
		// Set the plate
		selectedVehicle	= plate;
		// We're not swipping, but refresh from menu
		swipping = false;
		// Check if the vehicle is a group or not
		this.isGroup = isGroup;
		// Credentials key 
		this.key = key;
		// Refresh
		this.refresh();
	}
	
	// Forces a refresh for the given date
	public void refresh(Calendar calendar) {
		// Set the date
		selectedCalendar	= calendar;
		// We're not swipping, but refresh from menu
		swipping = false;
		// Refresh
		this.refresh();
	}

	// Internal refresh
	public void refresh() {
		// Without a plate no request is made and the list keeps its current contents; a swipe's
		// spinner stops.
		if (selectedVehicle != null && !selectedVehicle.isEmpty()) {
			// A new task is created each time because an AsyncTask instance can execute only once.
			new RefreshNotifications().execute();
		} else if (swipeRefreshLayout != null) {
			swipping = false;
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	// AsyncTask used to retrieve the vehicle notifications from WebService
	private class RefreshNotifications extends AsyncTask<Void, String, ResponseSummary> {
		/**
		 * Written in the background and read in onPostExecute; it stays null when the call throws.
		 */
		VehicleNotification vNotificationsList[];
		/**
		 * Stays empty if the fragment is no longer attached when the exception is caught, since
		 * getString needs an attached fragment.
		 */
		String faultReason = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Show indeterminate progress bar
			if(!isGroup && !swipping) {
				// getActivity() returns null once the fragment is detached, so every UI call here
				// is guarded by isAdded().
				if (isAdded())
					getActivity().setProgressBarIndeterminateVisibility(true);
			}
		}
		
		@Override
		protected ResponseSummary doInBackground(Void... params) {
			try
			{
				// The same instant from the selected calendar is sent as both bounds of the
				// requested range.
				GetVehicleNotificationsResponse response = Call.getVehicleNotifications(selectedVehicle, selectedCalendar.getTime(), selectedCalendar.getTime(), key);
				ResponseSummary responseSummary = response.getResponseSummary();
				vNotificationsList		= response.getResults();
				return responseSummary;
			}
			catch (IOException e) {
				e.printStackTrace();
				if (isAdded()) {
					faultReason = getString(R.string.MsgErr_IOExcepcion);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				if (isAdded()) {
					faultReason = getString(R.string.MsgErr_Parser);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (isAdded()) {
					faultReason = getString(R.string.MsgErr_Excepcion);
				}
			}
			// Every caught exception becomes a ServerError summary, so onPostExecute shows the
			// generic server error dialog for I/O, parsing and other faults alike.
			return new ResponseSummary(ResponseStatusCode.ServerError, faultReason);
		}

		@Override
		protected void onPostExecute(ResponseSummary result) {
			// Dismiss indeterminate progress bar
			if(!isGroup && !swipping) {
				if (isAdded())
					getActivity().setProgressBarIndeterminateVisibility(false);
			}
			
			// Stop the swipe refresh loading animation
			swipping = false;
			// The swipe spinner is stopped on every outcome, including errors.
			if (isAdded())
				swipeRefreshLayout.setRefreshing(false);
			
			// Status codes are matched by their string value; any value other than these three
			// falls through to updating the list.
			if (result.getStatusCode().getValue().equals("AuthenticationError")) {
				if (isAdded())
					CreateDialog(getActivity(),getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
			} else if (result.getStatusCode().getValue().equals("BadRequest")) {
				if (isAdded())
					CreateDialog(getActivity(),getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
			} else if (result.getStatusCode().getValue().equals("ServerError")) {
				if (isAdded())
					CreateDialog(getActivity(),getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
			} else {
				if (vNotificationsList != null && vNotificationsList.length > 0) {
					if (isAdded()) {
						// Even when results arrive, a group hides the list and empties the
						// adapter.
						if (isGroup) {
							// Hide list view
							lv.setVisibility(View.GONE);
							// Clear
							adapter.clear();
							adapter.notifyDataSetChanged();
							Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
						} else {
							// Show list view
							lv.setVisibility(View.VISIBLE);
							// Clear
							adapter.clear();
							// Rows are appended in the order the service returned them.
							for (int i = 0; i < vNotificationsList.length; i++) {
								adapter.add(vNotificationsList[i]);
							}
							adapter.notifyDataSetChanged();
						}
					}
				} else {
					// A null or empty result still clears the adapter, so rows from a previous
					// vehicle or date do not remain.
					if (isAdded()) {
						if (isGroup) {
							// Hide list view
							lv.setVisibility(View.GONE);
							Toast.makeText(getActivity(), getString(R.string.Toast_select_vehicle), Toast.LENGTH_SHORT).show();
						} else {
							// Show list view
							lv.setVisibility(View.VISIBLE);
						}
						
						// Clear
						adapter.clear();
						adapter.notifyDataSetChanged();
					}
				}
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
	}
	
	// Arrayadapter
	private class NotificationsArrayAdapter extends ArrayAdapter<VehicleNotification> {

		/**
		 * Reassigned on every getView call, so they only refer to the row most recently built.
		 */
		private TextView notificationText;
		private TextView notificationTime;

		/**
		 * getCount and getItem read from this list, so add and clear must update it together with
		 * the base adapter's storage to keep both in step.
		 */
		private List<VehicleNotification> vehicleNotificationList = new ArrayList<VehicleNotification>();

		public NotificationsArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public void add(VehicleNotification vehicleNotification) {
			vehicleNotificationList.add(vehicleNotification);
			super.add(vehicleNotification);
		}
		
		@Override
		public void clear() {
			vehicleNotificationList.clear();
			super.clear();
		}

		@Override
		public int getCount() {
			return this.vehicleNotificationList.size();
		}

		@Override
		public VehicleNotification getItem(int index) {
			return this.vehicleNotificationList.get(index);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VehicleNotification notification = getItem(position);
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call and convertView is ignored, so no state
			// carries over between rows.
			convertView = inflater.inflate(R.layout.item_notification, parent, false);
			
			notificationText = (TextView) convertView.findViewById(R.id.notification_list_value);
			// Only alarms are colored; other rows keep the layout's default text color because
			// each row view is new.
			if(notification.getType() == NotificationType.Alarm)
				notificationText.setTextColor(Color.RED);
			notificationTime = (TextView) convertView.findViewById(R.id.notification_list_time);
			// Only hours and minutes are shown, in the device locale, since the list covers a
			// single selected date.
			SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm",Locale.getDefault());
		    notificationTime.setText(sdfTime.format(notification.getTime()));
			// Text that names an "infoEvent" string resource is replaced by its localized value.
			notificationText.setText(translate(getContext(),notification.getText()));
			return convertView;
		}
	}	
	
	/**
	 * Builds a warning dialog whose single button just dismisses it; the caller must call show().
	 */
	private static Dialog CreateDialog(Context context, String Title, String Message) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setTitle(Title);
		builder.setMessage(Message);
		builder.setPositiveButton(context.getString(R.string.Msg_Aceptar),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}
		});

		dialog = builder.create();
		return dialog;
	}
	
	// Resolves "infoEvent" resource names to their localized string
	public static String translate(Context context, String resourceName) {
		String packageName = null;

		if(context != null && resourceName != null && !resourceName.isEmpty() && resourceName.startsWith("infoEvent")) {
			try {
				packageName = context.getPackageName();
				// getIdentifier returns 0 when no such string exists, and getString(0) then
				// throws, so an unknown name such as "infoEventX" ends up as an empty string
				// through the catch block.
				Integer resId = context.getResources().getIdentifier(resourceName, "string", packageName);
				resourceName = context.getString(resId);
			} catch ( Exception ex) {
				System.out.println(ex.getMessage());
				resourceName = "";
			}
		}
		
		return resourceName;
	}

}
