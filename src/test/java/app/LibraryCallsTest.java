/*
 * Checks, under Robolectric, small helper calls the app relies on: adding and reading suppressed
 * throwables, setting a periodic job's interval and flex, and the text each enum prints. Each test
 * stands alone. The one that rewrites TrackingEvent.CLICK.name restores it in a finally block, so
 * later tests see the usual text.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.job.JobInfo;
import android.content.ComponentName;

import com.elrito.goldenretrieverwallpaper.LiveWallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.RenderMode;
import app.ads.ScriptSupport;
import app.ads.VisibilityEvent;
import app.tracking.TrackingEvent;
import jobs.JobBuilderCompat;
import jobs.JobInfoCompat;
import throwable.ThrowableCompat;
import throwable.ThrowableSuppressor;
import view.ViewLayer;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * One minute in milliseconds; the job test builds its 60-minute interval and 10-minute flex
     * from it.
     */
    private static final long MINUTE = 60_000L;

    @Test
    public void suppressedThrowablesGoInAndComeOut() {
        Exception main = new Exception("main");
        IllegalStateException extra = new IllegalStateException("extra");
        ThrowableSuppressor.addSuppressed(main, extra);
        // The suppressed throwable comes back as the only entry of the array.
        assertArrayEquals(new Throwable[]{extra}, ThrowableCompat.getSuppressed(main));

        // Failures are swallowed: a throwable can't suppress itself, and null has nothing.
        ThrowableSuppressor.addSuppressed(main, main);
        // After the self-suppression attempt the count is still 1, and the call returned without
        // throwing.
        assertEquals(1, ThrowableCompat.getSuppressed(main).length);
        assertEquals(0, ThrowableCompat.getSuppressed(null).length);
    }

    @Test
    public void periodicJobsTakeIntervalAndFlex() {
        JobInfo.Builder builder = new JobInfo.Builder(1,
                new ComponentName(RuntimeEnvironment.getApplication(), LiveWallpaperService.class));
        // setPeriodic must hand back the same builder it was given, so calls on it can be chained.
        assertSame(builder, JobBuilderCompat.setPeriodic(builder, 60 * MINUTE, 10 * MINUTE));

        JobInfo job = builder.build();
        // The built job keeps 60 and 10 minutes as given. The smallest flex JobInfoCompat reports
        // is 5 minutes, so a 10-minute flex lies above it.
        assertEquals(60 * MINUTE, job.getIntervalMillis());
        assertEquals(10 * MINUTE, job.getFlexMillis());
        assertEquals(5 * MINUTE, JobInfoCompat.getMinFlexMillis());
    }

    @Test
    public void enumsPrintTheirOwnStrings() {
        // These enums print a lower-case or camel-case word rather than their constant name, while
        // VisibilityEvent and ViewLayer print their names as declared.
        assertEquals("html native javascript", RenderMode.HTML + " " + RenderMode.NATIVE + " " + RenderMode.JAVASCRIPT);
        assertEquals("native javascript none", ScriptSupport.NATIVE + " " + ScriptSupport.JAVASCRIPT + " " + ScriptSupport.NONE);
        assertEquals("CLOSE_AD", VisibilityEvent.CLOSE_AD.toString());
        assertEquals("[PARENT_VIEW, OBSTRUCTION_VIEW, UNDERLYING_VIEW]", java.util.Arrays.toString(ViewLayer.values()));
        assertEquals("click invitationAccept", TrackingEvent.CLICK + " " + TrackingEvent.INVITATION_ACCEPTED);

        // name is a writable field that toString returns, so changing it changes the printed text
        // at once; the finally block puts click back for the other tests.
        TrackingEvent.CLICK.name = "tap";
        try {
            assertEquals("tap", TrackingEvent.CLICK.toString());
        } finally {
            TrackingEvent.CLICK.name = "click";
        }
    }
}
