// A small replacement for the ksoap2 SOAP client (org.ksoap2): the interface the app's business
// objects implement so the envelope can write them property by property.
package org.ksoap2.serialization;

import java.util.Hashtable;

@SuppressWarnings("rawtypes")
public interface KvmSerializable {

	Object getProperty(int index);

	int getPropertyCount();

	void setProperty(int index, Object value);

	void getPropertyInfo(int index, Hashtable properties, PropertyInfo info);
}
