/*
 * Checks JSONStructProtocal's config structs through a full trip: one instance is filled by
 * reflection, written with toJSONString, parsed into a fresh instance with parseJSON, and both are
 * compared by a reflective dump. fill gives every public field a distinct value, so a field that
 * is dropped, swapped or narrowed changes the dump. A second test checks that a reply without the
 * struct's own top-level object is refused. It also checks that week schedules hold eight empty
 * days and that a reply naming fewer days keeps all eight.
 */
package object.p2pipcam.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import object.p2pipcam.bean.JSONStructProtocal.IPCNetTimerCfg_st;
import object.p2pipcam.bean.JSONStructProtocal.Struct;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONStructProtocalTest {
    /**
     * The structs are inner classes, so each one is created through this outer instance with
     * p.new.
     */
    private final JSONStructProtocal p = new JSONStructProtocal();
    /**
     * A shared counter, so no two filled fields get the same value.
     */
    private int n;

    @Test
    public void settingsSurviveToJSONStringThenParseJSON() throws Exception {
        // The key is the top-level object name that toJSONString must write and parseJSON must
        // find.
        roundTrip("Audio", p.new IPCNetAudioCfg_st(), p.new IPCNetAudioCfg_st());
        roundTrip("Md", p.new IPCNetMdAlarmCfg_st(), p.new IPCNetMdAlarmCfg_st());
        roundTrip("RecCfg", p.new IPCNetRecordCfg2_st(), p.new IPCNetRecordCfg2_st());
        roundTrip("CloudStorage", p.new IPCNetCloudStorageCFG_st(), p.new IPCNetCloudStorageCFG_st());
    }

    @Test
    public void replyWithoutItsObjectIsRefusedAndSchedulesHaveEightDays() throws Exception {
        JSONStructProtocal.IPCNetCloudStorageCFG_st cloud = p.new IPCNetCloudStorageCFG_st();
        // Both calls return false: one reply has no object at all, and the other carries a
        // different struct's object.
        assertFalse(cloud.parseJSON(new JSONObject("{\"ret\":0}")));
        assertFalse(p.new IPCNetRecordCfg2_st().parseJSON(new JSONObject("{\"CloudStorage\":{}}")));

        for (IPCNetTimerCfg_st[] week : Arrays.asList(cloud.Week, p.new IPCNetMdAlarmCfg_st().Week, p.new IPCNetRecordCfg2_st().RecTime)) {
            assertEquals(8, week.length);
            for (IPCNetTimerCfg_st day : week) assertTrue(day.Period.isEmpty());
        }
        assertTrue(p.new IPCNetMdAlarmCfg_st().md.Area.BitMask.length >= 6);
        // a reply with fewer days fills those and leaves the array 8 long
        assertTrue(cloud.parseJSON(new JSONObject("{\"CloudStorage\":{\"Week\":[{\"Enable\":true,\"Period\":[{\"Start\":80000,\"End\":235959}]}]}}")));
        assertEquals(8, cloud.Week.length);
        assertEquals(80000, cloud.Week[0].Period.get(0).Start);
        assertTrue(cloud.Week[1].Period.isEmpty());
    }

    private void roundTrip(String key, Struct a, Struct b) throws Exception {
        fill(a);
        JSONObject json = new JSONObject(a.toJSONString());
        assertTrue(key, json.has(key));
        assertTrue(key, b.parseJSON(json));
        assertEquals(key, dump(a), dump(b));
    }

    /** Gives every public field (nested structs, timers and their periods too) a value unlike its default. */
    private void fill(Object s) throws Exception {
        for (Field f : s.getClass().getFields()) {
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(s, ++n);
            else if (t == long.class) f.setLong(s, 5000000000L + ++n);
            else if (t == boolean.class) f.setBoolean(s, true);
            else if (t == String.class) f.set(s, "s" + ++n);
            else if (t == String[].class) f.set(s, new String[] {"a" + ++n, "b"});
            else if (t == int[].class) {
                // Keeps the default array length but at least 2. 0xffffffff is -1 as an int, with
                // all 32 bits set.
                int[] v = new int[Math.max(2, ((int[]) f.get(s)).length)];
                for (int i = 0; i < v.length; i++) v[i] = ++n;
                v[0] = 0xffffffff;
                f.set(s, v);
            } else if (t.isArray()) {
                // Struct arrays are filled element by element, using the elements each struct
                // already created.
                for (Object o : (Object[]) f.get(s)) fill(o);
            } else if (List.class.isAssignableFrom(t)) {
                // Each schedule list gets one period whose Start comes from the counter and whose
                // End is 235959.
                IPCNetPeriod_st period = new IPCNetPeriod_st();
                period.Start = ++n;
                period.End = 235959;
                ((List<IPCNetPeriod_st>) f.get(s)).add(period);
            } else fill(f.get(s));
        }
    }

    private static String dump(Object s) throws Exception {
        // Turns a value into text: lists and arrays become their elements inside braces, and
        // objects become name=value for each public field in getFields order.
        if (s == null || s instanceof String || s instanceof Number || s instanceof Boolean) return String.valueOf(s);
        if (s instanceof int[]) return Arrays.toString((int[]) s);
        if (s instanceof Object[]) return dump(Arrays.asList((Object[]) s));
        StringBuilder b = new StringBuilder();
        if (s instanceof List) for (Object o : (List<?>) s) b.append(dump(o)).append(',');
        else for (Field f : s.getClass().getFields()) b.append(f.getName()).append('=').append(dump(f.get(s))).append(' ');
        return "{" + b + "}";
    }
}
