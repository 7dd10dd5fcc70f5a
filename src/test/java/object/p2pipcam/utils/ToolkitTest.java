package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.dorsavik.p2pclient.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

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
}
