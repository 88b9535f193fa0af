/*
 * Application-wide constants: the config folder name and the version-check address.
 */
package cn.zentarix.printer.utils;

public class Constants {

	public static final String USER_CONFIG_PATH="config";
	
	public static final String VERSION_URL = "http://www.printer-app.example/app/app.version";
	
}
