/*
 * Logs in with a SessionParam by calling the BA_uCrd3 SOAP method inside doInBackground, and
 * returns the first piece of the pipe-split reply as a Long. That value decides the UI in
 * onPostExecute. Above 9999 it broadcasts SESSION_READY_ACTION; from 1 to 7 it shows the matching
 * AuthenticationCode description. Null comes from no param, a caught exception or a reply not in
 * two pieces, and shows a generic alert. This class stores nothing in preferences, and the intent
 * carries no extras, so receivers get no session id from it.
 */
package com.zenvavel.base.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvavel.base.R;
import com.zenvavel.base.model.SessionParam;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetSessionTask extends AsyncTask<SessionParam, String, Long> {

    // Debug tag, for logging
    private static final String TAG = "GetSessionTask";

    /**
     * Used for resource strings in doInBackground and for the dialogs and broadcast on the UI
     * thread.
     */
    private Context context = null;
    private ProgressDialog progressDialog = null;


    public GetSessionTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.logging_in));
        progressDialog.show();
    }

    @Override
    protected Long doInBackground(SessionParam... params) {

        // Stays null unless the reply splits into exactly two pieces and the first one parses as a
        // long.
        Long sessionId = null;

        // SOAP Action
        String method_name = "BA_uCrd3";
        // The action is built from the namespace resource plus "/" and the method name, whereas
        // the other tasks use a fixed prefix.
        String soap_action = context.getString(R.string.namespace) + "/" + method_name;

        // Only the first SessionParam is used; extra arguments are ignored.
        if (params != null && params.length != 0) {

            SessionParam sessionParam = params[0];

            try {
                // create the SOAP object
                SoapObject request = new SoapObject(context.getString(R.string.namespace), method_name);
                // add parameters to the SOAP object
                request.addProperty("x", sessionParam.getUsername());
                request.addProperty("y", sessionParam.getPassword());
                request.addProperty("z", sessionParam.getEncryptKey());
                request.addProperty("t", sessionParam.getCompanyId());  // passed as an Integer object

                // create SOAP envelope
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);
                // make the call
                HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

                aTransport.call(soap_action, envelope);

                // get the response
                SoapObject so = (SoapObject) envelope.bodyIn;

                String BA_uCrd3Result = so.getPropertyAsString("BA_uCrd3Result");

                // The reply is split on StringUtils.pipePattern; the cast above throws
                // ClassCastException if bodyIn is not a SoapObject.
                String[] sessionData = StringUtils.pipePattern.split(BA_uCrd3Result);

                // Any other piece count leaves sessionId null, so the user sees the generic alert
                // rather than a coded one.
                if (sessionData.length == 2) {
                    // This class does not override onProgressUpdate, so AsyncTask's empty default
                    // receives this string and the dialog text does not change.
                    publishProgress(context.getString(R.string.logged_in));
                    sessionId = Long.parseLong(sessionData[0]);
                }

            } catch (XmlPullParserException xppe) {
                Log.i(TAG, xppe.getMessage());
            } catch (IOException ioe) {
                Log.i(TAG, ioe.getMessage());
            } catch (ClassCastException | NumberFormatException e) {
                // a SOAP fault in place of the result, or a reply that is not a number
                Log.i(TAG, e.getMessage());
            }
        }

        return sessionId;
    }

    @Override
    protected void onPostExecute(Long result) {
       progressDialog.dismiss();
       if (result != null) {
           // Only values above 9999 count as a session. For example, 12345 broadcasts, while 3
           // shows the FAILED_UNABLE_TO_LOGIN text.
           if (result > 9999) {
               Intent sessionReadyIntent = new Intent(Actions.SESSION_READY_ACTION);
               context.sendBroadcast(sessionReadyIntent);
           } else {
               // create Dialog to alert the user
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle("There is a problem");
               // The value is at most 9999 here, so intValue loses nothing. 0 and 8 to 9999 match
               // no case, leaving the dialog with only its title.
               switch (result.intValue()) {
                   // Codes 1 and 2 map to the same lockout text.
                   case 1 :
                       builder.setMessage(AuthenticationCode.FAILED_CURRENT_LOCKOUT.getDescription());
                       break;
                   case 2 :
                       builder.setMessage(AuthenticationCode.FAILED_CURRENT_LOCKOUT.getDescription());
                       break;
                   case 3 :
                       builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN.getDescription());
                       break;
                   case 4 :
                       builder.setMessage(AuthenticationCode.FAILED_UNABLE_TO_LOGIN_ERROR.getDescription());
                       break;
                   case 5 :
                       builder.setMessage(AuthenticationCode.FAILED_RETRY_LIMIT_REACHED.getDescription());
                       break;
                   case 6 :
                       builder.setMessage(AuthenticationCode.FAILED_ACCESS_DENIED.getDescription());
                       break;
                   case 7 :
                       builder.setMessage(AuthenticationCode.FAILED_APP_EXPIRED.getDescription());
                       break;
               }
               builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               });

               AlertDialog alert = builder.create();
               alert.show();
           }
       } else {
           // create Dialog to alert the user
           AlertDialog.Builder builder = new AlertDialog.Builder(context);
           builder.setTitle("There is a problem");
           builder.setMessage("Can't log in at this time");
           builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
           });

           AlertDialog alert = builder.create();
           alert.show();
       }
    }
}
