package com.quatano.utils;

import java.util.Timer;

public class Delayer {
	Timer timer = new Timer();
	
	/**
	 * 异步延时 通用,当时间到处,执行task,执行完成后,此timer自动退出
	 * @param task	要执行的任务
	 * @param delay	单位毫秒
	 */
	public Delayer(Runnable task, long delay){
		DelayerTask delayerTask = new DelayerTask(this, task);
		// Each Delayer owns its own Timer, which the task cancels after one run.
		timer.schedule(delayerTask, delay);
	}

}
