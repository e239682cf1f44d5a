/*
 * One row of the app list: display name, drawable name and store package id.
 */
package com.evnelia.image.camera.BusinessObjects;

public class MoreAppsBO {

	public String appname;
	public String appicon;
	public String applink;
	
	public MoreAppsBO(String name, String icon, String link)
	{
		this.appname = name;
		this.appicon = icon;
		this.applink = link;
	}
}
