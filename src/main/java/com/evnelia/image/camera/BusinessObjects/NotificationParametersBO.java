/*
 * Request parameters for fetching notifications, exposed to the ksoap2 serializer as eleven
 * indexed properties. getPropertyInfo, getProperty and setProperty share one index order, mobile
 * at 0 through maxId at 10, which differs from the field declaration order. A new property must
 * therefore be added to all three switches and to getPropertyCount together. Typed setters and
 * getters give direct access to the same fields.
 */
package com.evnelia.image.camera.BusinessObjects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

public class NotificationParametersBO implements KvmSerializable {
	/**
	 * Id fields are long and default to 0 until set; string fields default to null.
	 */
	String UUID;
	long notificationId;
	long appId;
	String info;
	String country;
	String apilevel;
	String osversion;
	String device;
	String userinstallationdate;
	String mobile;
	long maxId;
	
	/* Sets the mobile */
	public void setMobile( String mobile)
	{
		this.mobile = mobile;		
	}
	
	/* Sets the UUID */
	public void setUUID(String UUID)
	{
		this.UUID=  UUID;		
	}
	
	/* Sets the notification's id */
	public void setNotificationID(long notficationid)
	{
		this.notificationId = notficationid;	
	}
	
	/* Sets the application Id */
	public void setappId(long appid)
	{
		this.appId = appid;						
	}
	
	/* Sets the info */
	public void setInfo(String info)
	{
		this.info = info;
	}
	
	/* Sets the Country */
	public void setCountry(String country)
	{
		this.country = country;
	}
	
	/* Sets the Os version */
	public void setOsVersion(String osversion)
	{
		this.osversion = osversion;
	}
	
	/* Sets the api level of android os */
	public void setApiLevel(String apilevel)
	{
		this.apilevel = apilevel;
	}
	
	/* Sets the user installation date. */
	public void setUserInstallationDate(String userinstallationdate)
	{
		this.userinstallationdate = userinstallationdate;
	}
	
	/* Sets the device info */
	public void setDevice(String device)
	{
		this.device = device;
	}
	
	/* Sets the max id */
	public void setMaxId(long maxId)
	{
		this.maxId = maxId;
	}
	
	/**
	 * Getters return the fields as stored; unset strings come back null and unset ids come back as
	 * 0.
	 */
	public String getMobile()
	{
		return this.mobile;
	}

	public String getUUID()
	 {
		return this.UUID;
	 }
	
	public long getNotificationID()
	{
		return this.notificationId;				
	}
	
	public long getAppID()
	{
		return this.appId;	
	}
	
	public String getInfo()
	{
		return this.info;
	}
	
	public String getCountry()
	{
		return this.country;
	}
	
	public String getApiLevel()
	{
		return this.apilevel;
	}
	
	public String getOsVersion()
	{
		return this.osversion;
	}
	
	public String getUserInstallationDate()
	{
		return this.userinstallationdate;
	}
	
	public String getDevice()
	{
		return this.device;
	}
	
	public long getMaxID()
	{
		return this.maxId;
	}

	@Override
	public int getPropertyCount() {
		// Eleven, one per field; indexes run 0 to 10.
		return 11;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
		
		// This order sets the order the serializer walks and must stay aligned with getProperty
		// and setProperty. For example, index 2 is named notificationId here, returned as a boxed
		// Long by getProperty and parsed with Long.parseLong in setProperty.
		switch(index)
		{
		
		case 0:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "mobile";
			return;
			
		case 1:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "UUID";
			return;
			
		case 2:
			
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "notificationId";
			return;
			
		case 3:
			
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "appId";
			return;
			
		case 4:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "info";
			return;
			
		case 5:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "country";
			return;
			
		case 6:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "osversion";
			return;
			
		case 7:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "apilevel";
			return;
			
		case 8:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "device";
			return;
			
		case 9:
			
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "userinstallationdate";
			return;
			
		case 10:
			
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "maxId";
			return;
			
		}
	}

	@Override
	public void setProperty(int arg0, Object obj) {

		// Each value is first turned to text with toString, so a null value throws
		// NullPointerException. The long fields then go through Long.parseLong, so text such as
		// "17" stores 17 and non-numeric text throws NumberFormatException.
		switch(arg0)
		{
		case 0:
			this.mobile = obj.toString();
			return;
		
		case 1:
			this.UUID = obj.toString();
			return;
			
		case 2:
			this.notificationId = Long.parseLong(obj.toString());
			return;
			
		case 3:
			this.appId = Long.parseLong(obj.toString());
			return;
			
		case 4:
			this.info = obj.toString();
			return;
			
		case 5:
			this.country = obj.toString();
			return;
			
		case 6:
			this.osversion = obj.toString();
			return;
			
		case 7:
			this.apilevel = obj.toString();
			return;
			
		case 8:
			this.device = obj.toString();
			return;
			
		case 9:
			this.userinstallationdate = obj.toString();
			return;
			
		case 10:
			this.maxId = Long.parseLong(obj.toString());
			return;
			
		}
	}

	@Override
	public Object getProperty(int index) {

		// Longs are autoboxed on return; indexes outside 0 to 10 fall through to null.
		switch(index)
		{
		
		case 0:
			return this.mobile;
			
		case 1:
			return this.UUID;
			
		case 2:
			return this.notificationId;
			
		case 3:
			return this.appId;
			
		case 4:
			return this.info;
			
		case 5:
			return this.country;
			
		case 6:
			return this.osversion;
			
		case 7:
			return this.apilevel;
			
		case 8:
			return this.device;
			
		case 9:
			return this.userinstallationdate;
			
		case 10:
			// maxId is index 10, the last one covered by getPropertyCount.
			return this.maxId;
			
		}
		return null;
	}
}
