/*
 * Holds one static task list shared by the whole process. Each DTask keeps its start and end
 * actions, times and iteration setting as strings, plus a reference by id and type. DTask is an
 * inner class, so creating one needs a DynamicTask instance.
 */
package cz.draviria.client.player_config.json;

import java.util.ArrayList;

/////////////////////////////////////////////////////////////////////////////////////////////////////////
// 		dynamicTask[]
/////////////////////////////////////////////////////////////////////////////////////////////////////////
public class DynamicTask {

    final public class DTask {
        public String name;
        public String type;
        public String startAction;
        public String endAction;
        public String startTime;
        public String endTime;
        public String endIteration;
        public String repeat;

        public int ref_id;
        public String ref_type;
    }

    public static ArrayList<DTask> tasks = new ArrayList<DTask>();
};
