/*
 * Static fields holding one process-wide copy of player settings; no behavior of its own.
 */
package cz.draviria.client.player_config.json;

public class AppSettings {

	public static double timeout;
	public static String stretching;
	public static String message;
	public static int volume;
	public static int mute;
	public static int logLevel;
	public static String transition;

}
