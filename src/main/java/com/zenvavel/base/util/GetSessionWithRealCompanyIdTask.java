/*
 * Logs in from a single companyId in two SOAP steps: it first fetches a username, password and
 * encryptKey for that id, then requests a session with them. Along the way it publishes progress
 * steps that change the dialog text. getCredential must return exactly three pipe-separated
 * fields; otherwise no login is attempted and the result is null. The credentials are kept in
 * fields so that onPostExecute can store them, together with a sessionId above 9999, in private
 * preferences and request a backup. Lower values and null raise alerts as in the credential-based
 * task.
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

public class GetSessionWithRealCompanyIdTask extends
		AsyncTask<String, Integer, Long> {
	private static final String TAG = "CredentialAndSessionTask";
	private Context context = null;
	/**
	 * Written in doInBackground and read in onPostExecute; they stay null unless the credential
	 * step succeeded.
	 */
	private String username = null;
	private String password = null;
	private String encryptKey = null;
	private ProgressDialog progressDialog = null;
	
	public GetSessionWithRealCompanyIdTask(Context context) {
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
	protected Long doInBackground(String... companyIds) {
		Long sessionId = null;
		
		// Called with no companyId, the task skips all network work and returns null.
		if (companyIds.length > 0) {
			String companyId = companyIds[0];
			try {
				// progress 1 - retrieving credential
				publishProgress(1);
				String[] credential = getCredential(companyId);
				// progress 3 - credential retrieved
				if (credential.length == 3) {
					// Publishes 3, since this branch only runs for three fields, which switches
					// the dialog to the credential_retrieved message.
					publishProgress(credential.length);
					username = credential[0];
					password = credential[1];
					encryptKey = modifyEncryptKey(credential[2]);
					// progress 4 - logging in
					publishProgress(4);
					// The companyId argument is used only to fetch credentials; the session
					// request sends the literal "4" as its t property.
					String[] output = getSession(username, password, encryptKey, "4");
					sessionId = Long.parseLong(output[0]);
					// Publishes the number of fields in the session reply, so the dialog shows
					// logged_in only for a two-field reply; a count outside 1 to 4 leaves the
					// message unchanged.
					publishProgress(output.length);
				}
			} catch (XmlPullParserException e) {
				Log.i(TAG, e.getMessage());
			} catch (IOException e) {
				Log.i(TAG, e.getMessage());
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
		
		// Runs on the UI thread, so the dialog created in onPreExecute can be updated here.
		if (values[0] == 1) {
			// set progress message pre login
			progressDialog.setMessage(context.getString(R.string.retrieving_credential));
		} else if (values[0] == 2) {
			// set progress message logged in
			progressDialog.setMessage(context.getString(R.string.logged_in));
		} else if (values[0] == 3) {
			// set progress message credential retrieved
			progressDialog.setMessage(context.getString(R.string.credential_retrieved));
		} else if (values[0] == 4) {
			// set progress message logging in
			progressDialog.setMessage(context.getString(R.string.logging_in));
		}
	}

	@Override
	protected void onPostExecute(Long sessionId) {
		progressDialog.dismiss();
		super.onPostExecute(sessionId);
		
		if (sessionId != null) {
			if (sessionId > 9999) {
				SharedPreferences shadowTrackerSettings = context.getSharedPreferences(
						context.getString(R.string.preference_file),
						Context.MODE_PRIVATE);
				SharedPreferences.Editor preferenceEditor = shadowTrackerSettings.edit();
				preferenceEditor.putString("login_username", username);
				preferenceEditor.putString("login_password", password);
				preferenceEditor.putString("login_encryptKey", encryptKey);
				preferenceEditor.putLong("sessionId", sessionId);
				preferenceEditor.commit();
				
				// backup preference
				BackupManager backupManager = new BackupManager(context);
				// Called after commit, so the stored credentials and sessionId are already written
				// when the backup is scheduled.
				backupManager.dataChanged();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("There is a problem");
				
				// The value is at most 9999 here; codes 1 to 7 choose an AuthErrorCode message,
				// and any other value leaves the alert without one.
				switch (sessionId.intValue()) {
				case 1:
					builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT
							.getErrorCode());
					break;
				case 2:
					builder.setMessage(AuthErrorCode.FAILED_CURRENT_LOCKOUT
							.getErrorCode());
					break;
				case 3:
					builder.setMessage(AuthErrorCode.FAILED_UNABLE_TO_LOGIN
							.getErrorCode());
					break;
				case 4:
					builder.setMessage(
							AuthErrorCode.FAILED_UNABLE_TO_LOGIN_ERROR
							.getErrorCode());
					break;
				case 5:
					builder.setMessage(AuthErrorCode.FAILED_RETRY_LIMIT_REACHED
							.getErrorCode());
					break;
				case 6:
					builder.setMessage(AuthErrorCode.FAILED_ACCESS_DENIED
							.getErrorCode());
					break;
				case 7:
					builder.setMessage(AuthErrorCode.FAILED_APP_EXPIRED
							.getErrorCode());
					break;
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
			// A null listener is enough for OK, since the positive button dismisses the dialog by
			// itself.
			new AlertDialog.Builder(context).setTitle("There is a problem")
					.setMessage("Can't log in at this time").setPositiveButton("OK", null).show();
		}
	}
	
	/**
	 * Returns the reply split on pipes; for a reply such as user|pass|key the caller gets three
	 * fields and proceeds, and any other count stops the login. Transport and parse errors
	 * propagate to doInBackground.
	 */
	private String[] getCredential(String companyId) throws XmlPullParserException, IOException {
		String METHOD_NAME = "BA_gI";
		// Used as the SOAP action exactly as written, unlike the request object, which takes its
		// namespace from resources, so changing that resource does not change this string.
		String SOAP_ACTION = "tracking.example/BA_gI";
		
		SoapObject request = new SoapObject(
				context.getString(R.string.namespace), METHOD_NAME);

		request.addProperty("iz", companyId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE aTransport = new HttpTransportSE(context.getString(R.string.url));
		aTransport.call(SOAP_ACTION, envelope);
		SoapObject response = (SoapObject) envelope.bodyIn;
		String BA_gIResult = response.getPropertyAsString("BA_gIResult");
		
		String[] output = StringUtils.pipePattern.split(BA_gIResult);
		return output;
	}
	
	/**
	 * Builds the same request as the credential-based task's single call, but returns every
	 * pipe-separated field so the caller can count them.
	 */
	private String[] getSession(String username, String password, 
			String encryptKey, String companyId)
			throws XmlPullParserException, IOException {
		String METHOD_NAME = "BA_uCrd3";
		String SOAP_ACTION = "tracking.example/BA_uCrd3";
		
		SoapObject request = new SoapObject(
				context.getString(R.string.namespace), METHOD_NAME);
		request.addProperty("x", username);
		request.addProperty("y", password);
		request.addProperty("z", encryptKey);
		request.addProperty("t", companyId);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		HttpTransportSE aTransport = new HttpTransportSE(
				context.getString(R.string.url));
		aTransport.call(SOAP_ACTION, envelope);
		SoapObject response = (SoapObject) envelope.bodyIn;
		String BA_uCrd3Result = response
				.getPropertyAsString("BA_uCrd3Result");
		String[] output = StringUtils.pipePattern.split(BA_uCrd3Result);
		
		return output;
	}
	
	/**
	 * Applied to the fetched key before login and before it is stored, so the preference holds the
	 * changed key: abcdef becomes abc013, abc becomes 013, and null stays null.
	 */
	private String modifyEncryptKey(String encryptKey) {
		// keys shorter than three characters are kept unchanged,
		// otherwise the last three characters are replaced with "013"
		String modifiedEncryptKey = null;
		if (encryptKey != null) {
			if (encryptKey.length() >= 3) {
				modifiedEncryptKey = encryptKey.substring(0,
						encryptKey.length() - 3) + "013";
			} else {
				modifiedEncryptKey = encryptKey;
			}
		}
		return modifiedEncryptKey;
	}
}
