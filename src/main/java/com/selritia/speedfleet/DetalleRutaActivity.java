/*
 * Shows the detail of one route segment. It takes the vehicle plate and the segment from the
 * launching intent and asks the fleet service in the background for the positions recorded between
 * the segment's start and stop dates. It then draws them on a map fragment and lists the segment
 * below it. onCreate reads the extras and calls carga_datos, which starts the AsyncTask only for a
 * non-group session with a segment. The task keeps the full response in a field and passes only
 * its summary to onPostExecute, which reads the stored response back when the status is Success.
 */
package com.selritia.speedfleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetVehicleRouteBetweenDatesResponse;
import com.selritia.fleetservices.ResponseSummary;
import com.selritia.fleetservices.SegmentInfo;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class DetalleRutaActivity extends Activity {

    /**
     * Segment received from the intent; its start and stop location dates bound the service query,
     * and it is also the single row of the detail list.
     */
    private SegmentInfo segmento_ruta = null;
    private SessionManager session = null;
    private Activity activity;
    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes the background
     * work visible to the UI-thread callback that follows it.
     */
    private GetVehicleRouteBetweenDatesResponse info_segmento_ruta = null;
    /**
     * Plate to query, taken from the intent extra or, when that extra is absent, from the session.
     */
    private String str_matricula_a_consultar;

    /**
     * Created once and reused, so a later successful load sets new positions on the same fragment
     * instance.
     */
    private DetalleRutaMapFragment map_fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes first;
        // it enables the spinner that the task toggles.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_detalle_ruta);
        //Configura el color de fondo de ActionBar Speed
        configuraActionBar();

        activity = this;

        //Sesión
        session = new SessionManager(this);

        // Both extras are read once at creation and require the intent to carry an extras bundle.
        str_matricula_a_consultar = getIntent().getExtras().getString("matricula_a_consultar");

        // The segment arrives as a Serializable extra and is cast back; a missing extra leaves it
        // null, which carga_datos rejects with a toast.
        segmento_ruta = (SegmentInfo)getIntent().getExtras().getSerializable("segmento_ruta_a_consultar");

        carga_datos();

    }


    /**
     * Cambia el color del fondo del actionBar
     */
    private void configuraActionBar() {
        // Enabling home-as-up makes the icon send android.R.id.home, which the menu handler treats
        // as back.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.blue_speed)));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                //Está seleccionado el back
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Precarga los datos del formulario
     */
    public void carga_datos() {
        // Only a non-group session with a segment triggers a load; group sessions are told to pick
        // a vehicle first, and every other case, including a null session, gets the invalid-data
        // toast.
        if ( session != null && session.isGroup() == false && segmento_ruta != null ) {
            //Usa Plate de singleton o de EXTRA según si el usuario es usuario normal
            //o de agrupación
            if (str_matricula_a_consultar == null) {
                str_matricula_a_consultar = session.getVehiclePlate();
            }
            //Carga info ruta
            getVehicleRouteBetweenDatesAsync();
        } else if ( session != null && session.isGroup() == true ) {
            Toast.makeText(activity, "Debe seleccionar previamente un vehículo de la lista", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(activity, "Datos de entrada no válidos intente con otro detalle de ruta", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Genera el diálogo modal de control con mensajes de error
     * @param context
     * @param title
     * @param msg
     * @return
     */
    private static Dialog CreateDialog(Context context, String title, String msg) {

        // Static builder used for each error status; its single accept button only dismisses the
        // dialog.
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Llama en modo Asíncrono para que no bloquee la UI con el hilo de llamadas a la API de Vehículos
     */
    private void getVehicleRouteBetweenDatesAsync() {

        // A new task instance is created per call, since an AsyncTask instance can be executed
        // only once.
        new GetVehicleRouteBetweenDates().execute();
    }

    private class GetVehicleRouteBetweenDates extends AsyncTask<Void, String, ResponseSummary> {
        @Override
        protected ResponseSummary doInBackground(Void... params) {
            GetVehicleRouteBetweenDatesResponse responseResult = null;
            ResponseSummary result = null;
            try {
                // Dates come from the segment's start and stop locations, so a segment lacking
                // either location ends in the generic catch with a null result.
                responseResult = Call.getVehicleRouteBetweenDates(session.getCredentialsKey(),
                        str_matricula_a_consultar,
                        segmento_ruta.getStartLoc().getDate(),
                        segmento_ruta.getStopLoc().getDate());

                info_segmento_ruta = responseResult;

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

            // Returns null when the call failed or the response carried no summary; onPostExecute
            // then takes the toast path.
            if (responseResult != null && responseResult.getResponseSummary() != null) {
                result = responseResult.getResponseSummary();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // con esto hacemos aparecer el ciclo de progreso
            super.onPreExecute();
            // Mirrors the check in onPostExecute, so the spinner is shown and hidden under the
            // same condition.
            if (session != null && session.isGroup() == false) {
                activity.setProgressBarIndeterminateVisibility(true);
            }
        }

        /**
         * Control de cancelación
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onProgressUpdate(String... text) {
            super.onProgressUpdate(text);
        }


        @Override
        protected void onPostExecute(ResponseSummary responseResult) {

            try {

                if (session != null && session.isGroup() == false) {
                    activity.setProgressBarIndeterminateVisibility(false);
                }

                // Status values are compared as strings: the three known errors open a dialog,
                // Success draws the map and list, and any other value shows the generic toast.
                if (responseResult != null && responseResult.getStatusCode() != null) {
                    if (responseResult.getStatusCode().getValue().equals("AuthenticationError")) {
                        CreateDialog(activity, getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
                        limpia_datos_del_formulario();
                    } else if (responseResult.getStatusCode().getValue().equals("BadRequest")) {
                        CreateDialog(activity, getString(R.string.MsgErr_Title), getString(R.string.Bad_request)).show();
                        limpia_datos_del_formulario();
                    } else if (responseResult.getStatusCode().getValue().equals("ServerError")) {
                        CreateDialog(activity, getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
                        limpia_datos_del_formulario();
                    } else if (responseResult.getStatusCode().getValue().equals("Success")) {
                        // Success alone is not enough; without positions in the stored response
                        // the toast path is taken.
                        if (info_segmento_ruta != null && info_segmento_ruta.getPositions() != null) {

                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                FragmentTransaction ft_map = fragmentManager.beginTransaction();
                                if (ft_map != null) {
                                    //Creamos y añadimos el mapa al layout.
                                    if (map_fragment == null) {
                                        map_fragment = new DetalleRutaMapFragment();
                                    }
                                    // Positions and stops come from the stored full response, not
                                    // from the summary passed into this method.
                                    map_fragment.setPositions(info_segmento_ruta.getPositions());
                                    map_fragment.setStops(info_segmento_ruta.getStops());
                                    // replace swaps out whatever fragment occupies the map frame
                                    // and tags the new one with the fragment's constant.
                                    ft_map.replace(R.id.frame_detalle_mapa, map_fragment, DetalleRutaMapFragment.DETALLE_RUTA_MAP_FRAGMENT);
                                    // The answer may arrive after the activity saved its state.
                                    ft_map.commitAllowingStateLoss();
                                }
                            }

                            //Mostramos el detalle
                            ListView lv = (ListView) activity.findViewById(R.id.lv_segmento_detalle);
                            if (lv != null && segmento_ruta != null) {
                                ArrayList itemSegmentoDetalle = new ArrayList(1);
                                itemSegmentoDetalle.add(segmento_ruta);
                                // Passing null as route info makes the adapter count exactly one
                                // row, so no summary row is shown under the segment.
                                AdapterInformeRuta adapterResultado = new AdapterInformeRuta(activity, itemSegmentoDetalle, null);
                                lv.setAdapter(adapterResultado);
                            }
                        } else {
                            limpia_datos_del_formulario();
                            String str = getString(R.string.detalle_ruta_msg_2);
                            if (str != null) {
                                Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        limpia_datos_del_formulario();
                        String str = getString(R.string.detalle_ruta_msg_2);
                        if (str != null) {
                            Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    limpia_datos_del_formulario();
                    String str = getString(R.string.detalle_ruta_msg_2);
                    if (str != null) {
                        Toast.makeText(activity, str, Toast.LENGTH_LONG).show();
                    }
                }

            } catch (Exception e) {
                //KO
                System.out.println(e.getMessage());
                // Any exception while building the views is only printed before the form clear
                // runs.
                limpia_datos_del_formulario();
            }
        }
    }

    private void limpia_datos_del_formulario() {

    }
}
