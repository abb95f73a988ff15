/*
 * Renews the server session in the background using the stored login. onPreExecute reads the
 * username, password and key from the application's settings. doInBackground sends them in a SOAP
 * call and parses the new session id. onPostExecute stores that id in the application. AsyncTask
 * runs these steps in that order, so the fields are filled before the background step reads them.
 * The background result is -1 when any stored value is empty, 0 when the call or parsing fails,
 * and otherwise the parsed id.
 */
package com.zenvavel.busRiderML.v2.util;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.zenvavel.busRiderML.v2.MountainLineApplication;
import com.zenvavel.busRiderML.v2.ZENVAVELEncrypt;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class UpdateSessionTask extends AsyncTask<Void, Void, Long> {

    private static final String NAMESPACE = "soap.example";
    private static final String URL = "https://m2.tracker.example/mobileService1.asmx";

    private String username = null;
    private String password = null;
    private String encryptKey = null;

    @Override
    protected void onPreExecute() {
        // Missing settings default to "", which sends doInBackground down the -1 branch.
        username = MountainLineApplication.shadowTrackerSettings.getString("login_username", "");
        password = MountainLineApplication.shadowTrackerSettings.getString("login_password", "");
        encryptKey = MountainLineApplication.shadowTrackerSettings.getString("login_encryptKey", "");
    }

    @Override
    protected Long doInBackground(Void... arg0) {

        String METHOD_NAME = "BA_uCrd2";
        String SOAP_ACTION = NAMESPACE + '/' + METHOD_NAME;

        long newSessionId = 0;

        if (!username.equals("") && !password.equals("") && !encryptKey.equals("")) {

            // Only the username is encoded with the key; the password and key are sent as stored.
            String encryptedUsername = ZENVAVELEncrypt.encodeString(username, encryptKey);

            try {
                SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
                request.addProperty("x", encryptedUsername);
                request.addProperty("y", password);
                request.addProperty("z", encryptKey);
                request.addProperty("t", "2");

                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                // Makes ksoap2 format the request the way .NET web services expect.
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request);

                HttpTransportSE aTransport = new HttpTransportSE(URL);

                aTransport.call(SOAP_ACTION, envelope);

                SoapObject ra = (SoapObject) envelope.bodyIn;

                // the session id is the first pipe-separated field of the result
                String rtn = ra.getPropertyAsString("BA_uCrd2Result");
                // A non-numeric first field throws here and lands in the last catch, leaving 0.
                // lastCallMadeAt is only updated after a successful parse.
                newSessionId = Long.parseLong(StringUtils.pipePattern.split(rtn)[0]);

                MountainLineApplication.lastCallMadeAt = System.currentTimeMillis();

            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            newSessionId = -1;
        }

        return newSessionId;
    }

    @Override
    protected void onPostExecute(Long result) {
        // A failed call returns 0, which keeps the session already held.
        if (result != 0) {
            MountainLineApplication.sessionId = result;
        }

        // Only ids above 9999 are persisted. For example, 12345 is saved, while -1 from the
        // empty-credentials case replaces the in-memory id but is not written.
        if (result > 9999) {
            SharedPreferences.Editor preferenceEditor = MountainLineApplication.shadowTrackerSettings.edit();
            preferenceEditor.putLong("sessionId", MountainLineApplication.sessionId).commit();
        }
    }

}
