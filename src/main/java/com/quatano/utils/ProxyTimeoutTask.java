/*
 * Body run on a ProxyThread by TimeoutChecker.Run2: it polls a shared finished flag every 100 ms
 * until the flag is set or millSecond is used up, then calls stop on its thread and runs one of
 * the two handlers.
 */
package com.quatano.utils;

import java.util.concurrent.atomic.AtomicBoolean;

class ProxyTimeoutTask implements Runnable {
	final TimeoutChecker owner;
	final int millSecond;
	final AtomicBoolean isFinished;
	final ProxyThread t;
	final Runnable timeoutHandler;
	final Runnable endHandler;
	
	ProxyTimeoutTask(TimeoutChecker owner, int millSecond, AtomicBoolean isFinished, ProxyThread t, Runnable timeoutHandler, Runnable endHandler){
		this.owner = owner;
		this.millSecond = millSecond;
		this.isFinished = isFinished;
		this.t = t;
		this.timeoutHandler = timeoutHandler;
		this.endHandler = endHandler;
	}
	
	@Override
	public void run(){
		/// 如果判断指示还没完成, 则间隔100ms进行检查, 每次从剩余时间中扣除100ms
		int rest = millSecond;
		int freq = 100;
        // Example: millSecond 250 sleeps at rest 250, 150 and 50, so a timeout fires after about
        // 300 ms.
        while (rest > 0 && !isFinished.get()) {
			/// 循环检测isFinished, 如果已设定完成, 则提前结束循环
			try {
				Thread.sleep(freq);
			} catch (InterruptedException e) {
			}
			rest -= freq;
			/// 没有完成的话, 则接着循环检测, 直到超过时间, 才执行timeout的函数逻辑
		}
		// 完成或者超时, 都必须先停止等待任务的线程
		t.stop();
		
		// 超时则执行超时回调, 已完成则执行完成回调
		Runnable end = isFinished.compareAndSet(false, true) ? timeoutHandler : endHandler;
		end.run();
	}
}
