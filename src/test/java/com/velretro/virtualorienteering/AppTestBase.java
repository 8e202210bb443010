package com.velretro.virtualorienteering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velretro.helpers.DBAdapter;
import com.velretro.helpers.Global;
import com.velretro.pojos.LocationPoint;
import com.velretro.pojos.TracksFilter;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.server.TrackServices;

/**
 * Runs the app in Robolectric against the stand-in services of stubs/, the way a user moves
 * through it: screens are opened from the intents the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** Tracks of the stand-in's sample data (stubs/data/services.json). */
    static final UUID OLD_TOWN = UUID.fromString("3f1c9a52-6d0e-4c1b-9a77-1b2e3c4d5e01");
    static final UUID TAMPA = UUID.fromString("3f1c9a52-6d0e-4c1b-9a77-1b2e3c4d5e02");
    static final UUID POIANA = UUID.fromString("3f1c9a52-6d0e-4c1b-9a77-1b2e3c4d5e03");

    /** Control posts of Old Town Loop (latitude, longitude), start to finish. */
    static final double[][] OLD_TOWN_POSTS = {
        {45.6420, 25.5880}, {45.6435, 25.5900}, {45.6450, 25.5885}, {45.6425, 25.5870}};

    /** Old Town Loop stored as the app stores a track: favourite (1) or own (0). */
    static void storeOldTown(int favorite, String createdBy) {
        DBAdapter db = db();
        for (int cp = 0; cp < OLD_TOWN_POSTS.length; cp++) {
            db.insertTrackControlPoint(OLD_TOWN.toString(), cp, OLD_TOWN_POSTS[cp][1], OLD_TOWN_POSTS[cp][0]);
        }
        db.insertTrack(OLD_TOWN.toString(), "Old Town Loop", 2300, "images/tracks/old_town.png", createdBy, 1,
                "Foot", favorite, OLD_TOWN_POSTS.length, 1);
        db.close();
    }

    /** Tampa Climb stored as a favourite with its start post. */
    static void storeTampa() {
        DBAdapter db = db();
        db.insertTrackControlPoint(TAMPA.toString(), 0, 25.5920, 45.6380);
        db.insertTrack(TAMPA.toString(), "Tampa Climb", 4200, "images/tracks/tampa.png", "bob", 1, "Foot", 1, 3, 3);
        db.close();
    }

    /** A finished run of the stored Old Town Loop through every post, a minute apart from START. */
    static void storeFinishedRun() {
        DBAdapter db = storeRunThroughEveryPost();
        db.updateEndDateForTrackAndAddNewExecution(OLD_TOWN, START + 3 * 60000L);
        db.close();
    }

    /** The stored Old Town Loop running from START with every post reached, a minute apart, not yet finished. */
    static DBAdapter storeRunThroughEveryPost() {
        DBAdapter db = db();
        db.makeTrackInExecution(OLD_TOWN);
        for (int cp = 0; cp < OLD_TOWN_POSTS.length; cp++) {
            db.updateCheckedDateForControlPost(OLD_TOWN, String.valueOf(cp), START + cp * 60000L,
                    String.valueOf(OLD_TOWN_POSTS[cp][0]), String.valueOf(OLD_TOWN_POSTS[cp][1]));
        }
        db.updateStartDateForTrack(OLD_TOWN, START);
        return db;
    }

    static final long START = 1767225600000L;

    @BeforeClass
    public static void startServices() throws Exception {
        TrackServices.startOnce();
    }

    private static final ProxySelector DIRECT = ProxySelector.getDefault();

    @After
    public void connectDirectly() {
        ProxySelector.setDefault(DIRECT);
    }

    /** The app's requests whose URL holds the text reach a server that hangs up without answering. */
    static void serverDown(String urlPart) throws IOException {
        ServerSocket hangUp = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(() -> {
            while (true) {
                try (Socket caller = hangUp.accept()) {
                    // closed unanswered
                } catch (IOException e) {
                    return;
                }
            }
        });
        accepting.setDaemon(true);
        accepting.start();
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), hangUp.getLocalPort()));
        route(urlPart, () -> dead);
    }

    /** The app's requests whose URL holds the text wait until the latch is counted down. */
    static CountDownLatch hold(String urlPart) {
        CountDownLatch latch = new CountDownLatch(1);
        route(urlPart, () -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return Proxy.NO_PROXY;
        });
        return latch;
    }

    private static void route(String urlPart, Supplier<Proxy> proxy) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.toString().contains(urlPart) ? proxy.get() : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
                // the request fails as the app sees it
            }
        });
    }

    static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    static DBAdapter db() {
        return new DBAdapter(RuntimeEnvironment.getApplication()).open();
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    /** Opens the screen the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Launch and accept the disclaimer: the main screen of an agreed install, its update check done. */
    static MainActivity launchAgreed() {
        MainActivity first = open(MainActivity.class);
        DisclaimerActivity disclaimer = next(first, DisclaimerActivity.class);
        disclaimer.btnAcceptOnClick(null);
        MainActivity main = next(disclaimer, MainActivity.class);
        waitFor(main, "backTask");
        return main;
    }

    /** Authorizes the device with a short token through the authorization screen. */
    static AuthorizationActivity authorize(String shortToken) {
        AuthorizationActivity auth = open(AuthorizationActivity.class);
        ((EditText) auth.findViewById(R.id.txtToken)).setText(shortToken);
        auth.findViewById(R.id.btnAuthorize).performClick();
        waitFor(auth, "backTask");
        return auth;
    }

    /** Opens a picker from the screen, clicks a row (none when negative), leaves by Back and hands the result back. */
    static Intent pick(Activity from, Class<? extends ListActivity> picker, int row) {
        Intent request = shadowOf(from).peekNextStartedActivity();
        ListActivity list = next(from, picker);
        if (row >= 0) {
            ListView rows = list.getListView();
            rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        }
        list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
        shadowOf(from).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return shadowOf(list).getResultIntent();
    }

    /** A context menu item as the list hands it over for the row at the position. */
    static MenuItem contextItem(int id, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    static TracksFilter filterAround(double lat, double lon, int meters) {
        TracksFilter filter = new TracksFilter();
        LocationPoint point = new LocationPoint();
        point.setLat(lat);
        point.setLong(lon);
        filter.setLocationPoint(point);
        filter.setDistance(meters);
        global().setTracksFilter(filter);
        return filter;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity's AsyncTask in the named field to end, running the main looper. */
    static void waitFor(Object owner, String field) {
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) get(owner, field);
        until(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        idle();
    }

    /** Runs the main looper until the condition holds (a task that the screen keeps in no field). */
    static void until(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static Object get(Object owner, String field) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + field);
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.txtMessage)).getText().toString();
    }

    static void clickDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Every text the screen shows, one per line. */
    static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The app's database, read directly. */
    static SQLiteDatabase sql() {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase("VOdb", 0, null);
    }

    static boolean enabled(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).isEnabled();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(5);
        location.setTime(time);
        location.setElapsedRealtimeNanos((time - START + 1) * 1000000L);
        return location;
    }
}
