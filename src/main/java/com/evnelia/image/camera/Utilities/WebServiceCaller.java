/*
 * Calls SOAP 1.1 web methods over HTTP through ksoap2 to fetch notifications, report user info and
 * upload stored exceptions. Each public method fills the shared Request, envelope and transport
 * fields, adds authentication properties and then its own parameters, calls the service and reads
 * the reply. Afterwards, and on failure, it clears those fields through unIntializeService and
 * rethrows any exception. Because every call overwrites the same instance fields, an instance must
 * run one call at a time.
 */
package com.evnelia.image.camera.Utilities;

import com.evnelia.image.camera.BusinessObjects.ExceptionBO;
import com.evnelia.image.camera.BusinessObjects.NotificationParametersBO;
import com.evnelia.image.camera.BusinessObjects.NotificationsBO;
import com.evnelia.image.camera.Manager.Constants;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.AndroidHttpTransport;

public class WebServiceCaller {

	/**
	 * Working state for the current call only; these fields are reset to null between calls.
	 */
	SoapObject Request = null;
	PropertyInfo property = null;
	SoapSerializationEnvelope envelope = null;
	AndroidHttpTransport androidHttpTransport = null;
	SoapObject response = null;
	SoapPrimitive prem = null;

	/**
	 * Targets the first service namespace and endpoint. envelope.dotNet is set so ksoap2 formats
	 * the request for an .asmx service.
	 */
	void intializeService(final String Method) throws Exception {
		try {
			Request = new SoapObject("http://service-one.example/webservices/", Method);
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			androidHttpTransport = new AndroidHttpTransport("http://host-one.example/Service.asmx");
			envelope.dotNet = true;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Drops every per-call object; a later call rebuilds them, starting from intializeService.
	 */
	void unIntializeService() throws Exception {
		try {
			Request = null;
			property = null;
			envelope = null;
			androidHttpTransport = null;
			response = null;
			prem = null;
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Returns null when the reply is null or has no properties. A failure at any stage clears
	 * state and rethrows.
	 */
	public NotificationsBO getNotifications(final NotificationParametersBO notificationparams) throws Exception {
		try {
			// Uses the second namespace and endpoint directly instead of intializeService, so it
			// sets up the same fields by hand.
			Request = new SoapObject("http://service-two.example/webservices/", "getNotifications");
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			androidHttpTransport = new AndroidHttpTransport("http://host-two.example/Service.asmx");
			envelope.dotNet = true;
		} catch (Exception ex) {
			unIntializeService();
			throw ex;
		}
		try {
			// The credentials are set inline here, not through addAuthenticationProperties;
			// authUser must come before authPassword to match that method's order.
			property = new PropertyInfo();
			property.setName("authUser");
			property.setValue("AUTH_USER_PLACEHOLDER");
			property.setType(Constants.Webservice_AuthUser.Webservice_AuthUser_Params.WebserviceAuthUserType);
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("authPassword");
			property.setValue("AUTH_PASSWORD_PLACEHOLDER");
			property.setType(Constants.Webservice_AuthUser.Webservice_AuthUser_Params.WebserviceAuthPasswordType);
			Request.addProperty(property);
		} catch (Exception ex) {
			unIntializeService();
			throw ex;
		}
		NotificationsBO notification = null;
		try {
			property = new PropertyInfo();
			property.setName("notificationparams");
			property.setValue(notificationparams);
			property.setType(notificationparams.getClass());
			Request.addProperty(property);
			envelope.setOutputSoapObject(Request);
			// The mapping lets ksoap2 serialize the parameter object under the
			// NotificationParametersBO type name.
			envelope.addMapping("http://service-two.example/webservices/", "NotificationParametersBO", notificationparams.getClass());
			androidHttpTransport.call("http://service-two.example/webservices/getNotifications", envelope);
			response = (SoapObject) envelope.getResponse();
			if (response != null) {
				if (response.getPropertyCount() > 0) {
					notification = new NotificationsBO();
					// Every reply entry writes into the same NotificationsBO, so the last entry
					// wins; with three entries only the third is returned.
					for (int i = 0; i < response.getPropertyCount(); i++) {
						SoapObject soapObj = (SoapObject) response.getProperty(i);
						prem = (SoapPrimitive) soapObj.getProperty("NotificationId");
						notification.setnotificationId(Long.parseLong(prem.toString()));
						prem = (SoapPrimitive) soapObj.getProperty("Notification");
						notification.setnotification(prem.toString());
						prem = (SoapPrimitive) soapObj.getProperty("Link");
						notification.setlink(prem.toString());
						prem = (SoapPrimitive) soapObj.getProperty("IconLink");
						notification.seticonlink(prem.toString());
						// A notification whose text is exactly "." is marked inactive.
						if (notification.getnotification().equals(".")) {
							notification.setInactive(true);
						} else {
							notification.setInactive(false);
						}
					}
					unIntializeService();
				}
			} else {
				unIntializeService();
			}
		} catch (Exception ex) {
			unIntializeService();
			throw ex;
		}
		return notification;
	}

	/**
	 * Returns true only when the first reply property reads exactly "true". Every argument must be
	 * non-null, because its SOAP type is taken from getClass().
	 */
	public boolean userInfo(final String UUID, final String Country, final String OSVersion, final String ApiLevel, final String device,
			final String UserInstallationDate, final String mobile) throws Exception {
		boolean result = false;
		try {
			intializeService("userInfo");
			addAuthenticationProperties();
			property = new PropertyInfo();
			property.setName("UUID");
			property.setValue(UUID);
			property.setType(UUID.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("Country");
			property.setValue(Country);
			property.setType(Country.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("OSVersion");
			property.setValue(OSVersion);
			property.setType(OSVersion.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("ApiLevel");
			property.setValue(ApiLevel);
			property.setType(ApiLevel.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("device");
			property.setValue(device);
			property.setType(device.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("UserInstallationDate");
			property.setValue(UserInstallationDate);
			property.setType(UserInstallationDate.getClass());
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("mobile");
			property.setValue(mobile);
			property.setType(mobile.getClass());
			Request.addProperty(property);
			envelope.setOutputSoapObject(Request);
			androidHttpTransport.call("http://service-one.example/webservices/userInfo", envelope);
			// The raw body is read instead of getResponse(), so the result is taken as the first
			// property.
			response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				if (response.getPropertyCount() > 0) {
					prem = (SoapPrimitive) response.getProperty(0);
					if (prem.toString().equals("true")) {
						result = true;
					}
				}
				unIntializeService();
			} else {
				unIntializeService();
				result = false;
			}
		} catch (Exception ex) {
			unIntializeService();
			throw ex;
		}
		return result;
	}

	/**
	 * Sends every ExceptionBO in one request and returns true only when syncExceptionResult reads
	 * "true". An empty array still sends an empty wrapper.
	 */
	public boolean syncExeption(final ExceptionBO[] exp) throws Exception {
		boolean result = false;
		try {
			// The wrapper does not depend on Request, so it can be built before intializeService.
			SoapObject objexp = new SoapObject("http://service-one.example/webservices/", "exp");
			intializeService("syncException");
			addAuthenticationProperties();
			for (int y = 0; y < exp.length; y++) {
				SoapObject obj_inner = new SoapObject("http://service-one.example/webservices/", "ExceptionBO");
				property = new PropertyInfo();
				property.setName("exceptionId");
				property.setValue(exp[y].getExceptionId());
				property.setType(Long.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("javaClass");
				property.setValue(exp[y].getJavaClass());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("message");
				property.setValue(exp[y].getMessage());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("pictures");
				property.setValue(exp[y].getPictures());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("debugInfo");
				property.setValue(exp[y].getDebugInfo());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("appVersion");
				// The sent version carries a fixed suffix; version "1.2" is sent as "1.2 - 4".
				int appstate = 4;
				property.setValue(exp[y].getAppVersion() + " - " + appstate);
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("creationDate");
				property.setValue(exp[y].getCreationDate());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("status");
				// status is always sent as 3, whatever the stored record holds.
				property.setValue(3);
				property.setType(Integer.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("UUID");
				property.setValue(exp[y].getUUID());
				property.setType(String.class);
				obj_inner.addProperty(property);
				property = new PropertyInfo();
				property.setName("Country");
				property.setValue(exp[y].getCountry());
				property.setType(String.class);
				obj_inner.addProperty(property);
				// Each record becomes a child element named ExceptionBO inside the "exp" wrapper.
				objexp.addProperty("ExceptionBO", obj_inner);
			}
			Request.addProperty("exp", objexp);
			property = new PropertyInfo();
			property.setName("mobile");
			// The mobile field is fixed to "Android".
			property.setValue("Android");
			property.setType(String.class);
			Request.addProperty(property);
			envelope.setOutputSoapObject(Request);
			envelope.addMapping("http://service-one.example/webservices/", "ExceptionBO", ExceptionBO.class);
			androidHttpTransport.call("http://service-one.example/webservices/syncException", envelope);
			response = (SoapObject) envelope.bodyIn;
			if (response != null) {
				if (response.getPropertyCount() > 0) {
					// The result is read by name, not by position as in userInfo.
					prem = (SoapPrimitive) response.getProperty("syncExceptionResult");
					if (prem.toString().equals("true")) {
						result = true;
					}
				}
				unIntializeService();
			} else {
				unIntializeService();
				result = false;
			}
		} catch (Exception ex) {
			unIntializeService();
			throw ex;
		}
		return result;
	}

	/**
	 * Requires Request to exist, so it must run after intializeService. The properties come from
	 * Constants and are added before any call-specific parameters.
	 */
	private void addAuthenticationProperties() throws Exception {
		try {
			property = new PropertyInfo();
			property.setName("authUser");
			property.setValue(Constants.Webservice_AuthUser.WebserviceUser);
			property.setType(Constants.Webservice_AuthUser.Webservice_AuthUser_Params.WebserviceAuthUserType);
			Request.addProperty(property);
			property = new PropertyInfo();
			property.setName("authPassword");
			property.setValue(Constants.Webservice_AuthUser.WebservicePassword);
			property.setType(Constants.Webservice_AuthUser.Webservice_AuthUser_Params.WebserviceAuthPasswordType);
			Request.addProperty(property);
		} catch (Exception ex) {
			throw ex;
		}
	}
}
