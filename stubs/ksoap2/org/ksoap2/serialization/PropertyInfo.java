// A small replacement for the ksoap2 SOAP client (org.ksoap2): a named, typed property value.
package org.ksoap2.serialization;

/**
 * Holds a property's name, type and value behind plain accessors.
 */
public class PropertyInfo {

	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> LONG_CLASS = Long.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	public String name;
	public Object type;
	public Object value;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
}
