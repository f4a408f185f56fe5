/*
 * Forwards interval and flex milliseconds to the builder's setPeriodic and returns the builder, so
 * calls can be chained.
 */
package jobs;

import android.app.job.JobInfo;

public final class JobBuilderCompat {

    public static JobInfo.Builder setPeriodic(JobInfo.Builder builder, long intervalMillis,
                                              long flexMillis) {
        return builder.setPeriodic(intervalMillis, flexMillis);
    }

}
