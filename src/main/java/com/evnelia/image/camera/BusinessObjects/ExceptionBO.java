/*
 * Carries one error report as a ksoap2 KvmSerializable, so the SOAP serializer can read and write
 * its ten fields by index. getPropertyInfo names and types each index, getProperty reads it and
 * setProperty parses a value into it, and all three use the same order, from exceptionId at 0 to
 * pictures at 9. The typed setters and getters give direct access to the same fields; pictures has
 * no typed setter and is filled through setProperty.
 */
package com.evnelia.image.camera.BusinessObjects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class ExceptionBO implements KvmSerializable {

	/**
	 * Fields are package-private and keep Java defaults (0 or null) until set.
	 */
	long exceptionId;
	String javaClass;
	String message;
	String debugInfo;
	String appVersion;
	int status;
	String UUID;
	String Country;
	String pictures;
	String creationDate;
	
	public void setExceptionId(long exceptionId)
	{
		this.exceptionId = exceptionId;
	}
	
	public void setJavaClass(String JavaClass)
	{
		this.javaClass = JavaClass;
	}
	
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	public void setDebugInfo(String debugInfo)
	{
		this.debugInfo = debugInfo;
	}
	
	public void setAppVersion(String appVersion)
	{
		this.appVersion = appVersion;
	}
	
	public void setCreationDate(String creationDate)
	{
		this.creationDate =  creationDate;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public void setUUID(String UUID)
	{
		this.UUID = UUID;
	}
	
	public void setCountry(String Country)
	{
		this.Country = Country;
	}
	
	public long getExceptionId()
	{
		return this.exceptionId;
	}
	
	public String getJavaClass()
	{
		return this.javaClass;
	}
	
	public String getMessage()
	{
		return this.message;
	}
	
	public String getPictures()
	{
		return this.pictures;
	}
	
	public String getDebugInfo()
	{
		return this.debugInfo;
	}
	
	public String getAppVersion()
	{
		return this.appVersion;
	}
	
	public String getCreationDate()
	{
		return this.creationDate;
	}
	
	public int getStatus()
	{
		return this.status;
	}
	
	public String getUUID()
	{
		return this.UUID;
	}
	
	public String getCountry()
	{
		return this.Country;
	}
	
	@Override
	public Object getProperty(int arg0) {
		
		// Index order must match getPropertyInfo, because the serializer pairs the name from one
		// with the value from the other.
		switch(arg0)
		{
		case 0:
			// Primitive fields are boxed on return: Long here, Integer for status.
			return this.exceptionId;
			
		case 1:
			return this.javaClass;
			
		case 2:
			return this.message;
			
		case 3:
			return this.debugInfo;
			
		case 4:
			return this.appVersion;
			
		case 5:
			return this.creationDate;
			
		case 6:
			return this.status;
			
		case 7:
			return this.UUID;
			
		case 8:
			return this.Country;
			
		case 9:
			return this.pictures;
			
		}
		
		// Indexes outside 0 to 9 yield null.
		return null;
	}

	@Override
	public int getPropertyCount() {

		
		// Must equal the number of cases in the switches; the serializer visits indexes 0 through
		// this count minus one.
		return 10;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int arg0, Hashtable arg1, PropertyInfo arg2) {


		// Fills in the caller's PropertyInfo in place; an unknown index leaves it untouched.
		switch(arg0)
		{
		
		case 0:
			
			arg2.type = PropertyInfo.LONG_CLASS;
			arg2.name = "exceptionId";
			return;
			
		case 1:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "javaClass";
			return;
			
		case 2:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "message";
			return;
			
		case 3:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "debugInfo";
			return;
			
		case 4:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "appVersion";
			return;
			
		case 5:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "creationDate";
			return;
			
		case 6:
			arg2.type = PropertyInfo.INTEGER_CLASS;
			arg2.name = "status";
			return;
			
		case 7:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "UUID";
			return;
			
		case 8:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "Country";
			return;
			
		case 9:
			arg2.type = PropertyInfo.STRING_CLASS;
			arg2.name = "pictures";
			return;
			
		}
	}

	@Override
	public void setProperty(int arg0, Object obj) {

		// A null obj throws NullPointerException at toString for any matched index; unknown
		// indexes are ignored.
		switch(arg0)
		{
		
		case 0:
			// Values arrive as objects and are parsed from their text; non-numeric text throws
			// NumberFormatException.
			this.exceptionId = Integer.parseInt(obj.toString());
			return;
			
		case 1:
			this.javaClass = obj.toString();
			return;
			
		case 2:
			this.message = obj.toString();
			return;
			
		case 3:
			this.debugInfo = obj.toString();
			return;
			
		case 4:
			this.appVersion = obj.toString();
			return;
			
		case 5:
			this.creationDate = obj.toString();
			return;
			
		case 6:
			this.status = Integer.parseInt(obj.toString());
			return;
			
		case 7:
			this.UUID = obj.toString();
			return;
			
		case 8:
			this.Country = obj.toString();
			return;
			
		case 9:
			this.pictures = obj.toString();
			return;
			
		}
	
	}
}
