/*
 * Thin facade over WebServiceCaller: each public method creates a fresh caller, forwards its
 * arguments unchanged, clears the caller and returns the result. On an exception the caller is
 * still cleared before the exception is rethrown, so the field is null between calls.
 */
package com.evnelia.image.camera.BusinessLogic;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.BusinessObjects.NotificationParametersBO;
import com.evnelia.image.camera.BusinessObjects.NotificationsBO;
import com.evnelia.image.camera.Utilities.WebServiceCaller;

public class BusinessLogic {
	/**
	 * Non-null only while one of the public methods is running; initializeService sets it and
	 * unInitializeService resets it.
	 */
	WebServiceCaller caller = null;

	public NotificationsBO getNotifications( NotificationParametersBO notificationsparams) throws Exception
	{
		try
		{
			initializeService();
			NotificationsBO notifications = caller.getNotifications(notificationsparams);
			unInitializeService();
			return notifications;
		}
		catch(Exception ex)
		{
			unInitializeService();
			// Rethrown as is, so callers see the original exception type.
			throw ex;
		}
	}
	
	public boolean syncException(ExceptionBO[] exp) throws Exception
	{
		try
		{
			initializeService();
			boolean ans = caller.syncExeption(exp);
			unInitializeService();
			return ans;
		}
		catch(Exception ex)
		{
			unInitializeService();
			throw ex;
		}
	}
	
	public boolean userInfo(String UUID,String Country,String OSVersion,String ApiLevel,String device,String UserInstallationDate,String mobile) throws Exception
	{
		try
		{
			initializeService();
			boolean ans = caller.userInfo(UUID,Country,OSVersion,ApiLevel,device,UserInstallationDate,mobile);
			unInitializeService();
			return ans;
		}
		catch(Exception ex)
		{
			unInitializeService();
			throw ex;
		}
	}
	void initializeService()
	{
		   caller = new WebServiceCaller();
	}

	void unInitializeService()
	{
		caller = null;	
	}
}
