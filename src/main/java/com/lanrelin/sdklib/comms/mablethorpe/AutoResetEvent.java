/*
 * A single-waiter signal built on one monitor: set opens it, waitOne consumes the opening, and
 * reset closes it without waking anyone.
 */
package com.lanrelin.sdklib.comms.mablethorpe;

/**
 * A signal that releases one wait and then closes again by itself.
 */
public class AutoResetEvent {
    private final Object mMonitor = new Object();
    private boolean mOpen;

    public AutoResetEvent(boolean open) {
        mOpen = open;
    }

    /**
     * Waits up to timeout ms for set(). Returns false when the time ran out. Either way the event
     * is closed again on return.
     */
    public boolean waitOne(long timeout) throws InterruptedException {
        synchronized (mMonitor) {
            // The deadline is fixed once, so early or spurious wakeups only shorten the remaining
            // wait and never extend the total.
            long end = System.currentTimeMillis() + timeout;
            while (!mOpen) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                mMonitor.wait(left);
            }
            boolean signalled = mOpen;
            // Closing here makes each set release at most one wait, and it also clears an opening
            // that arrived just after the time ran out.
            mOpen = false;
            return signalled;
        }
    }

    public void set() {
        synchronized (mMonitor) {
            mOpen = true;
            // notify rather than notifyAll wakes a single waiter, which matches the one release
            // per set.
            mMonitor.notify();
        }
    }

    public void reset() {
        synchronized (mMonitor) {
            mOpen = false;
        }
    }
}
