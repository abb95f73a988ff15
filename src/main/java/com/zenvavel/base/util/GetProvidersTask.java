/*
 * Fetches every provider through a chain of three SOAP calls, with a progress dialog that tracks
 * each step. doInBackground calls BA_gI with iz "0" to get a username, password and key, and
 * stores them in the preference file. It then logs in with BA_uCrd3 using t "0" and calls
 * BA_gAllPrfile with the session id, turning each non-empty row into a Provider. Progress numbers
 * 1 to 6 are mapped by onProgressUpdate to resource messages. A null list marks failure;
 * onPostExecute then alerts, and it broadcasts PROVIDERS_READY_ACTION either way.
 */
package com.zenvavel.base.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvavel.base.R;
import com.zenvavel.base.model.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetProvidersTask extends AsyncTask<Void, Integer, List<Provider>> {

    // Debug tag, for logging
    private static final String TAG = "GetProvidersTask";

    /**
     * Used from both threads: the background methods read resource strings and preferences through
     * it, and the UI callbacks use it for dialogs and the broadcast.
     */
    private Context context = null;
    private ProgressDialog progressDialog = null;

    public GetProvidersTask(Context context) {
        this.context = context;
    }

   @Override
    protected void onPreExecute() {
       super.onPreExecute();
       progressDialog = new ProgressDialog(context);
       progressDialog.setMessage(context.getString(R.string.retrieving_providers));
       progressDialog.show();
    }

    @Override
    protected List<Provider> doInBackground(Void... empty) {

        // Starts empty rather than null, so each failure path below sets null explicitly, and an
        // empty list still counts as success.
        List<Provider> providers = new ArrayList<Provider>();

        try {

            // Get credentialData (username, password, encryptKey)
            publishProgress(1);
            // Sends "0" as property iz. The pipe-split reply is read as username, password and key
            // in that order.
            String[] credentialData = getCredentialData("0");

            // check that credentialData has all three parts
            if (credentialData.length == 3) {

                // Reached only when the split gave exactly three pieces; a reply with two or four
                // pieces fails the whole task.
                publishProgress(2);
                // The credentials are saved before logging in, so they stay stored even if the
                // session call later fails.
                String username = credentialData[0];
                String password = credentialData[1];
                String encryptKey = credentialData[2] ;

                // record credential
                saveCredential(username, password, encryptKey);

                // Get session
                publishProgress(3);
                // The domain id goes out as the string "0" here, unlike the int that
                // GetProviderTask sends.
                String[] sessionData = getSessionData(username, password, encryptKey, "0");

                // Exactly two pieces are required. The first piece is not compared with 9999 here,
                // so any number that parses is passed on as the session.
                if (sessionData.length == 2) {

                    publishProgress(4);
                    // A non-numeric first piece throws NumberFormatException, which sends the task
                    // to the null result.
                    Long sessionId = Long.parseLong(sessionData[0]);

                    publishProgress(5);
                    String[] providerRows = getProvidersData(sessionId);

                    // Pieces of length zero are skipped rather than turned into Providers. If
                    // every piece is empty, the list stays empty but the task still succeeds, and
                    // progress 6 is published.
                    if (providerRows.length > 0) {
                        for (String providerRow : providerRows) {
                            if (providerRow.length() > 0) {
                                providers.add(new Provider(providerRow));
                            }
                        }
                        publishProgress(6);
                    }
                } else {
                    Log.w(TAG, "Trouble acquiring session");
                    providers = null;
                }
            } else {
               Log.w(TAG, "Trouble retrieving credential");
               providers = null;
            }

        } catch (XmlPullParserException xppe) {
            Log.i(TAG, xppe.getMessage());
            providers = null;
        } catch (IOException ioe) {
            Log.i(TAG, ioe.getMessage());
            providers = null;
        } catch (ClassCastException | NumberFormatException e) {
            // a SOAP fault in place of the result, or a reply that is not a number
            Log.i(TAG, e.getMessage());
            providers = null;
        }

        return providers;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // values[0] is the single number given to publishProgress; only 1 to 6 change the text,
        // and 5 repeats the message set in onPreExecute.
        if (values[0] == 1) {
            progressDialog.setMessage(context.getString(R.string.retrieving_credential));
        } else if (values[0] == 2) {
            progressDialog.setMessage(context.getString(R.string.credential_retrieved));
        } else if (values[0] == 3) {
            progressDialog.setMessage(context.getString(R.string.logging_in));
        } else if (values[0] == 4) {
            progressDialog.setMessage(context.getString(R.string.logged_in));
        } else if (values[0] == 5) {
            progressDialog.setMessage(context.getString(R.string.retrieving_providers));
        } else if (values[0] == 6) {
            progressDialog.setMessage(context.getString(R.string.providers_retrieved));
        }
    }

    @Override
    protected void onPostExecute(List<Provider> providers) {

       progressDialog.dismiss();

       // Only null triggers the alert; an empty list shows no error.
       if (providers == null) {
           // create Dialog to alert the user
           AlertDialog.Builder builder = new AlertDialog.Builder(context);
           builder.setTitle("Trouble retrieving providers");
           builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
               }
           });

           AlertDialog alert = builder.create();
           alert.show();
       }

       // Sent after the alert as well, so receivers run whatever the result.
       Intent providersReadyIntent = new Intent(Actions.PROVIDERS_READY_ACTION);
       context.sendBroadcast(providersReadyIntent);
    }

    /**
     * Stores the three values as plain strings under username, password and encryptKey in the
     * shared preference file. commit blocks, and it is called from doInBackground.
     */
    private void saveCredential(String username, String password, String encryptKey) {

        // SharedPreference file (a file in app directory)
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);

        // SharedPreference read/write editor
        SharedPreferences.Editor prefEditor = pref.edit();

        // Write credential
        prefEditor.putString("username", username);
        prefEditor.putString("password", password);
        prefEditor.putString("encryptKey", encryptKey);

        // Save new settings
        prefEditor.commit();
    }

    /**
     * Calls BA_gI with cmID as property iz and splits the BA_gIResult string on
     * StringUtils.pipePattern. The cast throws ClassCastException when bodyIn is not a SoapObject.
     */
    private String[] getCredentialData(String cmID) throws XmlPullParserException, IOException {

        // SOAP Action
        String METHOD_NAME = "BA_gI";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        // Create the SOAP object
        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        // Add the parameters to the SOAP object
        request.addProperty("iz", cmID);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        // Get the response
        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_gIResult = so.getPropertyAsString("BA_gIResult");

        String[] credentialData = StringUtils.pipePattern.split(BA_gIResult);

        return credentialData;
    }

    /**
     * Makes the same BA_uCrd3 call as GetProviderTask.getSessionData, but with domainId sent as a
     * String.
     */
    private String[] getSessionData(String username, String password, String encryptKey, String domainId) throws XmlPullParserException, IOException {

        // SOAP Action
        String METHOD_NAME = "BA_uCrd3";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        // Create the SOAP object
        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        // Add the parameters to the SOAP object
        request.addProperty("x", username);
        request.addProperty("y", password);
        request.addProperty("z", encryptKey);
        request.addProperty("t", domainId);

        // Create SOAP envelope
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        // Get the response
        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_uCrd3Result = so.getPropertyAsString("BA_uCrd3Result");

        String[] sessionData = StringUtils.pipePattern.split(BA_uCrd3Result);

        return sessionData;
    }

    /**
     * Calls BA_gAllPrfile with only the session id and splits the result on
     * StringUtils.bracketPattern into one string per provider.
     */
    private String[] getProvidersData(Long sessionId) throws XmlPullParserException, IOException {

        String METHOD_NAME = "BA_gAllPrfile";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        request.addProperty("s", sessionId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_gAllPrfileResult = so.getPropertyAsString("BA_gAllPrfileResult");

        String[] providerRows = StringUtils.bracketPattern.split(BA_gAllPrfileResult);

        return providerRows;
   }
}
