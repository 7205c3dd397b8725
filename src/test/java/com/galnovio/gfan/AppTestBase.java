/*
 * Shared set-up and driving helpers for the Robolectric tests: StubServers starts before every
 * test, and the helpers act the way a user would. waitFor pumps the main looper while polling a
 * condition, so work that other threads post back to the main thread gets to run and become
 * visible. next and login build on waitFor to follow activity starts. click idles the looper after
 * each click, so the click's posted work has run before the test checks anything.
 */
package com.galnovio.gfan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.galnovio.gfan.common.LoginActivity;
import com.zalmevik.gfan.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.StubServers;

/** The tests' shared set-up: the stand-in servers run (reseeded for each test), and helpers to drive the app. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startStubServers() throws Exception {
        StubServers.start();
    }

    /** Lets the main looper run the app's round trips until the condition holds (at most 10 s). */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return waitFor(10000, condition);
    }

    /** As waitFor(condition), at most millis. */
    protected static boolean waitFor(long millis, Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so the condition is always tried at
        // least once, even with millis 0; an exception from the condition ends the wait with that
        // exception.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Runs whatever has been posted to the main looper so far; without it, results posted
            // there would never reach the views the condition reads.
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // With the default 10000 ms and 20 ms sleeps, the condition is polled about 500 times
            // at most.
            Thread.sleep(20);
        }
    }

    /** Waits for the activity that the given one starts next and builds it, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        // The result of waitFor is not checked; on timeout, getNextStartedActivity returns null
        // and the check below throws.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        // getNextStartedActivity consumes the intent, so the next call on the same activity sees
        // the following start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        // setup takes the activity through create, start and resume, so its views exist when it is
        // returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Fills the login screen with the stand-ins' user "tester" and this password, and logs in. */
    protected static void fillLogin(LoginActivity login, String password) {
        ((EditText) login.findViewById(R.id.et_username)).setText("tester");
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        click(login, R.id.btn_login);
    }

    /** Logs in on the LoginActivity the screen started; it closes after the market's buy-log sync. */
    protected static LoginActivity login(Activity from, String password) throws Exception {
        LoginActivity login = next(from, LoginActivity.class);
        fillLogin(login, password);
        // Fails the test if the login screen has not called finish within 10 s.
        assertTrue(waitFor(login::isFinishing));
        return login;
    }

    /**
     * Fails with the view id rather than a NullPointerException when the current layout lacks the
     * view.
     */
    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) {
            throw new AssertionError("no view " + id);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
