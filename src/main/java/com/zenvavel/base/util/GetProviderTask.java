/*
 * Logs in with the credentials in a ProviderParam and fetches one provider record as an AsyncTask,
 * showing a progress dialog while it runs. doInBackground first calls the BA_uCrd3 SOAP method
 * through getSessionData. It saves the returned session id in the shared preference file, then
 * calls BA_gPrfile through getProviderData with that id and builds a Provider from the first row.
 * Any XML, I/O, cast or number failure is logged and leaves the result null. onPostExecute closes
 * the dialog, alerts the user on null, and then sends PROVIDER_READY_ACTION in every case.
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
import com.zenvavel.base.model.ProviderParam;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class GetProviderTask extends AsyncTask<ProviderParam, Void, Provider> {

    // Debug tag, for logging
    private static final String TAG = "GetProviderTask";

    /**
     * Read on both threads: onPreExecute and onPostExecute use it for dialogs and the broadcast,
     * and doInBackground uses it for resource strings and preferences.
     */
    private Context context = null;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so it exists only while the task
     * runs.
     */
    private ProgressDialog progressDialog = null;

    public GetProviderTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.retrieving_provider));
        progressDialog.show();
    }

    @Override
    protected Provider doInBackground(ProviderParam... params) {

        Provider provider = null;

        // With no argument nothing is fetched, and the null result leads to the alert in
        // onPostExecute.
        if (params != null && params.length > 0) {

            ProviderParam pp = params[0];

            try {

                // Get session

                String[] sessionData = getSessionData(pp.getUsername(), pp.getPassword(), pp.getEncryptKey(), pp.getCompanyId());

                // The reply is split on StringUtils.pipePattern, and only the first piece is used
                // here.
                if (sessionData.length > 0) {

                    // A non-numeric first piece throws NumberFormatException, which is caught
                    // below. A number of 9999 or less is neither stored nor used, so a reply of 3
                    // ends with a null provider.
                    Long sessionId = Long.parseLong(sessionData[0]);

                    // if sessionData is a valid session then continue
                    if (sessionId > 9999) {

                        // record session
                        saveSession(sessionId);

                        // The id is saved before this call, so it stays stored even if fetching
                        // the provider then fails.
                        String[] providerRows = getProviderData(sessionId, pp.getProviderId());

                        // Only the first row from the bracket split becomes the Provider; any
                        // further rows are ignored.
                        provider = new Provider(providerRows[0]);
                    }
                }

            } catch (XmlPullParserException xppe) {
                Log.e(TAG, xppe.getMessage());
            } catch (IOException ioe) {
                Log.e(TAG, ioe.getMessage());
            } catch (ClassCastException | NumberFormatException e) {
                // a SOAP fault in place of the result, or a reply that is not a number
                Log.e(TAG, e.getMessage());
            }
        }


        return provider;
    }


    /**
     * Writes the id under the key sessionId in the file named by R.string.preference_file. commit
     * blocks until the write finishes, and here it runs on the worker thread.
     */
    private void saveSession(long sessionId) {

        // SharedPreference file (a file in app directory)
        SharedPreferences pref = context.getSharedPreferences(context.getString(R.string.preference_file), Context.MODE_PRIVATE);

        // SharedPreference read/write editor
        SharedPreferences.Editor prefEditor = pref.edit();

        // Write session id
        prefEditor.putLong("sessionId", sessionId);

        // Save new settings
        prefEditor.commit();
    }


    /**
     * Calls BA_gPrfile with session s and provider prID, then splits the BA_gPrfileResult string
     * on StringUtils.bracketPattern into rows. The cast below throws ClassCastException if bodyIn
     * holds anything other than a SoapObject.
     */
    private String[] getProviderData(Long sessionId, int prId) throws XmlPullParserException, IOException {

        String METHOD_NAME = "BA_gPrfile";
        String SOAP_ACTION = "atti.cc/" + METHOD_NAME;

        SoapObject request = new SoapObject(context.getString(R.string.namespace), METHOD_NAME);

        request.addProperty("s", sessionId);
        request.addProperty("prID", prId);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));

        aTransport.call(SOAP_ACTION, envelope);

        SoapObject so = (SoapObject) envelope.bodyIn;

        String BA_gPrfileResult = so.getPropertyAsString("BA_gPrfileResult");

        String[] providerRows = StringUtils.bracketPattern.split(BA_gPrfileResult);

        return providerRows;
    }


    /**
     * Makes the same BA_uCrd3 call as the session methods in the other tasks, but sends the
     * company id as an int property t.
     */
    private String[] getSessionData(String username, String password, String encryptKey, int domainId) throws XmlPullParserException, IOException {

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

    @Override
    protected void onPostExecute(Provider provider) {

        // Dismissed on every outcome, before any alert is built.
        progressDialog.dismiss();

        if (provider == null) {
            // create Dialog to alert the user
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Trouble retrieving provider");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        // Sent on success and failure alike with no extras, so receivers learn the outcome only
        // from stored state.
        Intent providerReadyIntent = new Intent(Actions.PROVIDER_READY_ACTION);
        context.sendBroadcast(providerReadyIntent);
    }
}
