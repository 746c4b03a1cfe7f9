/*
 * Checks UserInfoActivity opened directly after a login: its certification state, the region
 * dialog and wheels, the rank, score and shop rows that open web pages, the job popup and the
 * daily sign-in. It reuses PersonalInfoActivityTest.turn for the wheels and reads saved values
 * back from StandInServer. The last part reopens the screen with the same intent after the server
 * has certified the account. This shows that the sign-in state carries over and the certification
 * state is loaded again.
 */
package com.drarono.cheguwen.ui.account;

import static com.drarono.cheguwen.AppRun.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.web.WebViewActivity;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The older "my info" page (UserInfoFragment in UserInfoActivity), started directly after a login. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    private static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void stateRegionJobSignInAndTheCertificationAndCardEntries() {
        NewMainActivity main = AppRun.newAdviser("15600000002");
        String id = UserManager.getInstance().getUserId();
        Intent start = new Intent(main, UserInfoActivity.class);
        UserInfoActivity info = AppRun.open(UserInfoActivity.class, start);
        assertEquals("未认证", text(info, R.id.tv_certificate_status));
        // The used-car row stays hidden while the account is uncertified.
        assertEquals(View.GONE, info.findViewById(R.id.rl_usedcar_certificate).getVisibility());

        // certification asks for a region first and its dialog opens the region wheels
        AppRun.click(info, R.id.rl_user_certificate);
        // No region is saved yet, so the certificate row raises a dialog, and its positive button
        // shows the wheels.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppRun.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_wheel).getVisibility());
        PersonalInfoActivityTest.turn(info, R.id.country, "广东");
        PersonalInfoActivityTest.turn(info, R.id.city, "广州");
        PersonalInfoActivityTest.turn(info, R.id.district, "天河区");
        AppRun.click(info, R.id.tv_select_done);
        AppRun.waitFor("the region saved", () -> "广东广州天河区".equals(text(info, R.id.tv_common_addrs)));
        Map<String, Object> user = StandInServer.store().user(id);
        assertEquals("2064", user.get("province_id"));
        assertEquals("2065", user.get("city_id"));
        // With a region saved, the same row opens the certification form. The card row still leads
        // to the error screen because the account is not certified.
        AppRun.click(info, R.id.rl_user_certificate);
        AppRun.next(info, CertifiCateActivity.class);
        AppRun.click(info, R.id.rl_bind_card);
        AppRun.next(info, BindBankCardErrorActivity.class);

        // pages[i] is the expected url ending for rows[i], followed by the user id. For the shop
        // row that means the url ends in ?userId= plus the id.
        String[] pages = {"/Integral/mygrade?userId=", "/Integral/MyIntegralList?userId=", "?userId="};
        int[] rows = {R.id.rl_rank, R.id.rl_score, R.id.rl_weishop};
        for (int i = 0; i < 3; i++) {
            AppRun.click(info, rows[i]);
            Intent web = AppRun.started(info);
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertTrue(web.getStringExtra("url"), web.getStringExtra("url").endsWith(pages[i] + id));
        }

        AppRun.click(info, R.id.rl_user_profession);
        AppRun.waitFor("the jobs", () -> popup() != null && popup().isShowing());
        AppRun.pick((ListView) popup().getContentView().findViewById(R.id.lv_pop), 1);
        AppRun.click(popup().getContentView().findViewById(R.id.btn_yes));
        AppRun.waitFor("the job saved", () -> "销售经理".equals(text(info, R.id.tv_profession)));
        assertEquals("2", StandInServer.store().user(id).get("job_code"));

        AppRun.click(info, R.id.btn_sign_in);
        // A successful sign-in relabels the button and raises a confirming toast.
        AppRun.waitFor("the sign-in", () -> "今日已签到".equals(text(info, R.id.btn_sign_in)));
        assertEquals("签到成功", DeviceToast.shownText());
        // opened again the same day: signed already; the state refreshed from the server, which has certified the account meanwhile
        StandInServer.store().certify(id, false);
        UserInfoActivity again = AppRun.open(UserInfoActivity.class, start);
        // The sign-in state is there at once, with no wait, and the button is disabled.
        assertEquals("今日已签到", text(again, R.id.btn_sign_in));
        assertFalse(again.findViewById(R.id.btn_sign_in).isEnabled());
        AppRun.waitFor("the refreshed state", () -> "已认证".equals(text(again, R.id.tv_certificate_status)));
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_usedcar_certificate).getVisibility());
        assertEquals("未申请", text(again, R.id.tv_usedcar_certificate));
    }
}
