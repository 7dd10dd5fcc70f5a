/*
 * Checks three dialogs on a plain Robolectric activity without the rest of the app.
 * MainSettingDialog's second menu row changes with the camera status, and so does what its
 * listener receives. MessageDialog passes its checkbox state and its OK click to the given
 * listeners, then closes. LuUpdateDialog, given update info with no download address, shows the
 * download-failed tip when confirmed and closes a short time later.
 */
package object.p2pipcam.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.dorsavik.p2pclient.R;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    @Test
    public void deviceMenuOffersRemoteVideoOnlyToAConnectedCamera() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int[] got = new int[2];
        // Status 2 and status 0 are tried in turn with the same host activity.
        for (int status : new int[] {2, 0}) {
            MainSettingDialog dialog = new MainSettingDialog(activity, 1080, 1920, status);
            dialog.setOnClickListener((which, count) -> { got[0] = which; got[1] = count; });
            dialog.show();
            ViewGroup menu = (ViewGroup) dialog.findViewById(R.id.main_setting_menu);
            // Clicking the second row closes the dialog. With status 2 the row reads remote video
            // and the listener gets (1, 3); with status 0 it reads delete camera and the listener
            // gets (1, 2).
            menu.getChildAt(1).performClick();
            assertFalse(dialog.isShowing());
            assertEquals(1, got[0]);
            assertEquals(status == 2 ? 3 : 2, got[1]);
            assertEquals(activity.getString(status == 2 ? R.string.main_setting_remote_video
                    : R.string.main_setting_delete_camera), ((android.widget.TextView) menu.getChildAt(1)).getText());
        }
    }

    @Test
    public void messageDialogReportsItsCheckAndOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] state = new boolean[2];
        // The checkbox starts unchecked, so one click makes the check listener receive true. The
        // OK listener sets the second flag.
        MessageDialog.showCustomMessage(activity, R.string.main_setting_remote_video, false, R.string.main_setting_delete_camera,
                (b, checked) -> state[0] = checked, v -> state[1] = true, null);
        Dialog message = ShadowDialog.getLatestDialog();
        ((CheckBox) message.findViewById(R.id.message_dialog_check)).performClick();
        message.findViewById(R.id.message_dialog_ok).performClick();
        assertTrue(state[0]);
        assertTrue(state[1]);
        assertFalse(message.isShowing());
    }

    @Test
    public void anAppUpdateWithoutItsDownloadAddressFailsAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The update info has ver and desc_en but no downloadurl.
        LuUpdateDialog dialog = new LuUpdateDialog.Builder(activity, new JSONObject("{\"ver\":\"9.9\",\"desc_en\":\"Faster\"}"),
                LuUpdateDialog.LuUpdateDialogType_app).create();
        dialog.show();
        dialog.findViewById(R.id.confirm_button).performClick();
        assertEquals(activity.getString(R.string.global_download_apk_failed_tip),
                ((TextView) dialog.findViewById(R.id.detail_textview)).getText().toString());
        // Moves the main looper's clock forward 1.5 s; by then the dialog has closed itself.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
    }
}
