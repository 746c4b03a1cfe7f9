/*
 * Exercises the personal info screen reached from the mine tab and the screens it opens: the
 * region wheels and job list, real-name certification, bank card binding and modification, and
 * used-car certification. Each test makes an adviser through AppRun, drives the views, then reads
 * the logged-in user's record from StandInServer through user() to check what reached the server.
 * The region, photo, dialog and popup helpers are shared by the tests, and turn is also used by
 * UserInfoActivityTest. Steps that wait on the server go through AppRun.waitFor, since their
 * results appear only after the click has returned.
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
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.view.widget.RegionWheelAdapter;
import com.drarono.cheguwen.view.widget.WheelView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Personal info, certification, bank card and used-car certification (J33-J36), from the mine tab. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** A registered adviser whose real-name certification the stand-in has passed, then the app started again. */
    private static NewMainActivity certifiedAdviser(String phone) {
        AppRun.register(AppRun.toLogin(), phone, "abc123");
        StandInServer.store().certify(StandInServer.store().userId(phone), false);
        return (NewMainActivity) AppRun.launch();
    }

    private static PersonalInfoActivity personalInfo(NewMainActivity main) {
        // Index 3 is the mine tab. Idling lets the tab switch settle before its user-info row is
        // clicked, and next then returns the PersonalInfoActivity that the click started.
        NewMainActivity.getTabHost().setCurrentTab(3);
        AppRun.idle();
        AppRun.click(main, R.id.rl_mine_user_info);
        return AppRun.next(main, PersonalInfoActivity.class);
    }

    private static Map<String, Object> user() {
        // Reads the record of whoever is logged in at the time of the call, so each assertion sees
        // the server's latest values rather than a snapshot.
        return StandInServer.store().user(UserManager.getInstance().getUserId());
    }

    /** Turns a region wheel to the named entry, as a drag does. */
    static void turn(Activity screen, int wheelId, String name) {
        WheelView wheel = AppRun.shown((WheelView) screen.findViewById(wheelId));
        // The wheel gets its adapter only after the regions have loaded, so the lookup waits for
        // it. The scan then matches names exactly and moves the wheel to the first match.
        AppRun.waitFor("the regions", () -> wheel.getAdapter() != null);
        RegionWheelAdapter regions = (RegionWheelAdapter) wheel.getAdapter();
        for (int i = 0; i < regions.getItemsCount(); i++)
            if (regions.getLocation(i).getName().equals(name)) {
                wheel.setCurrentItem(i);
                return;
            }
        // A name missing from the wheel's current list fails the test here, instead of silently
        // leaving the wheel on its previous entry.
        throw new AssertionError("no region " + name);
    }

    private static void region(Activity screen, String province, String city, String district) {
        // Opens the wheels, turns them from province down to district as a user would, then done
        // saves whatever the three wheels show.
        AppRun.click(screen, R.id.rl_user_addrs);
        turn(screen, R.id.country, province);
        turn(screen, R.id.city, city);
        turn(screen, R.id.district, district);
        AppRun.click(screen, R.id.tv_select_done);
    }

    /** The positive button of the dialog on screen. */
    private static void confirm() {
        // Assumes the latest alert is the one just raised. The isShowing check fails the test if
        // that alert was already dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        AppRun.click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static PopupWindow popup() {
        // The latest popup the application has shown. It can be null before any popup appears,
        // which is why the waits check for null before isShowing.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** A photo slot filled as a user does: tap, "from the gallery", the host gives back a picture, then crops it. */
    private static void pickPhoto(Activity screen, int id) throws Exception {
        AppRun.click(screen, id);
        assertTrue(popup().isShowing());
        // The slot opens a popup of picture sources. Its Photo item is the gallery choice, which
        // starts an ACTION_GET_CONTENT intent.
        AppRun.click(popup().getContentView().findViewById(R.id.item_popupwindows_Photo));
        Intent gallery = AppRun.started(screen);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = File.createTempFile("picked", ".png");
        // A 64x48 PNG written to a temp file is the picture handed back through the result's data
        // Uri.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", picture);
        AppRun.back(screen, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Answering the gallery result makes the screen start a crop intent whose EXTRA_OUTPUT
        // names a file. Copying the picture to that path before answering RESULT_OK means the
        // screen finds a real image there.
        Intent crop = AppRun.started(screen);
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        AppRun.back(screen, crop, Activity.RESULT_OK, null);
    }

    @Test
    public void regionTwiceAndJobAreSavedOnTheServer() {
        PersonalInfoActivity info = personalInfo(AppRun.newAdviser("15200000011"));
        // A new adviser has no region yet, so the row shows its prompt.
        assertEquals("请选择常驻地区", text(info, R.id.tv_common_addrs));
        region(info, "广东", "广州", "天河区");
        AppRun.waitFor("the first region saved", () -> "广东广州天河区".equals(text(info, R.id.tv_common_addrs)));
        assertEquals("2065", user().get("city_id"));
        assertEquals("2064", user().get("province_id"));
        region(info, "北京", "北京", "海淀区");
        AppRun.waitFor("the second region saved", () -> "北京北京海淀区".equals(text(info, R.id.tv_common_addrs)));
        assertEquals("8", user().get("area_id"));
        // The local address in UserManager follows the save and joins the province, city and
        // district names as the row shows them.
        assertEquals("北京北京海淀区", UserManager.getInstance().getAddress());

        AppRun.click(info, R.id.rl_user_profession);
        AppRun.waitFor("the jobs", () -> popup() != null && popup().isShowing());
        ListView jobs = (ListView) popup().getContentView().findViewById(R.id.lv_pop);
        AppRun.pick(jobs, 1);
        AppRun.click(popup().getContentView().findViewById(R.id.btn_yes));
        AppRun.waitFor("the job saved", () -> "销售经理".equals(text(info, R.id.tv_profession)));
        assertEquals("2", user().get("job_code"));
    }

    @Test
    public void certificationIsRejectedWithItsReasonThenPassesWhenCorrected() throws Exception {
        PersonalInfoActivity info = personalInfo(AppRun.newAdviser("15200000012"));
        // A region is saved first. With no region set, the certificate row raises a dialog instead
        // of opening the form, as the uncertified test shows.
        region(info, "北京", "北京", "东城区");
        AppRun.waitFor("the region saved", () -> !UserManager.getInstance().getAddress().isEmpty());
        AppRun.click(info, R.id.rl_user_certificate);
        CertifiCateActivity form = AppRun.next(info, CertifiCateActivity.class);
        // The form loads its state from the server. The progress bar going to GONE marks the end
        // of the load, after which the layout for a not-yet-certified adviser is shown.
        AppRun.waitFor("the form", () -> form.findViewById(R.id.progressBar_cetify).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, form.findViewById(R.id.lyt_cetifying).getVisibility());
        AppRun.type(form, R.id.et_username, "王");
        AppRun.type(form, R.id.et_idcard_num, "11010519491231002X");
        // All three photo slots are filled through the gallery-and-crop path before the form is
        // submitted.
        pickPhoto(form, R.id.iv_user_logo);
        pickPhoto(form, R.id.tv_idcard1);
        pickPhoto(form, R.id.tv_idcard2);
        AppRun.click(form, R.id.tv_submit_info);
        AppRun.waitFor("the application sent", form::isFinishing);
        assertEquals("申请已提交", DeviceToast.shownText());
        assertEquals(2, user().get("approval_status"));

        AppRun.click(info, R.id.rl_user_certificate);
        CertifiCateActivity rejected = AppRun.next(info, CertifiCateActivity.class);
        AppRun.waitFor("the rejection", () -> rejected.findViewById(R.id.tv_not_pass_reason).getVisibility() == View.VISIBLE);
        // The reason is shown after a prefix and a line break. The ID number carries over from the
        // earlier application, so only the name is retyped.
        assertEquals("否决原因:\n请填写真实姓名", text(rejected, R.id.tv_not_pass_reason));
        assertEquals("11010519491231002X", text(rejected, R.id.et_idcard_num));
        AppRun.type(rejected, R.id.et_username, "王小明");
        AppRun.click(rejected, R.id.tv_submit_info);
        AppRun.waitFor("the application sent again", rejected::isFinishing);
        assertEquals(3, user().get("approval_status"));

        AppRun.click(info, R.id.rl_user_certificate);
        CertifiCateActivity certified = AppRun.next(info, CertifiCateActivity.class);
        AppRun.waitFor("the certified record", () -> certified.findViewById(R.id.lyt_cetify_succes).getVisibility() == View.VISIBLE);
        assertEquals("王小明", text(certified, R.id.tv_username));
        // The certified layout masks the ID number and keeps only its first and last characters.
        assertEquals("1*************X", text(certified, R.id.tv_idcard_num));
    }

    @Test
    public void uncertifiedAdviserIsAskedToCertifyForACardAndForARegionFirstAndAMalformedIdNumberIsRefused() {
        PersonalInfoActivity info = personalInfo(AppRun.newAdviser("15200000013"));
        // Without certification, the bank card row opens BindBankCardErrorActivity rather than the
        // card form.
        AppRun.click(info, R.id.rl_bind_card);
        AppRun.next(info, BindBankCardErrorActivity.class);
        AppRun.click(info, R.id.rl_user_certificate);
        // With no region saved, the certificate row raises a dialog. Confirming it shows the
        // wheels, and done saves whatever they currently show, without any turning.
        confirm();
        assertEquals(View.VISIBLE, info.findViewById(R.id.rl_wheel).getVisibility());
        AppRun.click(info, R.id.tv_select_done);
        AppRun.waitFor("the region saved", () -> !UserManager.getInstance().getAddress().isEmpty());

        AppRun.click(info, R.id.rl_user_certificate);
        CertifiCateActivity form = AppRun.next(info, CertifiCateActivity.class);
        AppRun.waitFor("the form", () -> form.findViewById(R.id.progressBar_cetify).getVisibility() == View.GONE);
        TextView id = (TextView) form.findViewById(R.id.et_idcard_num);
        AppRun.type(form, R.id.et_username, "王小明");
        // Focus goes into the ID field and then away, and the check runs on leaving it. Idling
        // lets its toast post. A number with a bad check digit is refused, and submit stays
        // disabled.
        id.requestFocus();
        AppRun.type(form, R.id.et_idcard_num, "110105194912310021"); // wrong check digit
        form.findViewById(R.id.et_username).requestFocus();
        AppRun.idle();
        assertEquals("身份证号不合法", DeviceToast.shownText());
        assertFalse(form.findViewById(R.id.tv_submit_info).isEnabled());
    }

    @Test
    public void bankCardIsBoundAndModified() {
        PersonalInfoActivity info = personalInfo(certifiedAdviser("15200000014"));
        AppRun.click(info, R.id.rl_bind_card);
        BindBankCardActivity bind = AppRun.next(info, BindBankCardActivity.class);
        // The bank list comes from the server, and the form preselects the default bank once the
        // list arrives.
        AppRun.waitFor("the banks", () -> "招商银行".equals(text(bind, R.id.tv_bank_name)));
        AppRun.type(bind, R.id.et_card_num, "12345");
        AppRun.click(bind, R.id.tv_yes);
        // A too-short number is refused on the screen itself with a toast, before any dialog.
        assertEquals("银行卡号有误", DeviceToast.shownText());
        AppRun.type(bind, R.id.et_card_num, "6225880112345678");
        AppRun.click(bind, R.id.tv_yes);
        // A valid number raises a confirm dialog. Only after it is confirmed does the binding
        // reach the server and the form finish.
        confirm();
        AppRun.waitFor("the card bound", bind::isFinishing);
        assertEquals("6225880112345678", user().get("bank_card_no"));

        AppRun.click(info, R.id.rl_bind_card);
        BindBankCardActivity bound = AppRun.next(info, BindBankCardActivity.class);
        // With a card bound, the form opens with the number field disabled and its button
        // relabelled. That button leads through another confirm dialog to BindBinkModifyActivity.
        assertEquals("修改", text(bound, R.id.tv_yes));
        assertFalse(bound.findViewById(R.id.et_card_num).isEnabled());
        AppRun.click(bound, R.id.tv_yes);
        confirm();
        Intent modifyIntent = AppRun.started(bound);
        // The started intent is opened by hand as its own activity, so the test can drive it while
        // bound stays underneath.
        BindBinkModifyActivity modify = AppRun.open(BindBinkModifyActivity.class, modifyIntent);
        AppRun.waitFor("the banks", () -> "招商银行".equals(text(modify, R.id.tv_bank_name)));
        AppRun.click(modify, R.id.tv_bank_name);
        ListView banks = (ListView) popup().getContentView().findViewById(R.id.lv_pop);
        // Row 4 of the bank popup is picked, and it replaces the shown bank name at once.
        AppRun.pick(banks, 4);
        assertEquals("中国银行", text(modify, R.id.tv_bank_name));
        AppRun.type(modify, R.id.et_card_num, "6217000011112222333");
        AppRun.click(modify, R.id.tv_yes);
        confirm();
        AppRun.waitFor("the card modified", modify::isFinishing);
        assertEquals("6217000011112222333", user().get("bank_card_no"));
        assertEquals("中国银行", user().get("bank_name"));
        // bound gets back RESULT_CANCELED with no data and still shows the new bank, so it must
        // take the bank from somewhere other than the result.
        AppRun.back(bound, modifyIntent, Activity.RESULT_CANCELED, null);
        assertEquals("中国银行", text(bound, R.id.tv_bank_name));
    }

    @Test
    public void withoutTheDefaultBankInTheListTheAdviserPicksOne() {
        PersonalInfoActivity info = personalInfo(certifiedAdviser("15200000015"));
        // Dropping the default bank from the list leaves the form with no bank preselected.
        // Submitting with only a number is then refused until a bank is picked from the popup, and
        // row 0 becomes the bound bank.
        StandInServer.store().dropBank("CMB");
        AppRun.click(info, R.id.rl_bind_card);
        BindBankCardActivity bind = AppRun.next(info, BindBankCardActivity.class);
        AppRun.type(bind, R.id.et_card_num, "6225880112345678");
        AppRun.click(bind, R.id.tv_yes);
        assertEquals("请填写完整的银行卡信息", DeviceToast.shownText());
        AppRun.click(bind, R.id.tv_bank_name);
        AppRun.pick((ListView) popup().getContentView().findViewById(R.id.lv_pop), 0);
        AppRun.click(bind, R.id.tv_yes);
        confirm();
        AppRun.waitFor("the card bound", bind::isFinishing);
        assertEquals("中国工商银行", user().get("bank_name"));
    }

    @Test
    public void usedCarCertificationSendsFourPhotosEmailAndIntroduction() throws Exception {
        PersonalInfoActivity info = personalInfo(certifiedAdviser("15200000016"));
        // A certified adviser who has never applied sees the not-applied state on this row.
        assertEquals("未申请", text(info, R.id.tv_usedcar_certificate));
        AppRun.click(info, R.id.rl_usedcar_certificate);
        UsedCarCertifiCateActivity form = AppRun.next(info, UsedCarCertifiCateActivity.class);
        // lyt_content becomes visible once the form has finished loading.
        AppRun.waitFor("the form", () -> form.findViewById(R.id.lyt_content).getVisibility() == View.VISIBLE);
        for (int id : new int[]{R.id.iv_info1, R.id.iv_info2, R.id.iv_info3, R.id.iv_info4}) {
            pickPhoto(form, id);
            // Each photo uploads as soon as it is picked, behind a dialog. Waiting for that dialog
            // to close keeps one upload from overlapping the next pick.
            AppRun.waitFor("the upload", () -> !ShadowDialog.getLatestDialog().isShowing());
        }
        AppRun.type(form, R.id.et_introduce, "十年二手车经验");
        AppRun.type(form, R.id.et_mail, "wang@example.com");
        AppRun.click(form, R.id.tv_apply);
        AppRun.waitFor("the application sent", form::isFinishing);
        assertEquals(3, user().get("taoche_certification_state"));
    }
}
