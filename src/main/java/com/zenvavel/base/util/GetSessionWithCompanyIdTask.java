/*
 * Logs in from a company id string. doInBackground calls BA_gI with it to get a username, password
 * and key, and rewrites the key with modifyEncryptKey. It then calls BA_uCrd3 with those values
 * and the same id and parses the reply's first piece as the session id. The three credentials are
 * held in fields until onPostExecute, which runs after doInBackground returns. Above 9999,
 * onPostExecute saves them with the session id and requests a backup. Codes 1 to 7 show an
 * AuthErrorCode text, null shows a generic alert, and no broadcast is sent.
 */
package com.zenvavel.base.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvavel.base.R;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetSessionWithCompanyIdTask extends AsyncTask<String, Integer, Long> {


    // Debug tag, for logging
    private static final String TAG = "CredentialAndSessionTask";

    private Context context = null;
    /**
     * username, password and encryptKey are set in doInBackground and read in onPostExecute. They
     * stay null only when the session id is also null, so null values are never saved.
     */
    private String username = null;
    private String password = null;
    private String encryptKey = null;

    private ProgressDialog progressDialog = null;

    public GetSessionWithCompanyIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
       super.onPreExecute();
       progressDialog = new ProgressDialog(context);
       progressDialog.setMessage(context.getString(R.string.retrieving_credential));
       progressDialog.show();
    }

    @Override
    protected Long doInBackground(String... param) {
        Long sessionId = null;

        // Only param[0] is used as the company id; with no argument the task returns null.
        if (param.length > 0) {
            String cmId = param[0];
            try {
               publishProgress(1);

               // get credentialData (username, password, encryptKey)
               String[] credential = getCredential(cmId);

               // check that credentialData has all three parts
               if (credential.length == 3) {
                   // Publishes 3, which onProgressUpdate shows as the credential_retrieved
                   // message.
                   publishProgress(credential.length);
                   username = credential[0];
                   password = credential[1];
                   // The key that is sent and later stored is the rewritten one, not the key from
                   // the reply.
                   encryptKey = modifyEncryptKey(credential[2]) ;

                   // Get session
                   publishProgress(4);
                   // cmId goes to BA_gI and, as the string property t, to BA_uCrd3.
                   String[] output = getSession(username, password, encryptKey, cmId);
                   // The piece count of this reply is not checked before parsing; a first piece
                   // that is not a number throws NumberFormatException, which is caught below.
                   sessionId = Long.parseLong(output[0]);

                   // Passes the piece count as the progress value, so a two-piece reply shows
                   // logged_in. Counts 1, 3 and 4 reuse the other messages, and any other count
                   // leaves the text unchanged.
                   publishProgress(output.length);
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
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // The numbers are not in step order: 2 is logged_in and 3 is credential_retrieved. This
        // matches doInBackground, which sends the credential piece count 3 and the session piece
        // count 2.
        if (values[0] == 1) {
            progressDialog.setMessage(context.getString(R.string.retrieving_credential));
        } else if (values[0] == 2) {
            progressDialog.setMessage(context.getString(R.string.logged_in));
        } else if (values[0] == 3) {
            progressDialog.setMessage(context.getString(R.string.credential_retrieved));
        } else if (values[0] == 4) {
            progressDialog.setMessage(context.getString(R.string.logging_in));
        }
    }

    @Override
    protected void onPostExecute(Long sessionId) {
       progressDialog.dismiss();
       super.onPostExecute(sessionId);
       if (sessionId != null) {
           // For example, 12345 is saved, while 4 shows the FAILED_UNABLE_TO_LOGIN_ERROR text and
           // nothing is stored.
           if (sessionId > 9999) {
               // SharedPreference file (a file in app directory)
               SharedPreferences shadowTrackerSettings = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);

               // SharedPreference read/write editor
               SharedPreferences.Editor preferenceEditor = shadowTrackerSettings.edit();

               // Write credential and session
               preferenceEditor.putString("login_username", username);
               // These keys carry a login_ prefix, unlike the username, password and encryptKey
               // keys that GetProvidersTask writes, so both sets can sit in the same file.
               preferenceEditor.putString("login_password", password);
               preferenceEditor.putString("login_encryptKey", encryptKey);
               preferenceEditor.putLong("sessionId", sessionId);

               // Save new settings
               preferenceEditor.commit();

               // Request backup
               BackupManager backupManager = new BackupManager(context);
               // dataChanged only asks for a backup; the system decides when it runs.
               backupManager.dataChanged();

           } else {
               // create Dialog to alert the user
               AlertDialog.Builder builder = new AlertDialog.Builder(context);
               builder.setTitle("There is a problem");
               // 0 and 8 to 9999 match no case and leave the dialog with only a title; 1 and 2
               // both give the lockout text.
               switch (sessionId.intValue()) {
               case 1 : builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT.getErrorCode());
                          break;
               case 2 : builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT.getErrorCode());
                          break;
               case 3 : builder.setMessage(AuthErrorCode.FAILED_UNABLE_TO_LOGIN.getErrorCode());
                          break;
               case 4 : builder.setMessage(AuthErrorCode.FAILED_UNABLE_TO_LOGIN_ERROR.getErrorCode());
                          break;
               case 5 : builder.setMessage(AuthErrorCode.FAILED_RETRY_LIMIT_REACHED.getErrorCode());
                          break;
               case 6 : builder.setMessage(AuthErrorCode.FAILED_ACCESS_DENIED.getErrorCode());
                          break;
               case 7 : builder.setMessage(AuthErrorCode.FAILED_APP_EXPIRED.getErrorCode());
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
           // A null listener still closes the dialog when OK is tapped, as with any AlertDialog
           // button.
           new AlertDialog.Builder(context).setTitle("There is a problem")
                   .setMessage("Can't log in at this time").setPositiveButton("OK", null).show();
       }
    }

    /**
     * Makes the same BA_gI call as GetProvidersTask.getCredentialData, with the company id as iz.
     */
    private String[] getCredential(String cmId) throws XmlPullParserException, IOException {

        // SOAP Action
        String METHOD_NAME = "BA_gI";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        // Create the SOAP object
        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        // Add the parameters to the SOAP object
        request.addProperty("iz", cmId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        // Get the response
        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_gIResult = so.getPropertyAsString("BA_gIResult");

        String[] output = StringUtils.pipePattern.split(BA_gIResult);

        return output;
    }

    /**
     * Makes the same BA_uCrd3 call as GetProvidersTask.getSessionData, sending cmId as property t.
     */
    private String[] getSession(String username, String password, String encryptKey, String cmId) throws XmlPullParserException, IOException {

        // SOAP Action
        String METHOD_NAME = "BA_uCrd3";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        // create the SOAP object
        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        // Add parameters to the SOAP object
        request.addProperty("x", username);
        request.addProperty("y", password);
        request.addProperty("z", encryptKey);
        request.addProperty("t", cmId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        // get the response
        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_uCrd3Result = so.getPropertyAsString("BA_uCrd3Result");

        String[] output = StringUtils.pipePattern.split(BA_uCrd3Result);

        return output;
    }

    // Replaces the last three characters of the key with "013"
    private String modifyEncryptKey(String encryptKey) {
        // For example, "abcdef" becomes "abc013", "abc" becomes "013", "ab" is returned unchanged
        // and null stays null.
        String modifiedEncryptKey = null;
        if (encryptKey != null) {
            if (encryptKey.length() >= 3) {
                modifiedEncryptKey = encryptKey.substring(0, encryptKey.length() - 3) + "013";
            } else {
                modifiedEncryptKey = encryptKey;
            }
        }
        return modifiedEncryptKey;
    }
}
