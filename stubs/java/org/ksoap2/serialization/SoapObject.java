/*
 * Stand-in for the ksoap2 library (org.ksoap2), which no registry here serves: only the members
 * that the app calls. A SOAP element with named properties, in the order they were added.
 */
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public SoapObject addProperty(String name, Object value) {
		properties.put(name, value);
		return this;
	}

	/** Throws when the property is missing. */
	public String getPropertyAsString(String name) {
		if (!properties.containsKey(name)) {
			throw new RuntimeException("illegal property: " + name);
		}
		return String.valueOf(properties.get(name));
	}

	/** An empty string when the property is missing. */
	public String getPropertySafelyAsString(String name) {
		Object value = properties.get(name);
		return value == null ? "" : value.toString();
	}
}
