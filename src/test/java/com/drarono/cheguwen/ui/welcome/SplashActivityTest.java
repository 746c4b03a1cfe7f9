/*
 * Checks how the splash screen handles a stored login at start. Without network it shows a dialog
 * and leads to login, and a login stored thirty days ago is dropped. An account disabled on the
 * server is logged out. An unreadable stored login reaches the login screen only once, and pausing
 * and resuming during the splash still starts the next screen once. Each test sets up a stored
 * login through AppRun, then changes the network, the store or the stored data, launches the
 * splash and follows the activities it starts.
 */
package com.drarono.cheguwen.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.drarono.cheguwen.App;
import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.DeviceToast;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.UserManager;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start with a stored login (J2 auto-login's rules): no network, a login older than 30 days, a disabled account. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    /** The splash started from the launcher, once it shows the dialog with this title or message. */
    private static AlertDialog dialog(SplashActivity splash, String text) {
        // Matches the latest alert dialog only while it is showing, and only when its title or its
        // message equals the text, so an earlier or different dialog is ignored.
        Supplier<AlertDialog> shown = () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (text.equals(shadowOf(d).getTitle())
                    || text.equals(shadowOf(d).getMessage())) ? d : null;
        };
        AppRun.waitFor("the dialog " + text, () -> shown.get() != null);
        // Read again after the wait, because the supplier yields null until the dialog matches.
        return shown.get();
    }

    @Test
    public void withoutNetworkTheStoredLoginWaitsAndOneOlderThanThirtyDaysIsDropped() {
        AppRun.newAdviser("13500000031");
        ConnectivityManager net = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = net.getActiveNetworkInfo();
        // Clearing the active network info makes the app see no connection. The original is kept
        // so it can be restored.
        shadowOf(net).setActiveNetworkInfo(null);
        SplashActivity splash = AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // The negative button of the no-network dialog leads to login with a toast and leaves no
        // active session.
        AppRun.click(dialog(splash, "网络不可用，请检查网络设置").getButton(DialogInterface.BUTTON_NEGATIVE));
        AppRun.next(splash, LoginActivity.class);
        assertEquals("网络未连接", DeviceToast.shownText());
        assertFalse(UserManager.getInstance().isLoggedIn());

        shadowOf(net).setActiveNetworkInfo(connected);
        // With the network back, a plain launch reaches the main screen, so the stored login was
        // kept through the offline start.
        assertTrue(AppRun.launch() instanceof NewMainActivity);

        // Stores the time key as exactly 30 days before now in milliseconds: 30 × 24 × 3600 × 1000
        // = 2,592,000,000. The L keeps this in long arithmetic, because the product exceeds the
        // int maximum of 2,147,483,647.
        App.getDataManager().put("time", String.valueOf(System.currentTimeMillis() - 30L * 24 * 3600 * 1000));
        assertTrue(AppRun.launch() instanceof LoginActivity);
        assertFalse(UserManager.getInstance().isLoggedIn());
        // Dropping the old login empties the stored data entry.
        assertEquals("", App.getDataManager().get("data", ""));
    }

    @Test
    public void anAccountDisabledOnTheServerIsLoggedOutAtTheNextStart() {
        AppRun.newAdviser("13500000032");
        // Disables the adviser on the server store, which the splash finds when it checks the
        // stored login.
        StandInServer.store().disable(UserManager.getInstance().getUserId());
        SplashActivity splash = AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        AppRun.click(dialog(splash, "该账号已被禁用！").getButton(DialogInterface.BUTTON_NEGATIVE));
        AppRun.next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("", App.getDataManager().get("data", ""));
    }

    @Test
    public void aStoredLoginThatCannotBeReadLeadsToTheLoginScreenOnce() {
        AppRun.toLogin();
        // Stores a value under data that cannot be read as a login.
        App.getDataManager().put("data", "x");
        // Clears the activities started so far, so the next() and null checks below see only what
        // the splash starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SplashActivity splash = AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        AppRun.next(splash, LoginActivity.class);
        // Idling three more seconds lets any delayed start run. None may follow the first login
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leavingAndComingBackDuringTheSplashStartsTheNextScreenOnce() {
        AppRun.toLogin();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // setup() takes the splash through create, start and resume. The pause and resume below
        // then stand for a brief visit to another app.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        AppRun.settle();
        splash.pause().resume(); // the user looks at another app for a moment
        AppRun.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first poll must be the login screen and the second must be null, so exactly one
        // screen was started.
        assertEquals(LoginActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }
}
