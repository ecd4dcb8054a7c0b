/*
 * Static fields naming the type and id of the current and the hidden content.
 */
package cz.draviria.client.player_config.json;

public class Contents {
    public static String current_contentType;
    public static int current_contentId;
    public static String hidden_contentType;
    public static int hidden_contentId;
}
