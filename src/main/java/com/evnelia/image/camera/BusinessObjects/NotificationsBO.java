package com.evnelia.image.camera.BusinessObjects;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;

/**
 * This is a notification exchanged through ksoap2 by index: 0 id, 1 text, 2 link, 3 icon link, 4
 * inactive flag.
 */
public class NotificationsBO implements KvmSerializable {

	/* Consists the notification ID. */
	private long notificationId;
	/* Consists the notification. */
	private String notification;
	/* Link of the notification, if any. */
	private String link;
	/* Icon link of the notification, if any. */
	private String iconlink;
	/* Inactive flag of the notification. */
	private boolean inactive;				

	/* Parameterized constructor to intialize the object. */
	public NotificationsBO(long notificationId, String notification, String link, String iconlink, boolean inactive)
	{	
		this.notificationId = notificationId;
		this.notification = notification;
		this.link = link;
		this.iconlink = iconlink;
		this.inactive = inactive;		
	}

	/* Empty constructor */
	public NotificationsBO() {

	}

	/* Sets notificationId */
	public void setnotificationId(long notificationId)
	{
		this.notificationId = notificationId;				
	}

	/* Sets notification*/
	public void setnotification(String notification)
	{
		this.notification = notification;				
	}

	/* Sets link */
	public void setlink( String link)
	{
		this.link = link;				
	}

	/* Sets iconlink */
	public void seticonlink(String iconlink)
	{
		this.iconlink = iconlink;				
	}

	/* Sets inactive */
	public void setInactive( boolean inactive)
	{
		this.inactive = inactive;				
	}

	/* gets notification id */
	public long getnotificationId()
	{
		return this.notificationId;		
	}

	/* gets the notification */
	public String getnotification()
	{
		return this.notification;	
	}

	/* gets the link of a notification */
	public String getlink()
	{
		return this.link;	
	}

	/*gets the link of an icon */
	public String geticonlink()
	{
		return this.iconlink;	
	}

	/* gets the inactive flag */
	public boolean getInactive()
	{	
		return this.inactive;	
	}

	@Override
	public int getPropertyCount() {
		return 5;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {

		// This uses break rather than return. An unknown index leaves info untouched.
		switch(index)
		{
		case 0:
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "notificationId";					
			break;

		case 1:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "notification";
			break;

		case 2:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "link";
			break;

		case 3:
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "iconlink";
			break;

		case 4:
			info.type = PropertyInfo.BOOLEAN_CLASS;
			info.name = "inactive";
			break;
		}
	}


	@Override
	public void setProperty(int index, Object value) {
		switch(index)
		{
		case 0:
			// Non-numeric text throws NumberFormatException. A null value throws on toString in
			// every case.
			this.notificationId = Long.parseLong(value.toString());
			break;
		case 1:
			this.notification =  value.toString();
			break;
		case 2:
			this.link =  value.toString();
			break;
		case 3:
			this.iconlink =  value.toString();		
			break;
		case 4:
			// Only "true", in any letter case, gives true. "1", "yes" or an empty string all give
			// false.
			this.inactive= Boolean.parseBoolean(value.toString());
			break;
		}

	}

	@Override
	public Object getProperty(int index) {

		switch(index)
		{
		case 0:
			return this.notificationId;

		case 1:
			return this.notification;

		case 2:
			return this.link;

		case 3:
			return this.iconlink;

		case 4:
			// The flag is returned boxed as Boolean. Unknown indices return null.
			return inactive;
		}
		return null;
	}
}
