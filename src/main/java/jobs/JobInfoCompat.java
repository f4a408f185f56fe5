/*
 * Returns the platform's minimum periodic-job flex window in milliseconds, unchanged.
 */
package jobs;

import android.app.job.JobInfo;

public final class JobInfoCompat {

    public static long getMinFlexMillis() {
        return JobInfo.getMinFlexMillis();
    }
}
