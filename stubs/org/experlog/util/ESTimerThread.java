/* Stand-in for the org.experlog framework, written from its callers in com.solvarel. */
package org.experlog.util;

/** A one-shot daemon timer: sleeps the given seconds, then calls tick(info) once. */
public class ESTimerThread extends Thread
{
    private final ESTimer timer_;
    private final long seconds_;
    private final Object info_;

    public ESTimerThread(ESTimer timer, long seconds, Object info)
    {
        timer_ = timer;
        seconds_ = seconds;
        info_ = info;
        setDaemon(true);
    }

    public void run()
    {
        try {
            Thread.sleep(seconds_ * 1000);
        } catch (InterruptedException e) {
            return;
        }
        timer_.tick(info_);
    }
}
