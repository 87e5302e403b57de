/*
 * Shows a driver's tachograph status for one vehicle plate inside an Android fragment. When the
 * view is created, and whenever a caller passes a plate to cargarDatos, the plate is stored and an
 * AsyncTask is started. The task fetches the data off the main thread with the session's
 * credentials key, then fills or clears the form according to the status code returned. Accounts
 * that SessionManager reports as a group never query; they only get a toast. The form-clearing
 * method is the common fallback for every error path, including exceptions thrown while filling
 * the views.
 */
package com.selritia.speedfleet;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetDriverTachoInfoByVehicleResponse;
import com.selritia.fleetservices.ResponseSummary;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TacografoFragment extends Fragment {

    /**
     * Public tag string for this fragment; nothing in this class reads it.
     */
    public final static String TACOGRAFO_FRAGMENT_TAG = "TACOGRAFO_FRAGMENT_TAG";

    // Session Manager Class
    private SessionManager session;
    /**
     * Plate to query next. Each GetDriverTachoInfoByVehicle copies it when constructed, so
     * changing it later does not affect a request already started.
     */
    private String str_matricula_a_consultar = null;
    /**
     * Activity captured in onCreateView; cargaDatos and cargarDatos use it as the context for
     * their toasts.
     */
    private Context context_activity = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view is only inflated here; it becomes reachable through getView() after this method
        // returns, which is why the task's UI work happens later in onPostExecute.
        View rootView = inflater.inflate(R.layout.fragment_tacografo, container, false);

        // Must be set before cargaDatos runs below, because its group branch toasts with this
        // context.
        context_activity = getActivity();

        // Session class instance
        session = new SessionManager(getActivity());

        // The query starts before rootView is returned. Its results are written in onPostExecute,
        // which runs on the main thread after this method has finished, so the views exist by
        // then.
        cargaDatos();

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Loads the data for the plate held by the session. The null check on session matters only if
     * this is called before onCreateView. Group sessions never start a request; they get the
     * tacografo_msg_1 toast instead.
     */
    public void cargaDatos()
    {
        if ((session != null) && !(session.isGroup()) )
        {
            // The session's own plate replaces any plate previously set through cargarDatos.
            str_matricula_a_consultar = session.getVehiclePlate();
            getDriverTachoInfoByVehicleResponseAsync();
        }
        else
        {
            String msg = getResources().getString(R.string.tacografo_msg_1);
            if ( msg != null )
                Toast.makeText(context_activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries a caller-supplied plate. Unlike cargaDatos it reads session without a null check, so
     * onCreateView must have run first. For a group session it shows the toast and also blanks the
     * form, so no data from an earlier plate stays on screen.
     */
    public void cargarDatos( String str_matricula )
    {
        if ( !(session.isGroup()) )
        {
            // Stored before the task is created, because the task captures the field's value in
            // its constructor.
            str_matricula_a_consultar = str_matricula;
            getDriverTachoInfoByVehicleResponseAsync();
        }
        else
        {
            String msg = getResources().getString(R.string.tacografo_msg_1);
            if ( msg != null )
            {
                Toast.makeText(context_activity, msg, Toast.LENGTH_LONG).show();
                limpia_datos_del_formulario();
            }
        }
    }

    /**
     * Builds, but does not show, a warning dialog with the given title and message and a single
     * accept button that only dismisses it. The callers in onPostExecute call show() themselves
     * and pass getActivity() as the context.
     */
    private static Dialog CreateDialog(Context context, String title, String strMessage)
    {
        return new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(title)
                .setMessage(strMessage)
                .setPositiveButton(context.getString(R.string.Msg_Aceptar), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    // LIMPIA LOS DATOS EN PANTALLA
    private void limpia_datos_del_formulario()
    {
        // One try covers the whole reset, because getView() returns null when the view has not
        // been created or has already been destroyed. The resulting exception is caught and
        // printed rather than propagated to the lifecycle or task callback that called this.
        try{
            TextView tvEstadoActual = (TextView) getView().findViewById(R.id.tvEstadoActual);
            if (tvEstadoActual != null){
                // The status label goes back to its base text rather than to empty, matching the
                // prefix that onPostExecute appends the state name to.
                try {
                    tvEstadoActual.setText(getResources().getText(R.string.str_tvEstadoActual));
                } catch ( Exception e ) {
                    tvEstadoActual.setText(null);
                }
            }
            ImageView imgView = (ImageView) getView().findViewById(R.id.imgView);
            // Each lookup is null-checked so a layout missing one of these ids skips that view
            // instead of aborting the rest of the reset.
            if (imgView != null)
                imgView.setImageDrawable(null);
            TextView tvCurrentStateDurationValor = (TextView) getView().findViewById(R.id.tvCurrentStateDurationValor);
            if (tvCurrentStateDurationValor != null)
                tvCurrentStateDurationValor.setText(null);
            TextView tvConductorValor = (TextView) getView().findViewById(R.id.tvConductorValor);
            if (tvConductorValor != null)
                tvConductorValor.setText(null);
            TextView tvMatriculaValor = (TextView) getView().findViewById(R.id.tvMatriculaValor);
            if (tvMatriculaValor != null)
                tvMatriculaValor.setText(null);
            TextView tvDiaValor = (TextView) getView().findViewById(R.id.tvDiaValor);
            if (tvDiaValor != null)
                tvDiaValor.setText(null);
            TextView tvSemanaValor = (TextView) getView().findViewById(R.id.tvSemanaValor);
            if (tvSemanaValor != null)
                tvSemanaValor.setText(null);
            TextView tvQuincenaValor = (TextView) getView().findViewById(R.id.tvQuincenaValor);
            if (tvQuincenaValor != null)
                tvQuincenaValor.setText(null);
            TextView tvDiariosReducidoValor = (TextView) getView().findViewById(R.id.tvDiariosReducidoValor);
            if (tvDiariosReducidoValor != null)
                tvDiariosReducidoValor.setText(null);
            TextView tvSemanalesReducidoValor = (TextView) getView().findViewById(R.id.tvSemanalesReducidoValor);
            if (tvSemanalesReducidoValor != null)
                tvSemanalesReducidoValor.setText(null);
            TextView tvHorasReducidoValor = (TextView) getView().findViewById(R.id.tvHorasReducidoValor);
            if (tvHorasReducidoValor != null)
                tvHorasReducidoValor.setText(null);
            TextView tvSemanasReducidoValor = (TextView) getView().findViewById(R.id.tvSemanasReducidoValor);
            if (tvSemanasReducidoValor != null)
                tvSemanasReducidoValor.setText(null);
            TextView tvDiariaDispValor = (TextView) getView().findViewById(R.id.tvDiariaDispValor);
            if (tvDiariaDispValor != null)
                tvDiariaDispValor.setText(null);
            TextView tvSemanalDispValor = (TextView) getView().findViewById(R.id.tvSemanalDispValor);
            if (tvSemanalDispValor != null)
                tvSemanalDispValor.setText(null);
        } catch ( Exception e ) {
            System.out.println("TacografoFragment.limpia_datos_del_formulario() --> " + e.getMessage() );
        }
    }

    /**
     * Each call creates a new task instance, since an AsyncTask can be executed only once.
     */
    private void getDriverTachoInfoByVehicleResponseAsync() {
        new GetDriverTachoInfoByVehicle().execute();
    }

    /**
     * Takes no inputs and returns the ResponseSummary of the call, or null when the call failed.
     * The String progress type is never used, because this class never publishes progress.
     */
    private class GetDriverTachoInfoByVehicle extends AsyncTask<Void, String, ResponseSummary> {

        // Each request keeps the plate it was made for and its own answer, so a later request
        // cannot change what this one queries or shows.
        private final String str_matricula_a_consultar = TacografoFragment.this.str_matricula_a_consultar;
        /**
         * Full response kept so that onPostExecute can read the tachograph data; the return value
         * of doInBackground carries only the summary.
         */
        private GetDriverTachoInfoByVehicleResponse informacion_del_tacografo = null;

        @Override
        protected ResponseSummary doInBackground(Void... inputs) {
            GetDriverTachoInfoByVehicleResponse response = null;
            try {
                // Runs on a background thread. A network or parse failure skips the assignment
                // below and leaves response null.
                response = Call.getDriverTachoInfoByVehicle(session.getCredentialsKey(), str_matricula_a_consultar);
                // Written on the background thread and read in onPostExecute; after a failed call
                // it stays null.
                informacion_del_tacografo = response;
            }
            catch (IOException ex) {
                // The catch order is required: IOException and XmlPullParserException must come
                // before the general Exception, otherwise they would be unreachable and fail to
                // compile.
                ex.printStackTrace();
                System.out.println("No se puede conectar con el servidor.");
            }
            catch (XmlPullParserException ex) {
                ex.printStackTrace();
                System.out.println("No se ha podido procesar la respuesta. Consulte con su proveedor.");
            }
            catch (Exception ex) {
                ex.printStackTrace();
                System.out.println("Error al procesar la petición.");
            }
            // Failed calls, and responses without a summary, both return null; onPostExecute
            // treats that case as "No data".
            ResponseSummary responseSummary = null;
            if (response != null)
            {
                if ( response.getResponseSummary() != null )
                    responseSummary = response.getResponseSummary();
            }
            return responseSummary;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground. The spinner is shown only for
            // non-group sessions and only while the fragment is attached, since getActivity()
            // would be null otherwise.
            super.onPreExecute();

            if (!(session.isGroup()))
                if (isAdded())
                    getActivity().setProgressBarIndeterminateVisibility(true);

        }

        @Override
        protected void onPostExecute(ResponseSummary responseSummary) {
            try {
                // Mirrors onPreExecute's conditions, so the spinner is hidden in the same cases
                // where it was shown.
                if (!(session.isGroup()))
                    if (isAdded())
                        getActivity().setProgressBarIndeterminateVisibility(false);

                // A null summary or status code goes to the else branch at the end, which clears
                // the form and toasts "No data". A status code whose getValue() is null throws,
                // and the outer catch clears the form.
                if (responseSummary != null && responseSummary.getStatusCode() != null )
                {
                    // Status values are compared as exact, case-sensitive strings. A value other
                    // than the four handled here leaves the screen unchanged, with no dialog and
                    // no clearing.
                    if (responseSummary.getStatusCode().getValue().equals("AuthenticationError"))
                    {
                        // Each error dialog is paired with a form reset, so values from an earlier
                        // successful query are not left beside the error.
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Authentication_error)).show();
                        // LIMPIAR PANTALLA
                        limpia_datos_del_formulario();
                    }
                    else if (responseSummary.getStatusCode().getValue().equals("BadRequest"))
                    {
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Bad_request_Tacho)).show();
                        // LIMPIAR PANTALLA
                        limpia_datos_del_formulario();
                    }
                    else if (responseSummary.getStatusCode().getValue().equals("ServerError"))
                    {
                        CreateDialog(getActivity(), getString(R.string.MsgErr_Title), getString(R.string.Server_error)).show();
                        // LIMPIAR PANTALLA
                        limpia_datos_del_formulario();
                    }
                    else if (responseSummary.getStatusCode().getValue().equals("Success"))
                    {
                        // MUESTRA LA INFORMACIÓN DEL TACÓGRAFO:
                        if ( informacion_del_tacografo != null )
                        {
                            // Nothing is filled unless the response, its tachograph data and this
                            // label are all non-null; in that case whatever was on screen before
                            // remains.
                            TextView tvEstadoActual = (TextView) getView().findViewById(R.id.tvEstadoActual);
                            if (informacion_del_tacografo.getDatos_del_tacografo() != null && tvEstadoActual != null)
                            {
                                try {
                                    // The label is reset to its base text before the state name is
                                    // appended, so repeated queries do not keep adding suffixes.
                                    tvEstadoActual.setText(getResources().getText(R.string.str_tvEstadoActual));
                                } catch ( Exception e ) {
                                    tvEstadoActual.setText(null);
                                }

                                ImageView imgView = (ImageView) getView().findViewById(R.id.imgView);
                                if (imgView != null)
                                {
                                    // Switching on a null enum throws NullPointerException; the
                                    // outer catch then clears the form. An unlisted state reaches
                                    // default, which leaves the label at its base text and keeps
                                    // the previous image.
                                    switch ( informacion_del_tacografo.getDatos_del_tacografo().getCurrentState() )
                                    {
                                        case Available:
                                        {
                                            String msg_estado = null;
                                            try {
                                                // For example, with the base label "Estado" this
                                                // produces "Estado - " followed by the
                                                // available-state text. If the string lookup throws,
                                                // msg_estado stays null and the label keeps only the
                                                // base text.
                                                msg_estado = " - " + getString(R.string.tacografo_estado_disponible);
                                            } catch ( Exception e ){ }
                                            if ( msg_estado != null )
                                                tvEstadoActual.setText( tvEstadoActual.getText() + msg_estado);
                                            // Each state sets its own image; a later query in a
                                            // different state replaces it.
                                            imgView.setImageResource(R.drawable.tacho_available);
                                            break;
                                        }
                                        case Rest:
                                        {
                                            String msg_estado = null;
                                            try {
                                                msg_estado = " - " + getString(R.string.tacografo_estado_descansando);
                                            } catch ( Exception e ){ }
                                            if ( msg_estado != null )
                                                tvEstadoActual.setText( tvEstadoActual.getText() + msg_estado);
                                            imgView.setImageResource(R.drawable.tacho_rest);
                                            break;
                                        }
                                        case Drive:
                                        {
                                            String msg_estado = null;
                                            try {
                                                msg_estado = " - " + getString(R.string.tacografo_estado_conduciendo);
                                            } catch ( Exception e ){ }
                                            if ( msg_estado != null )
                                                tvEstadoActual.setText( tvEstadoActual.getText() + msg_estado);
                                            imgView.setImageResource(R.drawable.tacho_drive);
                                            break;
                                        }
                                        case Work:
                                        {
                                            String msg_estado = null;
                                            try {
                                                msg_estado = " - " + getString(R.string.tacografo_estado_otros_trabajos);
                                            } catch ( Exception e ){ }
                                            if ( msg_estado != null )
                                                tvEstadoActual.setText( tvEstadoActual.getText() + msg_estado);
                                            imgView.setImageResource(R.drawable.tacho_other);
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }

                                // The remaining values are passed to setText exactly as received,
                                // with no formatting or unit conversion in this class.
                                TextView tvCurrentStateDurationValor = (TextView) getView().findViewById(R.id.tvCurrentStateDurationValor);
                                if (tvCurrentStateDurationValor != null)
                                    tvCurrentStateDurationValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getCurrentStateDuration() );

                                TextView tvConductorValor = (TextView) getView().findViewById(R.id.tvConductorValor);
                                if (tvConductorValor != null)
                                    tvConductorValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getDriverName() );

                                TextView tvMatriculaValor = (TextView) getView().findViewById(R.id.tvMatriculaValor);
                                // Shows the plate this task captured, not one taken from the
                                // response, so it always matches the request whose data is on
                                // screen.
                                if (tvMatriculaValor != null)
                                    tvMatriculaValor.setText( str_matricula_a_consultar );

                                TextView tvDiaValor = (TextView) getView().findViewById(R.id.tvDiaValor);
                                if (tvDiaValor != null)
                                    tvDiaValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getDayDrivingTime() );

                                TextView tvSemanaValor = (TextView) getView().findViewById(R.id.tvSemanaValor);
                                if (tvSemanaValor != null)
                                    tvSemanaValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getWeekDrivingTime() );

                                TextView tvQuincenaValor = (TextView) getView().findViewById(R.id.tvQuincenaValor);
                                if (tvQuincenaValor != null)
                                    tvQuincenaValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getFortnightDrivingTime() );

                                TextView tvDiariosReducidoValor = (TextView) getView().findViewById(R.id.tvDiariosReducidoValor);
                                if (tvDiariosReducidoValor != null)
                                    tvDiariosReducidoValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getReducedDailyRest() );

                                TextView tvSemanalesReducidoValor = (TextView) getView().findViewById(R.id.tvSemanalesReducidoValor);
                                // The boolean pending flag selects between two fixed strings: the
                                // "pending" text when it is true, and the "up to date" text
                                // otherwise.
                                if (tvSemanalesReducidoValor != null && informacion_del_tacografo.getDatos_del_tacografo().isReducedPendingRest() )
                                {
                                    String msg_descanso = getString(R.string.tacografo_descansos_pendiente);
                                    if ( msg_descanso != null )
                                        tvSemanalesReducidoValor.setText( msg_descanso );
                                    else
                                        tvSemanalesReducidoValor.setText( null );
                                }
                                else
                                {
                                    String msg_descanso = getString(R.string.tacografo_descansos_al_dia);
                                    if ( msg_descanso != null )
                                        tvSemanalesReducidoValor.setText( msg_descanso );
                                    else
                                        tvSemanalesReducidoValor.setText( null );
                                }

                                TextView tvHorasReducidoValor = (TextView) getView().findViewById(R.id.tvHorasReducidoValor);
                                if (tvHorasReducidoValor != null)
                                {
                                    // A null or empty hours value is shown as the "up to date"
                                    // text instead of blank; any other value is shown as received.
                                    if ( (informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingHoursRest() == null) || (informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingHoursRest().length() == 0) )
                                    {
                                        try {
                                            String msg_descanso = getString(R.string.tacografo_descansos_al_dia);
                                            tvHorasReducidoValor.setText( msg_descanso );
                                        } catch ( Exception e ) {
                                            tvHorasReducidoValor.setText( null );
                                        }
                                    }
                                    else
                                    {
                                        tvHorasReducidoValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingHoursRest() );
                                    }
                                }

                                TextView tvSemanasReducidoValor = (TextView) getView().findViewById(R.id.tvSemanasReducidoValor);
                                if (tvSemanasReducidoValor != null )
                                {
                                    // A null or empty weeks value is shown as a single "-"
                                    // placeholder.
                                    if ( (informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingWeeksRest() == null) || (informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingWeeksRest().length() == 0) )
                                    {
                                        try {
                                            tvSemanasReducidoValor.setText( "-" );
                                        } catch ( Exception e ) {
                                            tvSemanasReducidoValor.setText( null );
                                        }
                                    }
                                    else
                                    {
                                        tvSemanasReducidoValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getReducedPendingWeeksRest());
                                    }
                                }

                                TextView tvDiariaDispValor = (TextView) getView().findViewById(R.id.tvDiariaDispValor);
                                // The getter names are used as the response class defines them.
                                if (tvDiariaDispValor != null)
                                    tvDiariaDispValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getDaylyAvailability() );

                                TextView tvSemanalDispValor = (TextView) getView().findViewById(R.id.tvSemanalDispValor);
                                if (tvSemanalDispValor != null)
                                    tvSemanalDispValor.setText( informacion_del_tacografo.getDatos_del_tacografo().getWeeklyAvailability() );

                            }
                        }

                    }
                }
                else
                {
                    // LIMPIAR PANTALLA
                    limpia_datos_del_formulario();
                    // getActivity() is used here as the toast context, unlike the fragment's own
                    // methods, which use context_activity.
                    Toast.makeText(getActivity(), "No data", Toast.LENGTH_LONG).show();
                }
            } catch ( Exception e ) {
                // Any exception while filling the views ends here, and the form is reset. This can
                // leave some fields written before the failure blanked again, so a partial update
                // is not left on screen.
                System.out.println ( e.getMessage() );
                limpia_datos_del_formulario();
            }
        }

    }

}
