/*
 * Checks how TimerDurationListAdapter suggests a new period for one day's schedule and how it
 * keeps the list it was given. Times are HHMMSS integers from 0 to 235959. The suggestion fills
 * the longest free stretch, or is null when the day is full. Added periods are kept sorted by
 * start, and deletion refuses to remove the last one.
 */
package object.p2pipcam.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import object.p2pipcam.bean.IPCNetPeriod_st;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimerDurationListAdapterTest {

    @Test
    public void newPeriodsFillTheLongestFreeStretchAndTheLastOneStays() {
        List<IPCNetPeriod_st> day = new ArrayList<>();
        TimerDurationListAdapter adapter = new TimerDurationListAdapter(RuntimeEnvironment.getApplication(), day);

        // With no periods, the suggestion is the whole day, from 0 to 235959.
        IPCNetPeriod_st whole = adapter.getMostLikelyDurationSetting();
        assertEquals(0, whole.Start);
        assertEquals(235959, whole.End);
        adapter.AddTimerDuration(whole);
        assertSame(whole, day.get(0));
        assertNull(adapter.getMostLikelyDurationSetting());

        // The stored object is changed in place, and the next suggestion sees the change because
        // the adapter works on this same list.
        whole.End = 75959; // 00:00-07:59 taken, from 08:00 free
        IPCNetPeriod_st rest = adapter.getMostLikelyDurationSetting();
        assertEquals(80000, rest.Start);
        assertEquals(235959, rest.End);

        IPCNetPeriod_st noon = new IPCNetPeriod_st();
        noon.Start = 120000;
        noon.End = 125959;
        adapter.AddTimerDuration(noon);
        // With 0–75959 and 120000–125959 taken, the free stretches are 080000–115959 (4 h) and
        // 130000–235959 (11 h), so the longer one is chosen.
        IPCNetPeriod_st longest = adapter.getMostLikelyDurationSetting();
        assertEquals(130000, longest.Start);
        assertEquals(235959, longest.End);
        adapter.AddTimerDuration(longest);
        IPCNetPeriod_st morning = adapter.getMostLikelyDurationSetting();
        assertEquals(80000, morning.Start);
        assertEquals(115959, morning.End);
        adapter.AddTimerDuration(morning);
        assertEquals(4, adapter.getCount());
        // morning was added last but sits at index 1, after the 0 period.
        assertSame(morning, day.get(1)); // kept in order of start

        assertTrue(adapter.delTimeDurationItem(3));
        assertTrue(adapter.delTimeDurationItem(0));
        assertTrue(adapter.delTimeDurationItem(0));
        // Three deletions succeed; the fourth is refused, so one period always remains.
        assertFalse(adapter.delTimeDurationItem(0));
        assertEquals(1, day.size());
    }
}
