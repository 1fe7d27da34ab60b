package com.weldalor.viajesdeakpay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalor.viajesdeakpay.Offers.OffersActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against a fresh agency API stand-in (stubs/api_server.py) per test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The requests the stand-in handled, one line each: "METHOD path body". */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    private Process _server;

    @Before
    public void startApi() throws Exception {
        // Each test gets a new server process, so no API state carries over. stderr is merged so
        // the reader drains both streams.
        _server = new ProcessBuilder("python3", "stubs/api_server.py").redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(_server.getInputStream(), "UTF-8"));
        // The first output line is taken as the ready signal. readLine blocks until it comes, or
        // returns null if the process ends first.
        assertNotNull("the API stand-in did not start", out.readLine());
        // Each later line is one handled request. requests is a copy-on-write list because this
        // thread appends while the test thread reads it. The daemon flag keeps the thread from
        // holding the JVM open.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; )
                    requests.add(line);
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    @After
    public void stopApi() throws Exception {
        _server.destroyForcibly(); // a held stand-in takes no other signal
        // The process has exited before the next test starts its own.
        _server.waitFor();
    }

    /** The stand-in stops answering (its process is stopped) until releaseApi; its earlier requests are forgotten. */
    protected void holdApi() throws Exception {
        // SIGSTOP freezes the process, so calls made meanwhile wait unanswered rather than fail.
        signalApi("-STOP");
        requests.clear();
    }

    /** The stand-in answers again; waits until it has handled a request with these parts and the app has had the answer. */
    protected void releaseApi(String... parts) throws Exception {
        // Only requests handled after the hold are matched, since holdApi cleared the list.
        signalApi("-CONT");
        waitForRequest(parts);
        // After the request shows up, 500 ms of real time passes with the looper running so the
        // answer can reach the app.
        long end = System.currentTimeMillis() + 500;
        waitFor("the answer", () -> System.currentTimeMillis() > end);
    }

    private void signalApi(String signal) throws Exception {
        // Process offers no way to send STOP or CONT, so kill runs through sh. pid() needs Java 9
        // or later.
        new ProcessBuilder("sh", "-c", "kill " + signal + " " + _server.pid()).start().waitFor();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the clock run, as the real time passes, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // The limit is 20 s of real time, not of the looper's clock.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // The looper's clock advances 20 ms for every 20 ms of real sleep. Delayed main-thread
            // tasks and real background work move on together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs the tasks posted as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a request that the stand-in handled whose line holds all these parts. */
    protected void waitForRequest(String... parts) {
        // The message is built before waiting, so a failure lists the requests seen at the start.
        waitFor("a request with " + String.join(" ", parts) + " among " + requests,
                () -> requests.stream().anyMatch(r -> java.util.Arrays.stream(parts).allMatch(r::contains)));
    }

    protected static SweetAlertDialog waitForDialog() {
        // Only a SweetAlertDialog that is still showing counts; an earlier, dismissed one does
        // not.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof SweetAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (SweetAlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void confirm(SweetAlertDialog dialog) {
        // Clicking the library's confirm button runs the app's own confirm handling.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitFor("the dialog to close", () -> !dialog.isShowing());
    }

    /** A finger's tap on the view at that time, as a touch on its parents would reach it. */
    protected static void tap(View view, long now) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The point is the view's centre in window coordinates. Dispatching from the root lets
        // parents, such as a RecyclerView's touch listeners, see the tap.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP comes 50 ms after DOWN at the same point: a single tap, well short of a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapRow(RecyclerView list, int position) {
        // Rows off screen have no view holder until scrolled to.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        // MotionEvent times use the uptime clock.
        tap(list.findViewHolderForAdapterPosition(position).itemView, SystemClock.uptimeMillis());
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The activity that the app asked to start next, started as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T nextActivity(Class<T> type) {
        // The start may follow an asynchronous answer, so this waits for it.
        waitFor("an activity to start", () -> shadowOf(app()).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so each started activity is used
        // once.
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The activity is built from the app's own intent so it sees the extras.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The device knows its location, and the app may read it. */
    protected static void deviceAt(double lat, double lng) {
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The agency choice as a user makes it, with the location allowed: the app's agency dialog, then the agency of that name. */
    protected MainActivity chooseAgency(String name) {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        DialogFragment list = waitForShopList(launch.getSupportFragmentManager());
        RecyclerView rows = (RecyclerView) list.getView().findViewById(R.id.shop_list);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Rows are tapped before reading so each has a view. The loop stops at the match,
            // leaving that row picked for continue.
            tapRow(rows, i);
            if (text(rows.findViewHolderForAdapterPosition(i).itemView, R.id.tvTitle).equals(name)) {
                list.getView().findViewById(R.id.continue_button).performClick();
                return nextActivity(MainActivity.class);
            }
        }
        throw new AssertionError("no agency " + name);
    }

    /** The agency choice where a single agency is near: the app takes it at once. */
    protected static MainActivity onlyAgencyAt(double lat, double lng) {
        deviceAt(lat, lng);
        // No agency dialog is involved: with one agency near, the app starts MainActivity by
        // itself.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        return nextActivity(MainActivity.class);
    }

    /** The side menu's option at that position (0 Categorías, 1 Favoritos, 2 Contacto). */
    protected static void option(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        // Idling runs the menu option's work before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static RecyclerView categories(MainActivity main) {
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.categories_grid);
        waitFor("the categories", () -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    /** The offers of "Escapadas" (ids 23 to 26), opened from the categories of the Alicante agencies. */
    protected static OffersActivity escapadas(MainActivity main) {
        tapRow(categories(main), 1);
        return nextActivity(OffersActivity.class);
    }

    protected static DialogFragment waitForShopList(FragmentManager fragments) {
        waitFor("the agency list", () -> {
            DialogFragment f = (DialogFragment) fragments.findFragmentByTag("");
            // A created view is not enough; the dialog must be visible.
            return f != null && f.getView() != null && f.getView().getVisibility() == View.VISIBLE;
        });
        return (DialogFragment) fragments.findFragmentByTag("");
    }
}
