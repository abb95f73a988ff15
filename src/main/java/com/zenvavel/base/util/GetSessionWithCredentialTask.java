/*
 * Logs in with a username, password, encryptKey and companyId passed to execute, and shows a
 * progress dialog during the call. doInBackground sends them in one SOAP request and parses the
 * first pipe-separated field of the reply as a long. It returns null on any caught failure.
 * onPostExecute stores a value above 9999 as sessionId in the app's private preferences; otherwise
 * it shows an alert chosen from the value.
 */
package com.zenvavel.base.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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

public class GetSessionWithCredentialTask extends AsyncTask<String, Void, Long>{
	private static final String TAG = "SessionTask";
	private ProgressDialog progressDialog = null;
	/**
	 * Read on both the UI and background threads; it must be able to host dialogs, such as an
	 * Activity, because it backs the progress and alert dialogs.
	 */
	private Context context = null;
	
	public GetSessionWithCredentialTask(Context context) {
		this.context = context;
	}
	
	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.retrieving_session));
		progressDialog.show();
	}
	
	@Override
	protected Long doInBackground(String... params) {
		Long sessionId = null;
		String method_name = "BA_uCrd3";
		
		// execute must be given at least four strings in this order; with fewer, this indexing
		// throws an exception that none of the catches below handle.
		String username = params[0];
		String password = params[1];
		String encryptKey = params[2];
		String companyId = params[3];
		
		try {
			SoapObject request = new SoapObject(
					context.getString(R.string.namespace),
					method_name);
			request.addProperty("x", username);
			request.addProperty("y", password);
			request.addProperty("z", encryptKey);
			request.addProperty("t", companyId);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));
			aTransport.call(context.getString(R.string.namespace) + "/"
					+ method_name, envelope);

			SoapObject response = (SoapObject) envelope.bodyIn;
			String BA_uCrd3Result = response
					.getPropertyAsString("BA_uCrd3Result");
			// Only the first field is used: a reply of 12345|ok splits into 12345 and ok and
			// yields 12345, while a reply of 3|ok yields 3, which onPostExecute treats as an error
			// code.
			sessionId = Long.parseLong(StringUtils.pipePattern.split(
					BA_uCrd3Result)[0]);
		} catch (XmlPullParserException e) {
			Log.i(TAG, e.getMessage());
		} catch (IOException e) {
			Log.i(TAG, e.getMessage());
		} catch (ClassCastException | NumberFormatException e) {
			// a SOAP fault in place of the result, or a reply that is not a number
			Log.i(TAG, e.getMessage());
		}
		
		// Stays null if any caught exception occurred, and onPostExecute reports null as a generic
		// login failure.
		return sessionId;
	}
	
	@Override
	protected void onPostExecute(Long sessionId) {
		// Dismissed first so it never stays on screen behind the alert or after a successful
		// login.
		progressDialog.dismiss();
		if (sessionId != null) {
			if (sessionId > 9999) {
				SharedPreferences shadowTrackerSettings = context
						.getSharedPreferences(context.getString(R.string.preference_file),
								Context.MODE_PRIVATE);
				SharedPreferences.Editor preferenceEditor = 
						shadowTrackerSettings.edit();
				preferenceEditor.putLong("sessionId", sessionId);
				// commit writes before returning, so the new sessionId is on disk by the time this
				// method ends.
				preferenceEditor.commit();
			} else {
				// if sessionId is less than or equal to 9999
				// it indicates an authentication error
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("There is a problem");
				
				// Codes 1 to 7 each pick an AuthErrorCode message, with 1 and 2 giving the same
				// one; any other value up to 9999, such as 0 or 8, leaves the alert with only its
				// title.
				if (sessionId == 1) {
					builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT
							.getErrorCode());
				} else if (sessionId == 2) {
					builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT
							.getErrorCode());
				} else if (sessionId == 3) {
					builder.setMessage(AuthErrorCode.FAILED_UNABLE_TO_LOGIN
							.getErrorCode());
				} else if (sessionId == 4) {
					builder.setMessage(
							AuthErrorCode.FAILED_UNABLE_TO_LOGIN_ERROR
							.getErrorCode());
				} else if (sessionId == 5) {
					builder.setMessage(AuthErrorCode.FAILED_RETRY_LIMIT_REACHED
							.getErrorCode());
				} else if (sessionId == 6) {
					builder.setMessage(AuthErrorCode.FAILED_ACCESS_DENIED
							.getErrorCode());
				} else if (sessionId == 7) {
					builder.setMessage(AuthErrorCode.FAILED_APP_EXPIRED
							.getErrorCode());
				}
				
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
		} else {
			// notify if session id is null
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("There is a problem");
			builder.setMessage("Can't log in at this time");
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}
	}
}
