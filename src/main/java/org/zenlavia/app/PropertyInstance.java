package org.zenlavia.app;

/**
 * Key-value settings given to the framework at start, plus debug flag and auto start/install
 * lists.
 */
public interface PropertyInstance 
{
	public static String Start_Service_for_Init="Start_Service_for_Init";
	public static String class_conflict="zenlavia_class_conflict";
	void setProperty(String key,String value);
	String getProperty(String key);
	boolean Debug();
	String[] AutoStart();
	String[] AutoInstall();
}
