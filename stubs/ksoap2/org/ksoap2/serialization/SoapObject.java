// A small replacement for the ksoap2 SOAP client (org.ksoap2): an element with named properties
// kept in order; a value may be a plain value, a KvmSerializable, a nested SoapObject or, in a
// reply, a SoapPrimitive.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {

	private final String namespace;
	private final String name;
	private final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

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

	public SoapObject addProperty(PropertyInfo property) {
		properties.add(property);
		return this;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo property = new PropertyInfo();
		property.setName(name);
		property.setValue(value);
		property.setType(value == null ? PropertyInfo.STRING_CLASS : value.getClass());
		return addProperty(property);
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public PropertyInfo getPropertyInfo(int index) {
		return properties.get(index);
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	/** The first property of that name; an unknown name is an error. */
	public Object getProperty(String name) {
		for (PropertyInfo property : properties) {
			if (name.equals(property.getName())) {
				return property.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(name).append('{');
		for (PropertyInfo property : properties) {
			text.append(property.getName()).append('=').append(property.getValue()).append("; ");
		}
		return text.append('}').toString();
	}
}
