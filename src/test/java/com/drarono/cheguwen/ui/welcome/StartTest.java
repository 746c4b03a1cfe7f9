/*
 * Drives the app's first run through its real activities, one screen at a time. AppRun opens or
 * returns each screen, and clicks and types into it. The guide pages are turned by synthetic
 * swipes, and every screen passes through show. The registration's verify code is read back from
 * StandInServer's store, so the send-code request must have been handled before the code is typed.
 * Result codes of the certify and register screens are passed back by hand with AppRun.back, in
 * the order the stack unwinds.
 */
package com.drarono.cheguwen.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarono.cheguwen.AppRun;
import com.drarono.cheguwen.NewMainActivity;
import com.drarono.cheguwen.R;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.CertifiCateActivity;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.RegistActivity;
import com.drarono.cheguwen.ui.account.UserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The app's start (README "Start the app"): a new install started from its launcher, the guide pages flung
 * through, a first account registered (certification left for later), then the app started again (auto-login).
 * Each screen is printed, and drawn to a PNG under the build folder's screens/ when the host draws
 * (-Drobolectric.graphicsMode=NATIVE; an annotation would give this class a sandbox of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Numbers every screen shown in one test. show increments it before use, so the first screen
     * gets 1.
     */
    private int shown;

    @Before
    public void fresh() {
        AppRun.fresh();
    }

    @Test
    public void firstStartGuidesToLoginRegistersAndTheNextStartLogsInByItself() throws IOException {
        // Drops intents queued by earlier starts, so the first AppRun.next call sees only what the
        // splash started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SplashActivity splash = AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        show(splash);
        FirstLaunchActivity guide = AppRun.next(splash, FirstLaunchActivity.class);
        // Runs three times, for pages 1 to 3. Each pass checks that skip is visible, then swipes
        // to the next page.
        for (int page = 1; page < 4; page++) {
            assertTrue(guide.findViewById(R.id.tv_skip).isShown());
            show(guide);
            fling(guide);
        }
        // Advances the main looper's clock by 500 ms so the pager's scroll finishes before the
        // last page is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue("the enter button on the last page", guide.findViewById(R.id.tv_into).isShown());
        show(guide);
        // A swipe on the last page is what moves the guide on to login here. The enter button
        // itself is never clicked.
        fling(guide);
        LoginActivity login = AppRun.next(guide, LoginActivity.class);
        show(login);

        AppRun.click(login, R.id.tv_regist);
        RegistActivity regist = AppRun.next(login, RegistActivity.class);
        AppRun.type(regist, R.id.et_phone, "13500000001");
        AppRun.click(regist, R.id.tv_send_code);
        // The code arrives asynchronously. The wait ends only when the store holds a non-null code
        // for this number, and the next line reads that same code.
        AppRun.waitFor("the verify code", () -> StandInServer.store().verifyCode("13500000001") != null);
        AppRun.type(regist, R.id.et_verify_code, StandInServer.store().verifyCode("13500000001"));
        AppRun.type(regist, R.id.et_password, "abc123");
        AppRun.click(regist, R.id.cb_select);
        show(regist);
        AppRun.click(regist, R.id.tv_regist);
        CertifiCateActivity certify = AppRun.next(regist, CertifiCateActivity.class);
        show(certify);
        AppRun.click(certify, R.id.tv_yes);
        // Hands certify's result code to regist, then regist's to login, unwinding the stack.
        // Login is asked for the main screen only after it has received regist's result.
        AppRun.back(regist, new Intent(regist, CertifiCateActivity.class), shadowOf(certify).getResultCode(), null);
        AppRun.back(login, new Intent(login, RegistActivity.class), shadowOf(regist).getResultCode(), null);
        NewMainActivity main = AppRun.next(login, NewMainActivity.class);
        show(main);
        // The session's user id must be the id the server store gave the newly registered phone.
        assertEquals(StandInServer.store().userId("13500000001"), UserManager.getInstance().getUserId());

        // A second launch in the same test keeps the saved login, so the splash goes straight to
        // the main screen instead of the guide.
        SplashActivity again = AppRun.open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        show(again);
        show(AppRun.next(again, NewMainActivity.class));
    }

    /** A left swipe across the screen, as a finger gives it. */
    private static void fling(Activity screen) {
        long t = SystemClock.uptimeMillis();
        float y = 200;
        // Four events share the down time t and come 10 ms apart. They move x from 280 to 40 at
        // y=200, a leftward drag of 240 pixels in 30 ms, or 8 pixels per millisecond.
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 120, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 40, y, 0));
        // Runs the queued main-thread work so the page change has taken effect before the caller's
        // next check.
        AppRun.idle();
    }

    /** Prints what the screen shows and, where the host draws, saves a picture of it. */
    private void show(Activity screen) throws IOException {
        // Runs pending work first so the texts and picture reflect the latest state.
        AppRun.idle();
        View root = screen.getWindow().getDecorView();
        int w = screen.getResources().getDisplayMetrics().widthPixels;
        int h = screen.getResources().getDisplayMetrics().heightPixels;
        // Measures and lays out the decor view at exactly the display size, so the bitmap and the
        // views inside it share the same w by h bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        // Gives names like "1-SplashActivity" or "2-FirstLaunchActivity". The counter prefix keeps
        // the files in the order the screens appeared.
        String name = ++shown + "-" + screen.getClass().getSimpleName();
        // Only native graphics mode draws real pixels, so in any other mode just the texts are
        // printed.
        if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
            Bitmap picture = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // Written under the buildDir system property, or target when it is unset, for example
            // target/screens/1-SplashActivity.png.
            File file = new File(System.getProperty("buildDir", "target"), "screens/" + name + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // When a picture was saved, the printed name becomes its file path.
            name = file.getPath();
        }
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        System.out.println("screen " + name + "\n  shows: " + String.join(" | ", texts));
    }

    private static void texts(View view, List<String> out) {
        // Returning here also skips every child, so nothing inside a hidden group is listed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                out.add(text.getText().toString());
            } else if (view instanceof EditText && text.getHint() != null) {
                out.add("[" + text.getHint() + "]");
            }
        }
        // Walks children depth-first in child order, so texts print in layout tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
