/*
 * Runs a SOAP 1.1 call on a background thread that sends the application's session id to a web
 * service and returns the service's string reply, which onPostExecute then checks against "failed"
 * and "error" on the UI thread.
 */
package com.zenvavel.busRiderML.v2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class ZENVAVELSession {
	private static final String NAMESPACE = "atti.cc";
    private static final String URL = "http://m2.transit.example/mobileService1.asmx";
	
	public void performLogout() {
	}
	
	private class UpdateSession extends AsyncTask<Integer, Void, String> {

		@Override
		protected String doInBackground(Integer... params) {
			final String METHOD_NAME = "uC";
			final String SOAP_ACTION = "atti.cc/uC";
			// Returned unchanged when any exception is thrown before the reply is read, since
			// every exception is caught and only printed.
			String rtn = "0:no location";
			
			try {
				// Create request
				SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
				request.addProperty("s", MountainLineApplication.sessionId);

				// Create envelope
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
				// Makes ksoap2 encode the request in the form that .NET ASMX services expect.
				envelope.dotNet = true;
				envelope.setOutputSoapObject(request);

				// Create HTTP call object
				HttpTransportSE aTransport = new HttpTransportSE(URL);
				aTransport.call(SOAP_ACTION, envelope);

				// Get the response
				SoapObject result = (SoapObject) envelope.bodyIn;
				// ASMX replies name the result property after the method plus "Result", so this
				// reads "uCResult".
				rtn = result.getPropertyAsString(METHOD_NAME + "Result");
				
				Log.d("response", rtn);
				
	        } catch (IOException e) {
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return rtn;
		}

		@Override
		protected void onPostExecute(String response) {
			// parse the result
			if (response.compareTo("failed") != 0) {
				if (response.compareTo("error") == 0) {
					// ZENVAVEL invalid session
				}
			}
		}
	}
	
}
