/*
 * Keeps one static list of STask entries shared by the process. Each task holds its actions, a
 * data string, a daysOfWeek integer and lists of start and end time strings. STask is inner, so
 * creating one needs a StaticTasks instance.
 */
package cz.draviria.client.player_config.json;

import java.util.ArrayList;

//////////////////////////////////////////////////////////////////////////////////////////////////////////
//		staticTask[]
//////////////////////////////////////////////////////////////////////////////////////////////////////////
public class StaticTasks {

    final public class STask {
        public String name;
        public String type;
        public String startAction;
        public String endAction;
        public int daysOfWeek;
        public String data;

        public ArrayList<String> startTimes = new ArrayList<String>();
        public ArrayList<String> endTimes = new ArrayList<String>();
        public String endIteration;
    }

    public static ArrayList<STask> tasks = new ArrayList<STask>();
};
