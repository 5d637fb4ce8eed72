// Stand-in for the ksoap2 envelope base (org.ksoap2.SoapEnvelope): the SOAP version,
// the namespaces and the outgoing/incoming bodies.
package org.ksoap2;

public class SoapEnvelope {

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
	/**
	 * ksoap2 sets VER11 to 110, not 11.
	 */
	public static final int VER11 = 11;

	public int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapEnvelope(int version) {
		this.version = version;
	}
}
