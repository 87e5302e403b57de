/*
 * Shows the detail of one route segment. When its view is created it asks the host, through
 * IFragmentDetalleRuta, to hide the menu controls and show a back arrow, then carga_datos checks
 * the session and segment and starts a GetVehicleRouteBetweenDates task. The task fetches the
 * positions and stops recorded for a plate between the segment's start and stop dates, and stores
 * the whole response in info_segmento_ruta on the background thread. onPostExecute reads that
 * shared field on the UI thread and either reports an error or puts a DetalleRutaMapFragment into
 * mapa_frame and lists the segment below it. segmento_ruta must be set before the view is created.
 */
package com.selritia.speedfleet;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleRouteBetweenDatesResponse;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.SegmentInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DetalleRutaFragment extends Fragment {
    public static final String DETALLE_RUTA_FRAGMENT_TAG = "DETALLE_RUTA_FRAGMENT_TAG";
    /**
     * Screen id passed to the host through setIdDePantalla in onCreateView.
     */
    public static final int POSICION_ITEM_MENU_PRINCIPAL = -2;

    /**
     * Segment whose start and stop dates bound the query; it is also the only item shown in the
     * list. When it is null, carga_datos shows the invalid-data toast and starts no request.
     */
    private SegmentInfo segmento_ruta = null;
    /**
     * Replaced by a new SessionManager in onCreateView, so a value given through setSession before
     * then does not survive. It supplies the group flag, the default plate and the credentials
     * key.
     */
    private SessionManager session = null;
    private Context context_activity = null;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
     * AsyncTask makes the write visible before onPostExecute runs. The whole response is kept
     * because the returned summary carries no positions or stops.
     */
    private GetVehicleRouteBetweenDatesResponse info_segmento_ruta = null;
    /**
     * Null means use the session's plate. carga_datos fills it in on the first load, and that
     * value then stays for later loads.
     */
    private String str_matricula_a_consultar = null;
    /**
     * Created on the first successful answer and reused afterwards, with its positions and stops
     * overwritten each time.
     */
    private DetalleRutaMapFragment map_fragment = null;
    /**
     * Optional host callbacks; when this is null, onCreateView skips both the host setup and the
     * action bar styling.
     */
    private IFragmentDetalleRuta iFragmentDetalleRuta = null;

    public DetalleRutaFragment() {
    }

    public SegmentInfo getSegmento_ruta() {
        return segmento_ruta;
    }

    public void setSegmento_ruta(SegmentInfo segmento_ruta) {
        this.segmento_ruta = segmento_ruta;
    }

    public SessionManager getSession() {
        return session;
    }

    public void setSession(SessionManager session) {
        this.session = session;
    }

    public String getStr_matricula_a_consultar() {
        return str_matricula_a_consultar;
    }

    public void setStr_matricula_a_consultar(String str_matricula_a_consultar) {
        this.str_matricula_a_consultar = str_matricula_a_consultar;
    }

    public void setIFragmentDetalleRuta(IFragmentDetalleRuta listener) { iFragmentDetalleRuta = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detalle_ruta, container, false);
        // Kept for the toasts in carga_datos.
        context_activity = getActivity();
        session = new SessionManager(getActivity());

        if (iFragmentDetalleRuta != null)
        {
            iFragmentDetalleRuta.setIdDePantalla(POSICION_ITEM_MENU_PRINCIPAL);
            iFragmentDetalleRuta.escondeLosControlesDelMenu();
            iFragmentDetalleRuta.muestraFlechaHaciaAtras();

            // Runs only when a listener is set. It enables up navigation with a custom indicator
            // and gives the bar the app's blue background.
            ActionBar ab = getActivity().getActionBar();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.common_google_signin_btn_icon_dark_normal_background);
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_speed)));
        }

        // A new request starts each time the view is created.
        carga_datos();

        return view;
    }

    /**
     * Public so a caller can reload; each call that passes the checks starts a separate task. A
     * request needs a session that is not a group session and a segment. A group session gets a
     * prompt to pick a vehicle first, and every other failure, including a null session, gets the
     * generic invalid-data toast.
     */
    public void carga_datos() {
        if (session != null && session.isGroup() == false && segmento_ruta != null) {
            // Si la matrícula a consultar es NULL usamos la matrícula del vehículo de la sesión.
            if (str_matricula_a_consultar == null)
                str_matricula_a_consultar = session.getVehiclePlate();

            getVehicleRouteBetweenDatesAsync();
        }
        else
        {
            if (session != null && session.isGroup() == true) {
                Toast.makeText(context_activity, "Debe seleccionar previamente un vehículo de la lista", Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(context_activity, "Datos de entrada no válidos intente con otro detalle de ruta", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Builds, but does not show, a warning dialog whose only button dismisses it. The context must
     * be able to host a dialog, which is why the callers pass the activity.
     */
    private static Dialog CreateDialog(Context context, String title, String message) {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { dialog.dismiss();}
                })
                .create();
    }

    /**
     * A new task instance is created on every call, because an AsyncTask can be executed only
     * once.
     */
    private void getVehicleRouteBetweenDatesAsync() {
        new GetVehicleRouteBetweenDates().execute();
    }

    private void limpia_datos_del_formulario() {
    }

    /**
     * Runs the route query off the UI thread and returns only the response summary; the positions
     * and stops reach onPostExecute through info_segmento_ruta instead.
     */
    private class GetVehicleRouteBetweenDates extends AsyncTask<Void, String, ResponseSummary> {
        @Override
        protected ResponseSummary doInBackground(Void... params) {

            GetVehicleRouteBetweenDatesResponse m_GetVehicleRouteBetweenDatesResponse = null;
            ResponseSummary rs = null;

            // Any exception, including a network or XML parse failure, leaves the response null.
            // The method then returns null, and onPostExecute shows the no-data toast.
            try {
                m_GetVehicleRouteBetweenDatesResponse = Call.getVehicleRouteBetweenDates(
                        session.getCredentialsKey(),
                        str_matricula_a_consultar,
                        segmento_ruta.getStartLoc().getDate(),
                        segmento_ruta.getStopLoc().getDate());

                // Stored even when its summary is null; onPostExecute reads it only on the Success
                // branch.
                info_segmento_ruta = m_GetVehicleRouteBetweenDatesResponse;

            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("No se puede conectar con el servidor.");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                System.out.println("No se ha podido procesar la respuesta. Consulte con su proveedor.");
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("Error al procesar la petición.");
            }

            // A response without a summary also yields null and is handled like a failed call.
            if (m_GetVehicleRouteBetweenDatesResponse != null && m_GetVehicleRouteBetweenDatesResponse.getResponseSummary() != null) {
                rs = m_GetVehicleRouteBetweenDatesResponse.getResponseSummary();
            }

            return rs;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the activity's indeterminate progress indicator under the same condition
            // onPostExecute uses to hide it, so the two calls pair up.
            if (session != null && session.isGroup() == false && isAdded() == true)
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
        /** wait until task is completed, then update fields **/
        protected void onPostExecute(ResponseSummary rs) {
            if (session != null && session.isGroup() == false && isAdded() == true)
                getActivity().setProgressBarIndeterminateVisibility(false);

            // Once the fragment has left its activity there is no view or activity to show the
            // answer in.
            if (isAdded() == false)
                return;

            // Status codes are matched by their string value. AuthenticationError, BadRequest and
            // ServerError each open a dialog, Success draws the route, and any other value gets
            // the no-details toast. For example, a ServerError summary shows the Server_error
            // dialog and draws nothing.
            if (rs != null) {
                if (rs.getStatusCode().getValue().equals("AuthenticationError")) {
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
                    limpia_datos_del_formulario();
                }
                else if (rs.getStatusCode().getValue().equals("BadRequest")) {
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
                    limpia_datos_del_formulario();
                }
                else if (rs.getStatusCode().getValue().equals("ServerError")) {
                    CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
                    limpia_datos_del_formulario();
                }
                else if (rs.getStatusCode().getValue().equals("Success")) {
                    // Las posiciones y las paradas no deben ser nulas porque se pasan al mapa.
                    if (info_segmento_ruta != null && info_segmento_ruta.getPositions() != null && info_segmento_ruta.getStops() != null) {
                        // Mostramos la ruta en el mapa.
                        FragmentManager manager = getFragmentManager();
                        if (manager != null) {
                            FragmentTransaction transaction = manager.beginTransaction();
                            if (transaction != null) {
                                if (map_fragment == null)
                                    map_fragment = new DetalleRutaMapFragment();

                                // Positions and stops are handed to the map fragment before the
                                // transaction commits, so onMapReady finds them when it draws.
                                map_fragment.setPositions(info_segmento_ruta.getPositions());
                                map_fragment.setStops(info_segmento_ruta.getStops());

                                // Replaces whatever occupies mapa_frame. The tag lets the map
                                // fragment be found later through the fragment manager.
                                transaction.replace(R.id.mapa_frame, map_fragment, DetalleRutaMapFragment.DETALLE_RUTA_MAP_FRAGMENT);
                                // The answer may arrive after the activity saved its state.
                                transaction.commitAllowingStateLoss();

                            }
                        }

                        // The list shows only the queried segment, wrapped in a one-element list
                        // for the adapter.
                        ListView lv = (ListView) getView().findViewById(R.id.lvSegmento);
                        if (lv != null && segmento_ruta != null) {
                            ArrayList<SegmentInfo> lista = new ArrayList<>(1);
                            lista.add(segmento_ruta);

                            AdapterInformeRuta adapterInformeRuta = new AdapterInformeRuta(getActivity(), lista, null);
                            lv.setAdapter(adapterInformeRuta);
                        }
                    }
                    else {
                        // A Success answer with null positions or stops is treated as having no
                        // data.
                        limpia_datos_del_formulario();
                        Toast.makeText(getActivity(), "No hay datos", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    limpia_datos_del_formulario();
                    Toast.makeText(getActivity(), "No se han recibido detalles de ruta para mostrar", Toast.LENGTH_LONG).show();
                }
            }
            else {
                // Reached when the call threw or the response had no summary.
                limpia_datos_del_formulario();
                Toast.makeText(getActivity(), "No hay datos", Toast.LENGTH_LONG).show();
            }
        }
    }
}
