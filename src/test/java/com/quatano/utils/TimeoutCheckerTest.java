/*
 * Checks TimeoutChecker two ways: Run2 must call the end handler once the flag turns true, or else
 * the timeout handler once its limit passes. The checker run as a thread must die throwing its
 * exception, unless setCanceled(true) comes first.
 */
package com.quatano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class TimeoutCheckerTest {

    @Test
    public void runsEndOrTimeoutHandlerAndThrowsWhenNotCancelled() throws Exception {
        TimeoutChecker checker = new TimeoutChecker(1000, new TimeoutException("unused"));
        AtomicBoolean done = new AtomicBoolean(false);
        CountDownLatch ended = new CountDownLatch(1);
        CountDownLatch timedOut = new CountDownLatch(1);
        // The flag turns true after 100 ms, inside the 2000 ms limit, so only the end handler may
        // fire, and timedOut keeps its count of 1.
        checker.Run2(ended::countDown, timedOut::countDown, done, 2000);
        Thread.sleep(100);
        done.set(true);
        assertTrue("end handler", ended.await(5, TimeUnit.SECONDS));
        assertEquals(1, timedOut.getCount());

        AtomicBoolean never = new AtomicBoolean(false);
        CountDownLatch ended2 = new CountDownLatch(1);
        CountDownLatch timedOut2 = new CountDownLatch(1);
        checker.Run2(ended2::countDown, timedOut2::countDown, never, 1000);
        // With a 1000 ms limit nothing may fire in the first 800 ms, and the next await allows up
        // to 5 s more.
        assertFalse("timed out early", timedOut2.await(800, TimeUnit.MILLISECONDS));
        assertTrue("timeout handler", timedOut2.await(5, TimeUnit.SECONDS));
        assertEquals(1, ended2.getCount());

        TimeoutException timeout = new TimeoutException("x");
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        TimeoutChecker running = new TimeoutChecker(300, timeout);
        // assertSame requires the thread to die with the very object passed to the constructor,
        // not a wrapper.
        running.setUncaughtExceptionHandler((t, e) -> thrown.set(e));
        running.start();
        running.join(5000);
        assertFalse(running.isAlive());
        assertSame(timeout, thrown.get());

        AtomicReference<Throwable> thrown2 = new AtomicReference<>();
        TimeoutChecker cancelled = new TimeoutChecker(300, new TimeoutException("y"));
        cancelled.setUncaughtExceptionHandler((t, e) -> thrown2.set(e));
        cancelled.start();
        // Cancelling well before 300 ms must end the thread with nothing thrown.
        cancelled.setCanceled(true);
        cancelled.join(5000);
        assertFalse(cancelled.isAlive());
        assertNull(thrown2.get());
    }
}
