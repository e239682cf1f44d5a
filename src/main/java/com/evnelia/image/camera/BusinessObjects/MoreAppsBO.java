package com.evnelia.image.camera.BusinessObjects;

public class MoreAppsBO {

	public String appname;
	public String appicon;
	public String applink;
	
	public MoreAppsBO(String on, String icon, String link)
	{
		this.appname = on;
		this.appicon = icon;
		this.applink = link;
	}
}
