/*
 * Drives the app through its real screens under Robolectric, against StandInServer started on the
 * port named by the cheguwen.server property. fresh() resets the process-wide state before each
 * test. open() builds a screen and holds back the AsyncTasks it starts during setup until it is
 * shown; settle() then waits until the counted tasks, the app's own threads and the main looper
 * are all idle. started() takes the next intent a screen launched and pauses that screen; next()
 * checks the target class and opens it. launch(), toLogin(), register() and login() chain these
 * into user flows, while SCREENS and PAUSED let shown() resume a covered screen before one of its
 * views is used.
 */
package com.drarono.cheguwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.drarono.cheguwen.engine.location.LocationManager;
import com.drarono.cheguwen.stubserver.StandInServer;
import com.drarono.cheguwen.ui.account.UserManager;
import com.drarono.cheguwen.utils.AppConfigManager;
import com.drarono.cheguwen.utils.ToastManager;
import com.drarono.cheguwen.view.LoadMoreListView;
import com.drarono.cheguwen.ui.account.LoginActivity;
import com.drarono.cheguwen.ui.account.RegistActivity;
import com.drarono.cheguwen.ui.welcome.FirstLaunchActivity;
import com.drarono.cheguwen.ui.welcome.SplashActivity;

import cn.jpush.android.api.JPushInterface;

import com.orhanobut.hawk.Hawk;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Runs the app as a user does: the server stand-in listens on the loopback address that the setting
 * cheguwen.server names (the address the app's ServerConfig uses), the app starts from its launcher, and
 * each screen is opened from the intent the previous one started.
 */
public final class AppRun {

    static {
        try {
            // Runs once, when AppRun is first loaded, so the server is listening before any test
            // calls fresh() or open(). With the default URI, getPort() gives 8900.
            StandInServer.start(URI.create(System.getProperty("cheguwen.server", "http://127.0.0.1:8900")).getPort());
        } catch (Exception e) {
            // A failed start fails class initialisation, so every later use of AppRun in the same
            // JVM fails with NoClassDefFoundError instead of running without a server.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The screens open() started, to pause and resume them; those paused now. */
    private static final Map<Activity, ActivityController<?>> SCREENS = new WeakHashMap<>();
    /**
     * Both are weak-keyed, so screens from earlier tests can be collected. PAUSED.add returns
     * false for a screen already paused, which keeps controller.pause() to one call per covering.
     */
    private static final Set<Activity> PAUSED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * AsyncTasks a screen starts while it comes up, held until it is shown: on a device its first frame is drawn before
     * a reply comes back, and the host would otherwise hand a loopback reply to the screen before it is laid out.
     */
    private static List<Runnable> held;

    /** AsyncTasks handed to the host's pool and not yet through (their results are then on the main looper). */
    private static final AtomicInteger TASKS = new AtomicInteger();

    private AppRun() {
    }

    /**
     * Before each test: the previous test's background work ended and its late replies dropped (they would land
     * in this test's main looper), the stand-in back to its seed data, and the app's process-wide singletons
     * dropped, as a new process would have them (the host gives each test a new application but keeps static
     * fields); then the application's onCreate runs again on those defaults (the host ran it before this method).
     */
    public static void fresh() {
        // The wall-clock limit is 20 seconds, checked on each 10 ms pass.
        long end = System.currentTimeMillis() + 20000;
        // busy(false) leaves the main looper out of the check. Messages the previous test queued
        // there are dropped below rather than run.
        while (busy(false)) {
            assertTrue("timed out waiting for the previous test's background work", System.currentTimeMillis() < end);
            pause(10);
        }
        try {
            // AsyncTask posts results through the handler returned by its private static
            // getMainHandler. Removing all of that handler's callbacks and messages drops
            // onPostExecute deliveries still pending from the previous test.
            Method results = AsyncTask.class.getDeclaredMethod("getMainHandler");
            results.setAccessible(true);
            ((Handler) results.invoke(null)).removeCallbacksAndMessages(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        App.getInstance().getCachedItems().clear();
        // Every AsyncTask execution passes through this executor. It is counted before it runs and
        // uncounted in finally, so TASKS falls back even when the task throws. While open() is
        // building a screen (held is non-null) the task is queued; otherwise it goes to the real
        // pool, where network replies arrive on real threads.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            TASKS.incrementAndGet();
            Runnable counted = () -> {
                try {
                    task.run();
                } finally {
                    TASKS.decrementAndGet();
                }
            };
            if (held != null) held.add(counted); else AsyncTask.THREAD_POOL_EXECUTOR.execute(counted);
        });
        StandInServer.reset();
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the user works the screen by touch
        // Each listed class keeps its singleton in a static field named instance, which is set to
        // null here. A class without such a field stops the test with an AssertionError.
        for (Class<?> c : new Class<?>[] {UserManager.class, LocationManager.class, ToastManager.class,
                AppConfigManager.class, com.feedss.lib.cache.DiskCache.class}) {
            try {
                Field field = c.getDeclaredField("instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // The new application object leaves statics alone, so these AppConfig fields are put back
        // to fixed values by hand.
        AppConfig.accessToken = "";
        AppConfig.tokenRefreshAllowed = true;
        AppConfig.scheduleEnabled = false;
        AppConfig.refreshPending = false;
        AppConfig.reloadClues = true;
        AppConfig.orderSource = 1;
        // Clears the push alias and tags that a previous test's login left behind.
        JPushInterface.alias = null;
        JPushInterface.tags = null;
        Hawk.deleteAll();
        // onCreate runs last, so it sees the nulled singletons, the reset config and the empty
        // Hawk storage.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /**
     * An interrupt becomes an AssertionError, so a waiting loop fails the test instead of carrying
     * on.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Whether the app has work going on: an AsyncTask not yet through (they run on the host's pool, counted), a
     * thread of the app's own still alive, or (when asked) a message due on the main thread.
     */
    private static boolean busy(boolean mainThread) {
        // && binds tighter than ||, so the main looper is consulted only when mainThread is true.
        if (TASKS.get() > 0 || mainThread && !shadowOf(Looper.getMainLooper()).isIdle()) return true;
        // A live thread whose class is in the app's package counts as work. Pool threads running
        // AsyncTasks are not matched here; TASKS covers them.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getName().startsWith("com.drarono.cheguwen.")) return true;
        return false;
    }

    /**
     * Lets the app finish what it started (replies, a token renewal and the calls it replays, background loads),
     * as a user waits for a screen to settle before using it.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 20000;
        while (busy(true)) {
            assertTrue("timed out waiting for the app to finish its work", System.currentTimeMillis() < end);
            // Each pass runs the main-looper messages already due, then sleeps 5 ms so background
            // threads can post more. The loop ends only on a pass where nothing is busy.
            shadowOf(Looper.getMainLooper()).idle();
            pause(5);
        }
    }

    /** Runs what is due on the main thread, moving the host's clock on by a tenth of a second. */
    public static void idle() {
        // Advancing the clock lets delayed posts, such as timed handlers or animation steps, fall
        // due and run on every call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets the app work (network replies arrive on real threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is checked before each advance. The final idle() after it holds runs
        // whatever the arriving reply posted.
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            pause(10);
        }
        idle();
    }

    /** Starts a screen with the given intent, brings it to the front and lets it load. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // held is set before setup(), which takes the screen through create, start and resume, so
        // the tasks those callbacks start are queued.
        held = new ArrayList<>();
        ActivityController<T> controller;
        try {
            controller = Robolectric.buildActivity(screen, intent).setup();
        } finally {
            // The finally block releases the queued tasks in order and resets held even when
            // setup() throws, so later tasks run at once.
            List<Runnable> started = held;
            held = null;
            started.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        }
        // The controller is kept so that pause() and resume() can drive this screen when another
        // covers it.
        SCREENS.put(controller.get(), controller);
        settle();
        return controller.get();
    }

    /** A screen that another covers is paused, as the device does. */
    private static void pause(Activity screen) {
        ActivityController<?> controller = SCREENS.get(screen);
        // Only screens built by open() have a controller; others are never paused here.
        if (controller != null && PAUSED.add(screen)) controller.pause();
    }

    /** A paused screen the user comes back to is resumed, as the device does, and lets load. */
    public static void resume(Activity screen) {
        // A screen that is not paused is left as it is, so shown() on the front screen does
        // nothing. SCREENS has an entry here because pause() only adds screens that have one.
        if (PAUSED.remove(screen)) {
            SCREENS.get(screen).resume();
            settle();
        }
    }

    /** The screen a request started hands its result back: the screen that asked gets it, then comes to the front. */
    public static void back(Activity to, Intent request, int resultCode, Intent data) {
        // The result reaches onActivityResult before the screen is resumed, the same order a
        // device uses.
        shadowOf(to).receiveResult(request, resultCode, data);
        idle();
        resume(to);
    }

    /** The intent that the screen starts next (for a result or not), once it has started one. */
    public static Intent started(Activity from) {
        final ShadowActivity shadow = shadowOf(from);
        // The main looper keeps advancing until the screen has started something;
        // getNextStartedActivity then removes that intent.
        waitFor(from.getClass().getSimpleName() + " to start a screen", () -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        // The launching screen is paused because the new screen now covers it.
        pause(from);
        // startActivityForResult is also recorded in a second queue. When the head of that queue
        // matches the taken intent (filterEquals ignores extras), it is removed too, so a later
        // started() does not see a stale entry.
        ShadowActivity.IntentForResult forResult = shadow.peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent)) {
            shadow.getNextStartedActivityForResult();
        }
        return intent;
    }

    /** Opens the screen that the given screen starts next. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = started(from);
        ComponentName component = intent.getComponent();
        // Only an explicit intent names the class to build.
        assertNotNull("an explicit intent", component);
        assertEquals(expected.getName(), component.getClassName());
        return open(expected, intent);
    }

    /** Starts the app from its launcher and returns the first screen after the splash. */
    public static Activity launch() {
        // Clears the started intents the application has recorded, so started(splash) takes the
        // one this launch produces.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        SplashActivity splash = open(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        Intent intent = started(splash);
        try {
            // The next screen's class is read from the splash's intent, so whichever screen the
            // splash chose is opened.
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** From the launcher to the login screen (skipping the first-launch guide when it shows). */
    public static LoginActivity toLogin() {
        Activity first = launch();
        if (first instanceof FirstLaunchActivity) {
            // The first-launch guide shows a skip control, which leads to the login screen.
            first.findViewById(R.id.tv_skip).performClick();
            return next(first, LoginActivity.class);
        }
        assertTrue("login screen, not " + first, first instanceof LoginActivity);
        return (LoginActivity) first;
    }

    /** Registers a new adviser from the login screen, as a user does, and returns the screen that follows. */
    public static Activity register(LoginActivity login, String phone, String password) {
        click(login, R.id.tv_regist);
        RegistActivity regist = next(login, RegistActivity.class);
        type(regist, R.id.et_phone, phone);
        click(regist, R.id.tv_send_code);
        // The verify code exists only once the server has handled the send request, and it is read
        // from the store rather than from an SMS.
        waitFor("a verify code for " + phone, () -> StandInServer.store().verifyCode(phone) != null);
        type(regist, R.id.et_verify_code, StandInServer.store().verifyCode(phone));
        type(regist, R.id.et_password, password);
        // Ticks the agreement box; click() accepts it because it is Checkable even when no
        // listener reports the tap.
        click(regist, R.id.cb_select);
        click(regist, R.id.tv_regist);
        // Registration may lead to different screens, so the class comes from the intent it
        // started.
        Intent intent = started(regist);
        try {
            return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in from the login screen and returns the main screen. */
    public static NewMainActivity login(LoginActivity login, String phone, String password) {
        type(login, R.id.et_login_name, phone);
        type(login, R.id.et_login_pwd, password);
        click(login, R.id.tv_login);
        return next(login, NewMainActivity.class);
    }

    /** A new adviser registered from the app's start, then the app started again (auto-login): the main screen. */
    public static NewMainActivity newAdviser(String phone) {
        // The saved login makes the second launch go straight to the main screen.
        register(toLogin(), phone, "abc123");
        Activity main = launch();
        assertTrue("main screen, not " + main, main instanceof NewMainActivity);
        return (NewMainActivity) main;
    }

    public static String text(Activity screen, int id) {
        // Unlike type() and click(), this does not require the view to be shown.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into a field of the screen that the user can see. */
    public static void type(Activity screen, int id, String text) {
        type((TextView) screen.findViewById(id), text);
    }

    /** Types into a field that the user can see. */
    public static void type(TextView field, String text) {
        // shown() resumes a paused screen first, so the text lands on a screen that is in front.
        shown(field).setText(text);
    }

    /** Taps a view of the screen that the user can see. */
    public static void click(Activity screen, int id) {
        click(screen.findViewById(id));
    }

    /** Taps a view that the user can see and that is enabled (one that handles taps, or a box that ticks), and lets the main thread run what the tap posted. */
    public static void click(View view) {
        assertTrue(view + " is enabled", shown(view).isEnabled());
        // performClick returns true only when a click listener ran. A Checkable such as a checkbox
        // toggles without one, so it passes as well.
        assertTrue(view.performClick() || view instanceof Checkable);
        idle();
    }

    /** Taps the row at this position (headers counted) of a list the user sees, scrolled to first if it is off the list. */
    /** A fling to the end of a list, its scroll listener told of the fling as the list does. */
    public static void flingToEnd(LoadMoreListView list) {
        // The list receives its scroll states in the order a fling produces them, with the
        // selection moved to the last row in between. The last row is therefore laid out by the
        // time IDLE arrives.
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        list.setSelection(list.getCount() - 1);
        idle();
        list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    public static void pick(AdapterView<?> list, int position) {
        // A row outside the visible range is scrolled to first, and idle() lays it out before it
        // is read.
        if (position < shown(list).getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Children are indexed from the first visible row: with row 3 first on screen, position 5
        // is child 2.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(shown(row), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The view, once it is on the screen for the user to see (visible, with all its parents, in a shown window); its screen, paused, comes back to the front first. */
    public static <V extends View> V shown(V view) {
        assertNotNull("a view", view);
        Context context = view.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) context = ((ContextWrapper) context).getBaseContext();
        if (context instanceof Activity) resume((Activity) context);
        assertTrue(view + " is shown", view.isShown());
        return view;
    }
}
