/*
 * Measures elapsed wall-clock milliseconds from a start point that the first mark() sets, and also
 * from the latest mark(). reset() clears both points so the next mark() starts a new run.
 */
package tv.belsario.sdkutils;

import java.util.Calendar;

public class Profiler {
    private long mStartTime;
    private long mMarkTime;

    public void reset() {
        mStartTime = 0;
        mMarkTime = 0;
    }

    public void mark() {
        mMarkTime = Calendar.getInstance().getTimeInMillis();

        // Only the first mark after construction or reset() sets the start; later marks move only
        // mMarkTime.
        if (mStartTime == 0)
            mStartTime = mMarkTime;
    }

    public int getTimeSinceStart() {
        long currTime = Calendar.getInstance().getTimeInMillis();

        if (currTime > mStartTime)
            return (int) Math.ceil(currTime - mStartTime);
        else
            return 0;
    }

    public int getTimeSinceMark() {
        long currTime = Calendar.getInstance().getTimeInMillis();

        if (currTime > mMarkTime)
            return (int) Math.ceil(currTime - mMarkTime);
        else
            return 0;
    }
}
