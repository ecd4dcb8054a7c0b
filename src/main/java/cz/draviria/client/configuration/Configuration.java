/*
 * Holds every setting as a static field that the rest of the app reads directly, loaded once by
 * loadConfiguration at start. Values come from the default SharedPreferences, with R.xml.settings
 * supplying defaults for keys that were never stored; numeric settings are stored as text and
 * parsed by getInt. storeConfiguration writes the same preferences out as an XML file on external
 * storage. Changes to preferences after loading reach these fields only after the next load, which
 * ClientActivity gets through a restart.
 */
package cz.draviria.client.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Xml;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.R;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * The settings of the settings screen (default SharedPreferences under the SettingsActivity.prf_*
 * keys, with the defaults of R.xml.settings), read once at start into static fields.
 */
public class Configuration {
    /**
     * Stored as a boolean and kept here as 1 or 0.
     */
    public static int autoRestart = 1;
    public static int finishFingers = 4;
    public static boolean logEnabled = true;
    public static String mediapreviewBgColor = "#000000";
    public static boolean mediapreviewEnableBottomBar = false;
    public static boolean mediapreviewEnabled = true;
    public static String mediapreviewLogo = "";
    public static boolean mediapreviewMediaStatus = true;
    public static String mediapreviewMode = "normal";
    public static boolean mediapreviewModeActiveCatalog = false;
    public static String mediapreviewActiveCatalogPath = "";
    /**
     * "down" is none of the edges that ClientActivity.addPreviewLayout checks for, so it gives the
     * bottom strip.
     */
    public static String mediapreviewPosition = "down";
    public static int mediapreviewPreviewTime = 10000;
    public static boolean mediapreviewTransparent = false;
    public static String mediapreviewTxtAlign = "center";
    public static String mediapreviewTxtColor = "#FFFFFF";
    public static int mediapreviewTxtSize = 14;
    public static int mediapreviewWidth = 200;
    public static String deviceId = "";
    public static String serverUrl = "";
    public static String rabbitUser = "";
    public static String rabbitPass = "";
    public static int rabbitPort = 5672;
    public static boolean rabbitUseSsl = false;
    public static String rabbitVirtualHost = "/";
    public static String updateUrl = "";
    public static boolean useHandPicture = false;
    /** Seconds without a touch before the hand shows. */
    public static int handPictureInterval = 60;
    /** Seconds the hand stays. */
    public static int handPictureDisplay = 10;
    public static String checkFinish = "";
    public static boolean mixpanelEnabled = false;
    public static String mixpanelEvent = "";
    public static String mixpanelPlace = "";
    public static String mixpanelCity = "";
    public static String mixpanelShop = "";

    /**
     * Fills the fields from the default SharedPreferences; keys never set take R.xml.settings'
     * defaults.
     */
    public static void loadConfiguration(Context ctx) {
        // readAgain false applies the XML defaults only if they have never been applied, so values
        // the user saved are kept.
        PreferenceManager.setDefaultValues(ctx, R.xml.settings, false);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        // A stored true gives 1 and false gives 0; a missing key counts as true.
        autoRestart = sp.getBoolean(SettingsActivity.prf_autoRestart, true) ? 1 : 0;
        finishFingers = getInt(sp, SettingsActivity.prf_finishFingers, 4);
        logEnabled = sp.getBoolean(SettingsActivity.prf_logEnabled, true);
        mediapreviewBgColor = sp.getString(SettingsActivity.prf_mediapreviewBgColor, "#000000");
        mediapreviewEnableBottomBar = sp.getBoolean(SettingsActivity.prf_mediapreviewEnableBottomBar, false);
        mediapreviewEnabled = sp.getBoolean(SettingsActivity.prf_mediapreviewEnabled, true);
        mediapreviewLogo = sp.getString(SettingsActivity.prf_mediapreviewLogo, "");
        mediapreviewMediaStatus = sp.getBoolean(SettingsActivity.prf_mediapreviewMediaStatus, true);
        mediapreviewModeActiveCatalog = sp.getBoolean(SettingsActivity.prf_mediapreviewModeActiveCatalog, false);
        // the active-catalog box picks which of the two modes is in force
        mediapreviewMode = mediapreviewModeActiveCatalog ? sp.getString(SettingsActivity.prf_modeCatalog, "static")
                : sp.getString(SettingsActivity.prf_modePlayer, "normal");
        // Read whatever the mode; an empty path makes setActiveCatalog use the default catalog
        // index.
        mediapreviewActiveCatalogPath = sp.getString(SettingsActivity.prf_mediapreviewActiveCatalogPath, "");
        // Read as free text; addPreviewLayout compares it without regard to case.
        mediapreviewPosition = sp.getString(SettingsActivity.prf_mediapreviewPosition, "down");
        mediapreviewPreviewTime = getInt(sp, SettingsActivity.prf_mediapreviewPreviewTime, 10000);
        mediapreviewTransparent = sp.getBoolean(SettingsActivity.prf_mediapreviewTransparent, false);
        mediapreviewTxtAlign = sp.getString(SettingsActivity.prf_mediapreviewTxtAlign, "center");
        mediapreviewTxtColor = sp.getString(SettingsActivity.prf_mediapreviewTxtColor, "#FFFFFF");
        mediapreviewTxtSize = getInt(sp, SettingsActivity.prf_mediapreviewTxtSize, 14);
        mediapreviewWidth = getInt(sp, SettingsActivity.prf_mediapreviewWidth, 200);
        deviceId = sp.getString(SettingsActivity.prf_deviceID, "");
        serverUrl = sp.getString(SettingsActivity.prf_serverUrl, "");
        rabbitUser = sp.getString(SettingsActivity.prf_rabbitUser, "");
        rabbitPass = sp.getString(SettingsActivity.prf_rabbitPass, "");
        rabbitPort = getInt(sp, SettingsActivity.prf_rabbitPort, 5672);
        rabbitUseSsl = sp.getBoolean(SettingsActivity.prf_rabbitUseSsl, false);
        rabbitVirtualHost = sp.getString(SettingsActivity.prf_rabbitVirtualHost, "/");
        updateUrl = sp.getString(SettingsActivity.prf_updateURL, "");
        useHandPicture = sp.getBoolean(SettingsActivity.prf_useHandPicture, false);
        // Both hand times are in seconds and become milliseconds only where the messages are
        // scheduled.
        handPictureInterval = getInt(sp, SettingsActivity.prf_handPictureInterval, 60);
        handPictureDisplay = getInt(sp, SettingsActivity.prf_handPictureDisplay, 10);
        checkFinish = sp.getString(SettingsActivity.prf_checkFinish, "");
        mixpanelEnabled = sp.getBoolean(SettingsActivity.prf_mixpanelEnabled, false);
        mixpanelEvent = sp.getString(SettingsActivity.prf_mixpanelEvent, "");
        mixpanelPlace = sp.getString(SettingsActivity.prf_mixpanelPlace, "");
        mixpanelCity = sp.getString(SettingsActivity.prf_mixpanelCity, "");
        mixpanelShop = sp.getString(SettingsActivity.prf_mixpanelShop, "");
    }

    /** Text settings hold numbers as strings; a value that is not a number gives def. */
    private static int getInt(SharedPreferences sp, String key, int def) {
        try {
            // A missing key yields def as a string, which parses back to def; trim allows values
            // like " 30 ", which gives 30.
            return Integer.parseInt(sp.getString(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            LogSystem.e("Setting " + key + " is not a number.");
            return def;
        }
    }

    /**
     * Writes the current settings to kiwi/Settings.xml on external storage, one element per key
     * in SharedPreferences' XML form.
     */
    public static void storeConfiguration(ClientActivity act) {
        // Applying the defaults first makes keys that were never saved appear in getAll with their
        // default values.
        PreferenceManager.setDefaultValues(act, R.xml.settings, false);
        // TreeMap sorts the keys, so the file lists them in the same alphabetical order on every
        // export.
        Map<String, ?> all = new TreeMap<String, Object>(
                PreferenceManager.getDefaultSharedPreferences(act).getAll());
        // The target directory is expected to exist already, as prepared at start; FileWriter
        // replaces any earlier file.
        File f = new File(Environment.getExternalStorageDirectory() + Misc.KIWI_MAIN_DIR,
                Misc.KIWI_MAIN_SETTINGS);
        try {
            FileWriter w = new FileWriter(f);
            XmlSerializer xs = Xml.newSerializer();
            xs.setOutput(w);
            // Declares UTF-8 and standalone="yes", as in SharedPreferences' own XML files.
            xs.startDocument("UTF-8", true);
            xs.startTag(null, "map");
            for (Map.Entry<String, ?> e : all.entrySet()) {
                Object v = e.getValue();
                // Strings are written as element text, so the serializer escapes characters such
                // as < and &.
                if (v instanceof String) {
                    xs.startTag(null, "string").attribute(null, "name", e.getKey());
                    xs.text((String) v).endTag(null, "string");
                } else {
                    // Booleans get a boolean element; every other value type is written as an int
                    // element, with its String.valueOf text in the value attribute.
                    String tag = v instanceof Boolean ? "boolean" : "int";
                    xs.startTag(null, tag).attribute(null, "name", e.getKey());
                    xs.attribute(null, "value", String.valueOf(v)).endTag(null, tag);
                }
            }
            xs.endTag(null, "map");
            xs.endDocument();
            w.close();
        } catch (Exception e) {
            LogSystem.e("Settings.xml not written: " + e.getMessage());
        }
    }
}
