package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import com.dorsavik.p2pclient.R;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

    @Test
    public void pullToRefreshRowsFollowTheHeaderAndAPullCallsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PullToRefreshListview list = new PullToRefreshListview(activity, null);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new String[] {"cam0", "cam1"}));
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.getAdapter().isEnabled(0));
        View row = list.getChildAt(1);
        assertEquals("cam0", ((TextView) row).getText());
        assertEquals(1, list.getPositionForView(row)); // the device page reads item position - 1

        final int[] refreshed = {0};
        list.setOnRefreshListener(() -> refreshed[0]++);
        TextView header = list.findViewById(R.id.pull_to_refresh_text);
        float pull = 200 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 5 + pull, 0));
        assertEquals(activity.getString(R.string.pull_to_refresh_release), header.getText().toString());
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 5 + pull, 0));
        assertEquals(1, refreshed[0]);
        assertEquals(View.VISIBLE, header.getVisibility());
        list.onRefreshComplete();
        assertEquals(View.GONE, header.getVisibility());
    }

    @Test
    public void timeButtonWaitsItsLengthAlsoAcrossANewScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TimeButton button = new TimeButton(activity, null);
        button.setText("Send");
        button.onCreate(null);
        button.setLenght(3000);
        button.startTime();
        assertFalse(button.isEnabled());
        assertEquals(activity.getString(R.string.time_button_seconds_left, 3), button.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.time_button_seconds_left, 2), button.getText().toString());

        button.onDestroy();
        TimeButton again = new TimeButton(activity, null);
        again.setText("Send");
        again.onCreate(null);
        assertFalse(again.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(again.isEnabled());
        assertEquals("Send", again.getText().toString());
    }

    @Test
    public void audioPlayerWritesQueuedPcmToTheAudioTrack() throws Exception {
        final AtomicInteger written = new AtomicInteger();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> written.addAndGet(data.length);
        ShadowAudioTrack.addAudioDataListener(listener);
        try {
            CustomBuffer buffer = new CustomBuffer();
            AudioPlayer player = new AudioPlayer(buffer);
            player.AudioPlayStart();
            assertTrue(player.isAudioPlaying());
            for (int i = 0; i < 3; i++) {
                CustomBufferData block = new CustomBufferData();
                block.head = new CustomBufferHead();
                block.head.length = 320;
                block.data = new byte[320];
                buffer.addData(block);
            }
            for (int i = 0; i < 200 && written.get() < 960; i++) {
                Thread.sleep(10);
            }
            player.AudioPlayStop();
            assertFalse(player.isAudioPlaying());
            assertEquals(960, written.get());
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }
}
