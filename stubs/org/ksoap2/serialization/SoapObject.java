// Stand-in for the ksoap2 SOAP call/reply object (org.ksoap2.serialization.SoapObject):
// namespace, method (or element) name and named properties in order.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;

public class SoapObject {

	String namespace;
	String name;
	LinkedHashMap<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		// A repeated name overwrites here; ksoap2 appends another property.
		properties.put(name, value);
		return this;
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}
}
