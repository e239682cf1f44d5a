// A small replacement for the ksoap2 SOAP client (org.ksoap2), written from what the app calls:
// the SOAP version constant and the request and reply bodies an envelope carries.
package org.ksoap2;

public class SoapEnvelope {

	/** SOAP 1.1, the only version the app uses. */
	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";

	public int version;
	/** The body's first element of the reply, set by the transport. */
	public Object bodyIn;
	/** The object sent as the request body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
