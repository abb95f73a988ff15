/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: only the members
 * that the app calls.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** Writes the request's properties in the method's own namespace, as a .NET service reads them. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
