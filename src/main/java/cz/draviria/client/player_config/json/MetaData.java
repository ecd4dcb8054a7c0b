/*
 * Static metadata fields. updateTimeStamp alone starts as an empty string; every other field
 * starts null.
 */
package cz.draviria.client.player_config.json;

// ======================= CONFIG.JSON ================================================
///////////////////////////////////////////////////////////////////////////////////////
// 		_meta
///////////////////////////////////////////////////////////////////////////////////////
public class MetaData {
	public static String source;
	public static String device;
	public static String name;
	public static String version;
	public static String created;
	public static String updateTimeStamp = "";

};
