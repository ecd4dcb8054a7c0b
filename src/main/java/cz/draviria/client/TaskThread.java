/*
 * Runs on its own thread, re-planning every static task and then every dynamic task, by list
 * index, through the activity's handler.
 */
package cz.draviria.client;

import cz.draviria.client.player_config.json.DynamicTask;
import cz.draviria.client.player_config.json.StaticTasks;

public class TaskThread extends Thread{

	private ClientActivity act;
    private MainHandler mHandler;
	
	public TaskThread(ClientActivity activity) {
		act = activity;
	}
	public void run(){
		// Handler is fetched at run time, not in the constructor.
		mHandler = act.getMHandler();
		// Drops pending TASK_MSGs before every static, then dynamic, task is planned again.
		mHandler.removeMessages(MainHandler.TASK_MSG);
		
		for(int i = 0; i < StaticTasks.tasks.size(); i++)
			mHandler.planStatic(i);
		
		
		for(int i = 0; i < DynamicTask.tasks.size(); i++)
			mHandler.planDynamic(i);
	}
	
}
