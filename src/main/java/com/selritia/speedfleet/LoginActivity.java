/*
 * Implements the login screen: the button checks that both fields are non-blank, then a background
 * task calls the credentials service. On Success the user name and returned app key are saved
 * through SessionManager, MainActivity is opened and this activity finishes. Otherwise a warning
 * dialog explains the failure. onResume and onPause report to the session whether this screen is
 * in front, and Back ends the whole app.
 */
package com.selritia.speedfleet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.selritia.fleetservices.Call;
import com.selritia.fleetservices.GetCredentialsResponse;
import com.selritia.fleetservices.ResponseStatusCode;
import com.selritia.fleetservices.ResponseSummary;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class LoginActivity extends Activity
{
	/**
	 * Set when the activity object is constructed; the task uses it for strings and dialogs off
	 * the activity's own methods.
	 */
	public Context cx = this;
	public String TAG = "LoginActivity";
	
    /**
     * Written by the click handler on the UI thread before the task starts, then read in
     * doInBackground and again when the session is created.
     */
    String userName;
    String password;
    /**
     * Written in the background thread only on Success and read in onPostExecute; on failure it
     * keeps whatever value it had.
     */
    String key;
     
    SessionManager session;
    Button btnLogin;
    EditText txtUsername,txtPassword;
    
    @Override
    protected void onPause() {
        super.onPause();
        if(session!=null) {
        	session.setActividadActualAbierta(SessionManager.ActividadesApps.NONE_ACTIVITY);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(session!=null) {
        	session.setActividadActualAbierta(SessionManager.ActividadesApps.LOGIN_ACTIVITY);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
        // Must be requested before setContentView; it is what makes
        // setProgressBarIndeterminateVisibility in the task show a spinner.
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_login);
        getActionBar().hide();
        session = new SessionManager(getApplicationContext());
 
        txtUsername = (EditText) findViewById(R.id.txtUsername);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
 
        btnLogin.setOnClickListener(new View.OnClickListener() {
 
            @Override
            public void onClick(View view) {
   
                userName = txtUsername.getText().toString();
                password = txtPassword.getText().toString();
                
                // Blank or whitespace-only input is rejected, but the untrimmed text is sent, so "
                // ana " reaches the service with its spaces.
                if(userName.trim().length() > 0 && password.trim().length() > 0) 
                {
                	// Each valid press starts a new task, so repeated presses can run several
                	// logins at once.
                	new Login().execute();
                } 
                else 
                {
                	//Se muestra el error correspondiente.
                	CreateDialog(cx,getString(R.string.MsgErr_Title), getString(R.string.MsgErr_NoLogin)).show();
                }
            }
        });
    }
    
    @Override
    public void onBackPressed() {
    	// finishAffinity closes this task's activities and System.exit then ends the process.
    	finishAffinity();
    	System.exit(0);
    }
    
    //Muestra una ventana de dialogo indicando el título y mensaje correspondiente.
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
    
    //Se extiende la clase AsycnTask la cual se usará para realizar tareas en segundo plano.
    private class Login extends AsyncTask<Void, String, ResponseSummary>{
        
                 @Override
                 protected ResponseSummary doInBackground(Void... arg0) {               
                              try
                              {
                            	        //Se llama al servicio y esperamos a recibir la respuesta
                            	        GetCredentialsResponse res = Call.getCredentials(userName,password);
                            	        //Se obtiene la información de  la respuesta
                                        ResponseSummary rs = res.getResponseSummary();
                                        //Se comprueba que la petición ha sido satisfactoria y se guarda la clave obtenida
                                        if(rs.getStatusCode().getValue().equals("Success")==true) {
                                        	// Only a Success reply stores a key; the summary is
                                        	// returned in every case so onPostExecute decides what
                                        	// to show.
                                        	key = res.getAppKey();
                                        }
                                        
                                        return rs;
                              }
                              catch (IOException e)
                              {                     
                                       e.printStackTrace();                   
                                       // The fault reason given here is the text that
                                       // onPostExecute shows in the dialog.
                                       return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_IOExcepcion));                    
                              } catch (XmlPullParserException e)
                              {                     
                                       e.printStackTrace();
                                       return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Parser));  
                              } catch (Exception e) 
                              {
                            	  e.printStackTrace();
                            	  return new ResponseSummary(ResponseStatusCode.ServerError, cx.getString(R.string.MsgErr_Excepcion));  
                              }
                 }
                 
                 @Override
                 protected void onPreExecute() {
                              super.onPreExecute();
                              setProgressBarIndeterminateVisibility(true);
                 }

                 @Override
                 protected void onCancelled() {
                              super.onCancelled();
                 }
        
                 @Override
                 protected void onProgressUpdate(String... progress) {
                              super.onProgressUpdate(progress);
                 }
                  
                 @Override
                 protected void onPostExecute(ResponseSummary result) {
                              setProgressBarIndeterminateVisibility(false);
                              //Si el código de error recibido no es 'Success' se muestra un mensaje indicando el error ocurrido.
                              //Si todo ha ido correctamente se guarda la información en el lado 'cliente' y se accede a la actividad principal.
                              if(result.getStatusCode().getValue().equals("Success")==false) {
                            	  if(result.getStatusCode().getValue().equals("AuthenticationError")==true) {
                            	      CreateDialog(cx,getString(R.string.MsgErr_Title), getString(R.string.MsgErr_WrongLogin)).show();
                            	  } else if(!isFinishing()) {
                            		  CreateDialog(cx,getString(R.string.MsgErr_Title), result.getFaultReason()).show();
                            	  }
                              } else {
                            	   // The session is saved before MainActivity starts, and finish()
                            	   // removes the login screen so Back does not return to it.
                            	   session.createLoginSession(userName, key);
                        		   
                            	   Intent i = new Intent(getApplicationContext(), MainActivity.class);
                                   startActivity(i);
                                   finish(); 
                              }
                 }
    }
}
