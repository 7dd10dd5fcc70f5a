package com.dorsavik.p2pclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cloudstub.CloudServer;

import object.p2pipcam.utils.LuDefaultSetting;
import object.p2pipcam.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The account and app screens with the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private static final String DEMO = "demo@p2pclient.example";

	@Before
	public void start() throws Exception {
		Wait.recordConsole();
		CloudServer.start();
	}

	@After
	public void stop() {
		CloudServer.stop();
		Wait.stopRecording();
	}

	@Test
	public void registerTakesOnlyTheCodeTheServerSent() throws Exception {
		Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(reg, R.id.reg_email, "new@p2pclient.example");
		reg.findViewById(R.id.get_verify_code_tv).performClick();
		String code = Wait.code("new@p2pclient.example");
		type(reg, R.id.reg_password, "pass1234");
		type(reg, R.id.password_again_et, "pass1234");
		type(reg, R.id.verify_code_et, code + "0");
		reg.findViewById(R.id.register_btn).performClick();
		Wait.until(() -> Wait.message().startsWith(reg.getString(R.string.register_fail)));

		type(reg, R.id.verify_code_et, code);
		reg.findViewById(R.id.register_btn).performClick();
		Wait.until(reg::isFinishing);
		assertEquals(200, (int) BridgeService.mSelf.loginServer("new@p2pclient.example", "pass1234"));
	}

	@Test
	public void forgetSetsANewPasswordWithTheSentCode() throws Exception {
		Activity forget = Robolectric.buildActivity(ForgetActivity.class,
				new Intent().putExtra("username", DEMO)).setup().get();
		type(forget, R.id.forget_email, DEMO);
		forget.findViewById(R.id.forget_send).performClick();
		type(forget, R.id.verification_et, Wait.code(DEMO));
		type(forget, R.id.new_pwd_et, "fresh5678");
		type(forget, R.id.new_pwd_confirm_et, "fresh5678");
		forget.findViewById(R.id.bt_forget_next).performClick();
		Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && forget.getString(R.string.set_new_pwd_success)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertFalse(forget.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Wait.until(forget::isFinishing);
		assertEquals(400, (int) BridgeService.mSelf.loginServer(DEMO, "demo1234"));
		assertEquals(200, (int) BridgeService.mSelf.loginServer(DEMO, "fresh5678"));
	}

	@Test
	public void anAccountPickedAfterAFailedLoginFillsInItsOwnPassword() throws Exception {
		LuDefaultSetting.setNeedShowPrivacy(RuntimeEnvironment.getApplication(), false);
		PrefUtils.setString(RuntimeEnvironment.getApplication(), "UserList", "[{\"usr\":\"" + DEMO
				+ "\",\"pwd\":\"demo1234\"},{\"usr\":\"other@p2pclient.example\",\"pwd\":\"other99\"}]");
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_user, DEMO);
		type(login, R.id.login_password, "wrong");
		login.findViewById(R.id.bt_login).performClick();
		Wait.until(() -> Wait.message().equals(login.getString(R.string.err_username_or_pwd_invalid)));
		login.findViewById(R.id.change_tv).performClick();
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		assertEquals("other@p2pclient.example", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
		assertEquals("other99", ((EditText) login.findViewById(R.id.login_password)).getText().toString());
	}

	@Test
	public void privacyLoadsTheAgreementOrThePolicy() {
		for (int type : new int[] {1, 2}) {
			Activity page = Robolectric.buildActivity(PrivacyActivity.class,
					new Intent().putExtra("type", type)).setup().get();
			String url = shadowOf((WebView) page.findViewById(R.id.privacy_webview)).getLastLoadedUrl();
			assertTrue(url, url.endsWith(type == 1 ? "UserAgreementEn.html" : "PrivacyPolicyEn.html"));
			assertEquals(page.getString(type == 1 ? R.string.lu_privacy_dialog_key_service : R.string.lu_privacy_dialog_key_privacy),
					((TextView) page.findViewById(R.id.tv_camera_setting)).getText().toString());
		}
	}

	@Test
	public void generalSettingShowsAndSwitchesTheAccountsPush() throws Exception {
		BridgeService.mSelf.loginServer(DEMO, "demo1234");
		Activity general = Robolectric.buildActivity(AppGeneralSettingActivity.class).setup().get();
		ListView list = (ListView) general.findViewById(R.id.listview);
		Wait.until(() -> switcher(list) == R.drawable.btn_enable);
		list.findViewById(R.id.switcher_imageview).performClick();
		Wait.until(() -> switcher(list) == R.drawable.btn_disable);
		assertFalse(BridgeService.mSelf.checkPushState());
	}

	private static int switcher(ListView list) {
		ImageView view = (ImageView) list.findViewById(R.id.switcher_imageview);
		return view == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}
}
