/*
 * Describes log outputs as a static list of LogData. Each entry has a name, a list of type strings
 * and its subscribers, which are given by service, channel and protocol. Both nested classes are
 * inner, so a Subscriber can only be created from an existing LogData.
 */
package cz.draviria.client.player_config.json;

import java.util.ArrayList;

public class Logs {

    // ----------------------------- Logs -------------------------------------
    final public class LogData {
        public ArrayList<String> types = new ArrayList<String>();
        public String name;

        // ----------------------- Log Subscribers ----------------------------
        final public class Subscriber {
            public String service;
            public String channel;
            public String protocol;

            public Subscriber(String service, String channel, String protocol) {
                this.service = service;
                this.channel = channel;
                this.protocol = protocol;
            }
        }
        // --------------------------------------------------------------------

        public ArrayList<Subscriber> subscriber = new ArrayList<Subscriber>();
    }

    public static ArrayList<LogData> logs = new ArrayList<LogData>();
}
