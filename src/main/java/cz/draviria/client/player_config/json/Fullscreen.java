package cz.draviria.client.player_config.json;

import java.util.ArrayList;

/**
 * Regions of globalSettings.screens.fullscreen: position and size in percent of the content
 * layout. The list is static, so there is one set per process.
 */
public class Fullscreen {
    public static ArrayList<Region> region = new ArrayList<Region>();

    public class Region {
        public int posX;
        public int posY;
        public int width;
        public int height;

        public Region(int posX, int posY, int width, int height) {
            this.posX = posX;
            this.posY = posY;
            this.width = width;
            this.height = height;
        }
    }
}
