/*
 * TimerTask that runs its Runnable once and logs any Exception it throws. It then always cancels
 * the owning Delayer's Timer, which ends that timer.
 */
package com.quatano.utils;

import android.util.Log;

import java.util.TimerTask;

class DelayerTask extends TimerTask {
	Runnable task;
	final Delayer owner;

	public DelayerTask(Delayer delayer, Runnable task) {
		super();
		this.owner = delayer;
		this.task = task;
	}

	@Override
	public void run() {
		try {
			if(task != null){
				task.run();
			}
		} catch (Exception e) {
			Log.e("DelayerTask", e.toString());
		}finally{
			if(owner.timer != null)
				owner.timer.cancel();
		}
	}
}
