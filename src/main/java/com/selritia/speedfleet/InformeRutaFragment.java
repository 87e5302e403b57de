/*
 * Loads and shows a route report for one vehicle plate and one chosen date as a clickable list.
 * The caller first sets the plate, date or session through the setters or cargaDatos(String,
 * Calendar). onCreateView fills in a missing session and plate from SessionManager and starts a
 * load only when a date is already set. A load runs only for non-group sessions: an AsyncTask
 * calls the fleet service in the background and keeps the full response in a fragment field.
 * onPostExecute then reads the returned summary's status code, and on success builds the adapter
 * and a click handler that opens DetalleRutaActivity.
 */
package com.selritia.speedfleet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.selritia.fleetservices.ActivityInfo;
import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleRouteStartStopActivityResponse;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.SegmentInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;

public class InformeRutaFragment extends Fragment {
	//Etiqueta con la que se identifica el fragmento
	public final static String INFORME_RUTA_FRAGMENT_TAG = "INFORME_RUTA_FRAGMENT_TAG";
	
	//Algunas variables para recoger los datos pasados 
	private GetVehicleRouteStartStopActivityResponse informacion_de_la_ruta = null;
	/**
	 * Plate to query; when it is still null at view creation, onCreateView takes it from the
	 * session's vehicle plate.
	 */
	private String str_matricula_a_consultar = null;
	private SessionManager session = null;
	private Context context_activity = null;
	/**
	 * Report date; while it is null, onCreateView starts no load and the list stays empty until
	 * cargaDatos(String, Calendar) supplies one.
	 */
	private Calendar fecha_seleccionada = null;
	
	//Variables con información de la interfaz
	private ListView lvInformeDeRuta = null;
	
	public String getStr_matricula_a_consultar() {
		return str_matricula_a_consultar;
	}

	public void setStr_matricula_a_consultar(String str_matricula_a_consultar) {
		this.str_matricula_a_consultar = str_matricula_a_consultar;
	}
	
	public SessionManager getSession() {
		return session;
	}

	public void setSession(SessionManager session) {
		this.session = session;
	}

	public Calendar getFecha_seleccionada() {
		return fecha_seleccionada;
	}

	public void setFecha_seleccionada(Calendar fecha_seleccionada) {
		this.fecha_seleccionada = fecha_seleccionada;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// attachToRoot is false because the Fragment framework adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.fragment_informe_ruta, container, false);
		// Kept so the group-session toast in cargaDatos has a context to use.
		context_activity = this.getActivity();
		
		// A session passed in through setSession before the view exists is kept; otherwise one is
		// built from the hosting activity.
		if(getSession() == null)
		{
			this.setSession(new SessionManager(getActivity()));
		}
    	if(getStr_matricula_a_consultar() == null)
    	{
    		this.setStr_matricula_a_consultar(getSession().getVehiclePlate());
    	}
    	// Loading here only happens when the date was set before the view was created, for example
    	// through setFecha_seleccionada.
    	if(fecha_seleccionada != null) 
    	{
    		cargaDatos();
    	}
    	
		return rootView;
	}
	
	/* *
	 * Usa el tiempo pasado para hacer una llamada 
	 * al servicio del servidor para mostar el informe de ruta.
	 * 
	 * */ 
	public void cargaDatos()
	{
		// With no session the list is just emptied and no message is shown.
		if(getSession() != null)
		{
			// Group sessions never reach the server; they get an empty list and the inf_ruta_msg_0
			// toast instead.
			if(!getSession().isGroup())
			{
				getVehicleRouteStartStopActivityResponseAsync();
			}
			else
			{
				limpia_datos_del_formulario(); String error = getResources().getString(R.string.inf_ruta_msg_0); if(error != null) { Toast.makeText(context_activity, error, Toast.LENGTH_LONG).show(); }
			}
		}
		else
		{
			limpia_datos_del_formulario();
		}
	}
	
	/* *
	 * Usa el tiempo pasado para hacer una llamada 
	 * al servicio del servidor y muestra el informe de ruta.
	 * 
	 * */ 
	public void cargaDatos(String matricula, Calendar fecha_seleccionada)
	{
		// Both arguments are required; if either is null the list is cleared and the stored plate
		// and date keep their previous values.
		if(matricula != null && fecha_seleccionada != null)
		{
			// Stored before the task starts because doInBackground reads these fields rather than
			// taking parameters.
			setStr_matricula_a_consultar(matricula);
			setFecha_seleccionada(fecha_seleccionada);
			
			if(getSession() != null)
			{
				if(!getSession().isGroup())
				{
					getVehicleRouteStartStopActivityResponseAsync();
				}
				else
				{
					limpia_datos_del_formulario(); String error = getResources().getString(R.string.inf_ruta_msg_0); if(error != null) { Toast.makeText(context_activity, error, Toast.LENGTH_LONG).show(); }
				}
			}
			else
			{
				limpia_datos_del_formulario();
			}
		}
		else
		{
			limpia_datos_del_formulario();
		}
	}
	
	/* *
	 * Limpia los datos mostrados en la lista 
	 * de la interfaz.
	 *
	 * */
	private void limpia_datos_del_formulario()
	{
		// Any exception is printed and swallowed, so clearing the list cannot break the caller's
		// error handling.
		try
		{
			//Se limpian todos los datos correspondientes a la interfaz del fragmento.
			if(lvInformeDeRuta != null) { lvInformeDeRuta.setAdapter(null); }
		}
		catch(Exception error) 
		{
			System.out.println("InformeRutaFragment.limpia_datos_del_formulario() --> " + error.getMessage());
		}
	}
	
	/**
	 * Builds, without showing, a warning dialog whose single accept button only dismisses it;
	 * callers chain show().
	 */
	private static Dialog CreateDialog(Context contx, String title, String message)
    {		
		return new AlertDialog.Builder(contx).
			setIcon(R.drawable.ic_action_warning).
			setTitle(title).
			setMessage(message).
			setPositiveButton(contx.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			dialog.dismiss();
		    	}
			}).create();
    }
	
	private void getVehicleRouteStartStopActivityResponseAsync() 
    {
        new GetVehicleRouteStartStopActivity().execute();
    }
	
	/**
	 * Takes no parameters and publishes no progress; only the ResponseSummary is returned, and the
	 * route data travels to onPostExecute through informacion_de_la_ruta.
	 */
	private class GetVehicleRouteStartStopActivity extends AsyncTask<Void, String, ResponseSummary>
	{
		@Override
		protected ResponseSummary doInBackground(Void... arg0) 
		{
			ResponseSummary return_value = null;
			GetVehicleRouteStartStopActivityResponse gvrssar = null;
			
			try 
			{
				//Se hace la llamada correspondiente al servicio proporcionado por el servidor y se espera a obtener la respuesta
				gvrssar = Call.getVehicleRouteStartStopActivity(getSession().getCredentialsKey(),str_matricula_a_consultar,getFecha_seleccionada().getTime());
				// Stored on the fragment because onPostExecute needs the route and route info,
				// which the returned summary does not carry.
				informacion_de_la_ruta = gvrssar;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				System.out.println("No se puede conectar con el servidor.");
			} 
			catch (XmlPullParserException e) 
			{
				e.printStackTrace();
				System.out.println("No se ha podido procesar la respuesta. Consulte con su proveedor.");
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				System.out.println("Error al procesar la petición.");
			}
			
			// Null when there was no response or the response had no summary.
			if(gvrssar != null) { if(gvrssar.getResponseSummary() != null) { return_value = gvrssar.getResponseSummary(); } }
			
			return return_value;
		}
		
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        	
            // The spinner is shown only for non-group sessions while the fragment is attached,
            // since getActivity() needs an attached fragment.
            if(session != null) 
	            if(!session.isGroup()) 
	            	if(isAdded())
	            		getActivity().setProgressBarIndeterminateVisibility(true);
        }

        @Override
        protected void onCancelled() 
        {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... progress) 
        {
            super.onProgressUpdate(progress);
        }
        
        @Override
        protected void onPostExecute(ResponseSummary result) 
        {
        	try
        	{
        		// Same condition as onPreExecute, so the spinner is hidden only in the case where
        		// it was shown.
        		if(session != null && !session.isGroup() && isAdded())
    	    		getActivity().setProgressBarIndeterminateVisibility(false);
	        	// A null result or a null status code falls to the else branch: list cleared and
	        	// inf_ruta_msg_2 shown.
	        	if(result != null && result.getStatusCode() != null)
	        	{
	        		//Se evalúa el código de error devuelto por el servidor
			        if(result.getStatusCode().getValue().equals("AuthenticationError")) 
			        {
				        CreateDialog(getActivity(), getString(R.string.MsgErr_Title),getString(R.string.Authentication_error)).show();
				        limpia_datos_del_formulario();
				    }
			        else if(result.getStatusCode().getValue().equals("BadRequest")) 
			        {
				        CreateDialog(getActivity(), getString(R.string.MsgErr_Title),getString(R.string.Bad_request)).show();
				        limpia_datos_del_formulario();
				    }
			        else if(result.getStatusCode().getValue().equals("ServerError")) 
			        {
				        CreateDialog(getActivity(), getString(R.string.MsgErr_Title),getString(R.string.Server_error)).show();
				        limpia_datos_del_formulario();
				    }
			        else if(result.getStatusCode().getValue().equals("Success"))
			        {
			        	//Se comprueba que la información devuelta por el servicio sea correcta.
			        	if(informacion_de_la_ruta != null && informacion_de_la_ruta.getRoute() != null && informacion_de_la_ruta.getRouteInfo() != null)
				        {
			        		// The list is only looked up here, so lvInformeDeRuta stays null until
			        		// the first successful load and clearing before that does nothing.
			        		lvInformeDeRuta = (ListView) getView().findViewById(R.id.lvInformeDeRuta);
				        	if(lvInformeDeRuta != null)
				    	    {
				        		ArrayList<SegmentInfo> mis_objetos = null;
				        		// The route array is wrapped and copied into an ArrayList<SegmentInfo>,
				        		// the list type the adapter takes.
				        		mis_objetos = new ArrayList<SegmentInfo>(Arrays.asList(informacion_de_la_ruta.getRoute()));
				        				
				    			// The adapter receives both the segments and the route-wide info;
				    			// which object each row returns from getItemAtPosition depends on
				    			// it.
				    			AdapterInformeRuta adaptador = new AdapterInformeRuta(getActivity(), mis_objetos, informacion_de_la_ruta.getRouteInfo());
				    			lvInformeDeRuta.setAdapter(adaptador);
				    			lvInformeDeRuta.setClickable(true);
				    			lvInformeDeRuta.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				    			{
				    				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				    				{
				    				    try
				    				    {
				    				        // Only SegmentInfo rows open the detail screen;
				    				        // ActivityInfo rows and any other type are ignored.
				    				        Object o = parent.getItemAtPosition(position);
				    				        if(o != null)
				    				        {
				    				        	if(o instanceof SegmentInfo) 
				    				        	{
				    				        		SegmentInfo sinfo = (SegmentInfo) o;
				    				        				
			    	    					        // This putExtra overload applies only because
			    	    					        // SegmentInfo is Serializable or Parcelable; the
			    	    					        // detail activity gets the plate and the tapped
			    	    					        // segment.
			    	    					        Intent intento = new Intent(getActivity(), DetalleRutaActivity.class);
			    	    					        intento.putExtra("matricula_a_consultar", str_matricula_a_consultar);
			    	    	    					intento.putExtra("segmento_ruta_a_consultar", sinfo);
			    	    	    					startActivity(intento);
				    				        	}
				    				        	else if(o instanceof ActivityInfo) 
				    				        	{
				    				        		//Otro tipo de objeto
				    				        	}
				    				        	else
				    				        	{
				    				        		//Otro tipo de objeto
				    				        	}
				    				        }
				    				    }
				    				    catch(Exception error) 
				    				    {
				    				        System.out.println("onItemClick(...) --> " + error.getMessage());
				    				    }
				    				}
				    			});
				    	    }
				        }
				        else
				        {
				        	limpia_datos_del_formulario(); String error = getResources().getString(R.string.inf_ruta_msg_1); if(error != null) { Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show(); }
				        }
			        }
	            }
	        	else
	        	{
	        		limpia_datos_del_formulario(); String error = getResources().getString(R.string.inf_ruta_msg_2); if(error != null) { Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show(); }
	        	}
        	}
        	catch(Exception error)
        	{
        		// Any exception while handling the result leaves the list empty instead of half
        		// filled.
        		System.out.println(error.getMessage());
        		//Si hay algún error se quita todo del formulario.
        		limpia_datos_del_formulario();
        	}
        }
	}
}
