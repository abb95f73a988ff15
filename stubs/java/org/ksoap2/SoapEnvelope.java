/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: only the members
 * that the app calls. The envelope of a SOAP 1.1 call: bodyOut is what is sent, bodyIn what came
 * back.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
