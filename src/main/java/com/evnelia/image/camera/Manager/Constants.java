/*
 * Holds app-wide fixed values: the database name and version read by DBHelper, SharedPreferences
 * key names, text shown to the user, and the names of web service methods, parameters and return
 * fields. The nested classes only group these values and have no behaviour of their own.
 */
package com.evnelia.image.camera.Manager;

public class Constants {
	
	   public static final String VersionName="1.0.0";
	   public static final String VersionCode="4";
	   
	   /**
	    * dbName and dbversion are not final, so changing them at runtime before a DBHelper is
	    * built would change which database file opens and which version it is checked against.
	    */
	   public static  String dbName="Ghostpro-Encrypted.db";
	   public static  int dbversion = 1;
	   public static int APPID=1007;
	   public static String AppName="Ghost in Cam (Pro)";
	   public static String packageName="is.calnovio.pro";
	   public static int SIMPLE_NOTFICATION_ID=6013;
	   public static String fbappid="YOUR_FACEBOOK_APP_ID";
	   public static String fbApp="http://apps.example/sampleapp";
	       
	   
	   public static final String WebserviceUrl = "http://service.example/WebService.asmx";
		public static final String WebserviceNameSpace = "http://sample.example/webservices/";
		/**
		 * The strings from here on are SharedPreferences keys; GalleryManager reads
		 * backgroundSound with a default of true, so the sound plays until that key is stored as
		 * false.
		 */
		public static final String filePath="defaultpath";
		public static final String fileName="inputname";
		public static final String timer="inputtime";
		public static final String soundEffects="soundeffects";
		public static final String backgroundSound="backgroundsound";
		public static final String vibration="vibrate";
		public static final String selectSound="selectsound";
		public static final String selectScarySound="scarysoundselect";
		public static final String scarymode="scarymode";
		public static final String scaryGhost="scaryghost";
		public static final String scarySound="scarysound";
		public static final String autoGhost="autoghost";
		public static final String selectScaryGhost="selectscaryghost";
		public static final String ghostLocation="location";
		public static final String selectAutoGhost="selectautoghost";
		public static final String autoFocus="autofocus";
		public static final String filePrefix="fileprefix";
		public static final String selectOpacity="opacity";
		public static final String contact_mail="contact@sample.example";
		
		public static class Messages
		{
			/**
			 * These strings are built when Messages is first loaded; fbmessagepost reads
			 * packageName and fbApp, and referencing them loads Constants first, so both are set
			 * before the text is joined.
			 */
			public static String INTERNET="No internet connection available";
			public static String FBLOGUOTNottification="Successfully logged out from your facebook account";
			public static String FBLOGOUTMSG="Click to logout from facebook";
			public static String FBLOGINMSG="Click to login to facebook account";
			public static String FBSHAREAPP="Do you want to share this application on your Facebook wall?";
			public static String fbmessagepost="Hi Friends,\nScare your friends with Ghost in Cam"+
					" android application, a great camera prank application. Please click and download it.\n\n"+
					"https://play.google.com/store/apps/details?id="+Constants.packageName+"\n\nLike FB Pages Also\n"+
					Constants.fbApp+"\nhttp://social.example/samplepage";
			/**
			 * Embeds VersionName, so this dialog text reads Version 1.0.0 until that constant
			 * changes.
			 */
			public static String userdialogmessage="\nVersion "+VersionName+"\n\n- Initial Release\n\n- Please rate our application in market\n";
			
		}	
		
		public static class Webservice_AuthUser
		{
		    public static String WebserviceUser="YOUR_WEBSERVICE_USER";
		    public static String WebservicePassword="YOUR_WEBSERVICE_PASSWORD";
		    public static int authUserErrorId=-99;
		    
		    public static class Webservice_AuthUser_Params {
    			public static final String WebserviceAuthUser = "authUser";
    			/**
    			 * Each type entry holds a Class object typed as Object, pairing a parameter name
    			 * with the Java type of its value, here String for both user and password.
    			 */
    			public static final Object WebserviceAuthUserType=String.class;
    			public static final String WebserviceAuthPassword = "authPassword";
    			public static final Object WebserviceAuthPasswordType=String.class;
    		}
		}
		public static class Webservice_Metods {

			/**
			 * Names of web service operations, kept as plain method-name strings.
			 */
			public static final String searchSMS="searchSMS";
			public static final String getSMS="getSMS";
			public static final String getSMSCategories="getSMSCategories";
			public static final String getWallPapers="getWallPapers";
			public static final String getNotifications="getNotifications";
			public static final String getLinks="getLinks";
			
			
			public static class Method_getNotification_Params {
    			public static final String update = "notificationparams";
    		}
			public static class Method_getNotification_Return {
				/**
				 * Each return field name is paired with a _type entry giving the Class its value
				 * is read as: Long for the id and String for the other three fields.
				 */
				public static final String notificationId = "NotificationId";
				public static final Object notificationId_type=Long.class;
				public static final String notification = "Notification";
				public static final Object notification_type=String.class;
				public static final String link = "Link";
				public static final Object link_type=String.class;
				public static final String iconlink = "IconLink";
				public static final Object iconlink_type=String.class;
			}
			
		}
		
		
}
