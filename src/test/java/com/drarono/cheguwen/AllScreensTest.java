/*
 * Runs a Robolectric test over the screens for a logged-in adviser. It builds intents from the
 * activities' static factories and checks that each intent targets an activity the manifest
 * declares. It then starts every declared activity with each of its intents, or with a bare intent
 * when none is listed, and waits until the AsyncTask pool and the main looper are idle. Failures
 * are collected with the activity, its extras and the stack trace, and one assertion reports them
 * all, so one broken screen does not hide the others.
 */
package com.drarono.cheguwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.ViewGroup;

import com.drarono.cheguwen.bean.CarBrand;
import com.drarono.cheguwen.bean.CarSeries;
import com.drarono.cheguwen.bean.City;
import com.drarono.cheguwen.bean.TopicList;
import com.drarono.cheguwen.bean.UsedCarClientBean;
import com.drarono.cheguwen.config.ServerConfig;
import com.drarono.cheguwen.utils.JsonUtils;
import com.drarono.cheguwen.ui.account.*;
import com.drarono.cheguwen.ui.contacts.*;
import com.drarono.cheguwen.ui.orders.*;
import com.drarono.cheguwen.ui.price.*;
import com.drarono.cheguwen.ui.share.ShareDialogActivity;
import com.drarono.cheguwen.ui.usedcar.*;
import com.drarono.cheguwen.ui.web.WebViewActivity;
import com.drarono.cheguwen.ui.welcome.FirstLaunchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Every activity the manifest declares starts (created, started, resumed, its layout inflated, its first replies
 * handled) for a logged-in adviser, with the extras its factory gives; MainActivity (an ActionBarActivity) so runs
 * under the app's AppCompat theme.
 */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void everyDeclaredScreenStartsWithTheExtrasItsFactoryGives() throws Exception {
        NewMainActivity main = AppRun.newAdviser("13300000001");
        Context c = main;
        UsedCarClientBean clue = new UsedCarClientBean();
        TopicList topic = new TopicList();
        topic.setTopic_id(1);
        topic.setAsk_id(1);
        // Clears the recorded started activities, so the next one recorded comes from the
        // CommonActivity.start call below.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        CommonActivity.start(c, "车顾问社区", CommunityFragment.class);
        // the pickers without a factory get what the screen before them puts in (SelectBrandActivity, SelectSeriesActivity)
        CarBrand brand = JsonUtils.fromJson("{\"mbrand_id\":\"1\",\"mbrand_name\":\"奥迪\"}", CarBrand.class);
        City city = JsonUtils.fromJson("{\"city_id\":\"2\",\"city_name\":\"北京\"}", City.class);
        CarSeries serial = JsonUtils.fromJson("{\"serial_id\":\"101\",\"serial_name\":\"A4L\"}", CarSeries.class);
        // Keyed by target class name and holding lists, since one activity can take several
        // intents, as PersonalCommonActivity does with 1 through 4.
        Map<String, List<Intent>> intents = new HashMap<>();
        for (Intent i : Arrays.asList(MainActivity.createIntent(c), NewMainActivity.createIntent(c),
                FirstLaunchActivity.newIntent(c), BindBankCardActivity.newIntent(c), BindBankCardErrorActivity.newIntent(c),
                BindBinkModifyActivity.createIntent(c), CertifiCateActivity.createIntent(c, 1001),
                CustomServiceActivity.createIntent(c), LoginActivity.createIntent(c), PersonalCommonActivity.createIntent(c, 1),
                PersonalCommonActivity.createIntent(c, 2), PersonalCommonActivity.createIntent(c, 3),
                PersonalCommonActivity.createIntent(c, 4), PersonalInfoActivity.newIntent(c), SelectCarActivity.createIntent(c),
                UsedCarCertifiCateActivity.createIntent(c), UserEventActivity.createIntent(c),
                ContactSelectActivty.createIntent(c, "1"), ContactsAddActivity.createIntent(c, null, "0"),
                RecommendContactActivity.newIntent(c, "", 119), CitySelectActivity.createIntent(c),
                OrderDetailActivity.createIntent(c, "1"), OrderSearchAccountActivity.createIntent(c),
                ShopOrderDetailActivity.createIntent(c, "1"), AnswerDetailActivity.createIntent(c, 1),
                BookDetailActivity.createIntentWithId(c, 101, 1), ClueDetailActivity.createIntent(c, topic),
                AppRun.started(main), CreateScheduleActivity.createIntent(c, 101, 1),
                ShareDialogActivity.createIntent(c, "101", "A4", ServerConfig.apiHost + "/", 2),
                UsedCarOrderCreateActivity.createIntent(c, clue), UsedCarSearchResultShowActivity.createIntent(c, clue, clue),
                UsedCarReserveDetailActivity.createIntentWithClueId(c, 201, 1), UsedCarSearchConditionActivity.createIntent(c, 2),
                UsedCarSearchActivity.createIntent(c, clue, clue), UsedCarSelectBrandActivity.createIntent(c),
                UsedCarSelectCityActivity.newIntent(c, new City()), UsedCarOrderDetailActivity.createIntent(c, "1"),
                WebViewActivity.createIntent(c, 8, ServerConfig.apiHost + "/"),
                new Intent(c, SelectSeriesActivity.class).putExtra("brand", brand).putExtra("city", city),
                new Intent(c, SelectStyleActivity.class).putExtra("brand", brand).putExtra("city", city).putExtra("serial", serial),
                new Intent(c, UsedCarSelectSeriesActivity.class).putExtra("brand", brand))) {
            intents.computeIfAbsent(i.getComponent().getClassName(), k -> new ArrayList<>()).add(i);
        }

        ActivityInfo[] declared = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(c.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> names = new ArrayList<>();
        for (ActivityInfo info : declared) names.add(info.name);
        // Fails if any factory-built intent targets an activity the manifest does not declare.
        assertTrue(names.containsAll(intents.keySet()));
        // Cast so the test can read how many AsyncTask pool threads are busy.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        StringBuilder failed = new StringBuilder();
        for (ActivityInfo info : declared) {
            Class<? extends Activity> screen = Class.forName(info.name).asSubclass(Activity.class);
            // A declared activity with no listed intent starts with a bare explicit intent.
            for (Intent intent : intents.getOrDefault(info.name, Arrays.asList(new Intent(c, screen)))) {
                try {
                    // setup drives the activity through create, start, post-create, resume and
                    // visible.
                    Activity a = Robolectric.buildActivity(screen, intent).setup().get();
                    AppRun.waitFor(info.name + "'s first replies",
                            () -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
                    // An empty content view means no layout was set.
                    if (((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() == 0) {
                        failed.append(info.name + ": no layout\n");
                    }
                } catch (Throwable e) {
                    StringWriter trace = new StringWriter();
                    e.printStackTrace(new PrintWriter(trace));
                    failed.append(info.name + " " + intent.getExtras() + ": " + trace + "\n");
                }
            }
        }
        // Comparing against the empty string puts every collected failure into the assertion
        // message.
        assertEquals("", failed.toString());
    }
}
