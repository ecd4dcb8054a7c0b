/*
 * Process-wide static storage: one localStorage string and a list of URL strings, shared by all
 * code that uses the class.
 */
package cz.draviria.client.player_config.json;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
//    globalResources[]
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public class GlobalResources {
    public static String localStorage;
    public static ArrayList<String> url = new ArrayList<String>();
};
