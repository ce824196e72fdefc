package com.quatano.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/// <summary>
/// 超时检查线程对象
/// </summary>
public class TimeoutChecker extends Thread
{
    /// <summary>
    /// 超时时间, 单位毫秒
    /// </summary>
    private long timeout;

    /// <summary>
    /// 本身是否已经被指示取消
    /// </summary>
    private volatile boolean isCanceled = false;
    private TimeoutException timeoutException;

    /**
     * 设置超时参数
     * @param timeout           超时时间, 单位毫秒
     * @param timeoutHandler    超时时抛出的异常
     */
    public TimeoutChecker(long timeout, TimeoutException timeoutHandler)
    {
        this.timeout = timeout;
        this.timeoutException = timeoutHandler;
        // Daemon, so a pending check never keeps the process alive on its own.
        setDaemon(true);
    }

    /**
     * 等待完成标志被置位, 超过指定时间仍未完成则执行超时回调, 否则执行完成回调
     * @param endHandler        完成回调
     * @param timeoutHandler    超时回调
     * @param isFinished        完成标志
     * @param millSecond        等待时间
     */
    public void Run2(final Runnable endHandler, final Runnable timeoutHandler, final AtomicBoolean isFinished, final int millSecond){
        // Returns without starting anything when isFinished is null. Otherwise the wait runs on
        // the proxy thread, so the caller is not blocked.
        ProxyThread t = new ProxyThread();
        if(isFinished == null)
            return;
        /// 在代理线程中等待并执行回调
        t.start(new ProxyTimeoutTask(this, millSecond, isFinished, t, timeoutHandler, endHandler));
    }

    @Override
    public void run()
    {
        try
        {
            long time = timeout;
            /// 直到被设置为取消了, 或者超时时间到了为止
            while (!isCanceled && time > 0)
            {
                /// 每100毫秒检查一次
                Thread.sleep(100);
                // Counts down in 100 ms steps. A timeout of 250 ms takes three sleeps (250, 150,
                // 50), ending after about 300 ms.
                time -= 100;
            }
            /// 没有被取消, 则抛出超时异常
            if (!isCanceled)
            {
                // Thrown on this checker thread, not on the thread that started it, so it ends
                // this thread.
                throw  timeoutException;
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void setCanceled(boolean canceled)
    {
        isCanceled = canceled;
    }
}
