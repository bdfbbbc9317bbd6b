package it.h3g.mobileticketing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import it.h3g.mobileticketing.backend.BackendServer;
import it.h3g.mobileticketing.contentmanager.ServicesContentManager;
import it.h3g.mobileticketing.fragments.MenuFragment;
import it.h3g.mobileticketing.network.api.RestApiManager;
import it.ixretro.model.welcomeapp.ServicesV2;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part under Robolectric: starts activities as Android starts them, runs the main
 * looper (where Volley delivers), and reads or draws the screen shown.
 */
public final class AppHost {

    private AppHost() {
    }

    /** Static state that the app keeps for the life of its process, as class and field names. */
    private static final String[][] PROCESS_STATE = {
            {"utils.DBHelper", "sInstance", "sContext"},
            {"network.api.RestApiManager", "mInstance", "mContext"},
            {"network.DownloadDataManager", "mInstance"},
            {"contentmanager.ServicesContentManager", "sServices", "sInfoServices", "sListeners"},
            {"contentmanager.HomeContentManager", "sHome", "sListeners"},
            {"contentmanager.TargheContentManager", "sTarghe", "sPreferredTarga", "sListeners", "sTargheForSendSms"},
            {"contentmanager.ParcheggiContentManager", "sParcheggi", "sListeners"},
            {"contentmanager.ZtlContentManager", "sZtl", "sListeners"},
            {"SplashActivity", "mainActivityStarted", "launchTimerStarted", "returned"},
            {"MainActivity", "permissionListener"},
            {"MyFirebaseAnalytics", "instance", "context"},
            {"receivers.SMSBroadcastReceiver", "lastSmsMessageBody", "lastSmsMessage"},
            {"utils.Utils", "smsReceiver", "sentReceiverActivity"},
            {"widget.GoQuickPurchasesWidgetProvider", "appWidgetAlarm"},
    };

    /**
     * Clears what a new process of the app would not have: Robolectric gives each test a new
     * application, but keeps the classes and their static fields. Call it before each test.
     */
    public static void newProcess() {
        // Entries name classes relative to the app package. A primitive field gets its default
        // value. A field of any primitive type other than boolean or int would make set throw, so
        // add a case before listing one.
        try {
            for (String[] entry : PROCESS_STATE) {
                Class<?> cls = Class.forName("it.h3g.mobileticketing." + entry[0]);
                for (int i = 1; i < entry.length; i++) {
                    java.lang.reflect.Field f = cls.getDeclaredField(entry[i]);
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : null);
                }
            }
            // Bound to this test's application before a thread left by an earlier test (a timer,
            // PurchaseService's periodic check) asks for it with that test's context.
            it.h3g.mobileticketing.utils.DBHelper.getInstance(RuntimeEnvironment.getApplication());
        } catch (ReflectiveOperationException e) {
            // A renamed class or field fails every test at setup instead of leaving stale state
            // behind unnoticed.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A later start: the privacy page was accepted before, so the splash hands on to MainActivity;
     * waits for it and its home menu.
     */
    public static MainActivity startMain() {
        // commit returns only after the write, so the flag is in place before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_checked", true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // One-element array so the lambda can hand back the activity it started.
        Activity[] main = {null};
        waitFor("MainActivity", () -> (main[0] = follow()) != null);
        home((MainActivity) main[0]);
        return (MainActivity) main[0];
    }

    /** Waits until MainActivity shows its home menu, resumed and laid out; returns the menu's list. */
    public static RecyclerView home(MainActivity main) {
        // The checks short-circuit in order: top is null until the first transaction, and rv is
        // null until the menu is inflated. Having children means the adapter is bound and laid
        // out.
        waitFor("the home menu", () -> top(main) instanceof MenuFragment && top(main).isResumed()
                && main.findViewById(R.id.rv) != null && ((RecyclerView) main.findViewById(R.id.rv)).getChildCount() > 0);
        return main.findViewById(R.id.rv);
    }

    /** The screen shown in MainActivity's container. */
    public static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** The title shown in MainActivity's action bar. */
    public static String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).getText().toString();
    }

    /** Taps the home card whose action launches the given module, then waits for the screen it opens. */
    public static void tapHomeCard(MainActivity main, String launch) {
        RecyclerView rv = home(main);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View iv = row(rv, i).findViewById(R.id.iv);
            // The home card carries its module name as a tag keyed by R.string.action_launch.
            if (launch.equals(iv.getTag(R.string.action_launch))) {
                iv.performClick();
                waitFor("the screen of " + launch, () -> !(top(main) instanceof MenuFragment) && top(main).isResumed());
                // Half a second more of the looper, so work the opened screen posted runs before
                // the caller looks at it.
                idle(500);
                return;
            }
        }
        throw new AssertionError("no home card for " + launch);
    }

    /** The row at position of a list, scrolled into view and laid out. */
    public static View row(RecyclerView rv, int position) {
        // scrollToPosition only requests a layout, so the holder exists only after the looper has
        // run a layout pass.
        rv.scrollToPosition(position);
        waitFor("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The backend URL the app had before a test pointed it elsewhere. */
    private static String builtInBaseUrl;

    private static void pointAt(String url) {
        // Only the first URL is kept, so any number of pointAt calls still restore the URL from
        // before the first one.
        if (builtInBaseUrl == null)
            builtInBaseUrl = RestApiManager.mBaseUrl;
        RestApiManager.mBaseUrl = url;
    }

    /** Starts the backend stand-in on 127.0.0.1, serving the bundled catalogue, and points the app at it. */
    public static BackendServer startBackend() throws IOException {
        // Paths are relative to the working directory, so tests must run from the module root.
        BackendServer backend = new BackendServer(0, Paths.get("src/main/res/raw"));
        pointAt(backend.baseUrl());
        return backend;
    }

    /**
     * Starts the backend stand-in on 127.0.0.1, serving from folder the bundled catalogue with
     * services in place of its services.json, and points the app at it.
     */
    public static BackendServer startBackend(File folder, JSONObject services) throws IOException {
        // Files.copy fails if a file already exists, so folder must be new, such as a
        // TemporaryFolder.newFolder().
        for (String name : new String[]{"info.json", "home.json"})
            Files.copy(Paths.get("src/main/res/raw", name), folder.toPath().resolve(name));
        // Only these three files are served from folder; other bundled raw files are not copied.
        Files.write(folder.toPath().resolve("services.json"), services.toString().getBytes(StandardCharsets.UTF_8));
        BackendServer backend = new BackendServer(0, folder.toPath());
        pointAt(backend.baseUrl());
        return backend;
    }

    /** The bundled catalogue's services.json. */
    public static JSONObject bundledServices() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/services.json")), StandardCharsets.UTF_8));
    }

    /** A new catalogue arrives and is stored as the app stores a download. */
    public static void storeServices(Context context, JSONObject services) {
        ServicesContentManager.setServices(context, new Gson().fromJson(services.toString(), ServicesV2.class));
        // Gives work posted on the main looper by the store 300 ms to run.
        idle(300);
    }

    /** The service of id in a services.json object. */
    public static JSONObject service(JSONObject services, int id) throws Exception {
        // Returns the object held inside services, so a put on it edits services itself.
        for (int i = 0; i < services.getJSONArray("services").length(); i++)
            if (services.getJSONArray("services").getJSONObject(i).getInt("id") == id)
                return services.getJSONArray("services").getJSONObject(i);
        throw new AssertionError("no service " + id);
    }

    /** Points the app at a port of 127.0.0.1 where nothing listens: the backend is out of reach at once. */
    public static void backendUnreachable() throws IOException {
        // The OS picks a free port and the socket closes on leaving the block. Nothing listens
        // there afterwards, so connections are refused at once instead of timing out.
        try (ServerSocket s = new ServerSocket(0)) {
            pointAt("http://127.0.0.1:" + s.getLocalPort() + "/");
        }
    }

    /** Stops the stand-in, if any, and points the app back at its own backend. Call it after each test. */
    public static void restoreBackend(BackendServer backend) {
        // builtInBaseUrl is null only if no test ever pointed the app elsewhere. backend is null
        // after backendUnreachable.
        if (builtInBaseUrl != null)
            RestApiManager.mBaseUrl = builtInBaseUrl;
        if (backend != null)
            backend.stop();
    }

    /** Runs the main looper, its clock kept with real time, for about ms milliseconds. */
    public static void idle(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        long now;
        // Runs at least once, even for ms of 0.
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag. Later sleeps then return at once, and the loop still
                // runs until end.
                Thread.currentThread().interrupt();
            }
            now = System.currentTimeMillis();
            // Advances the looper clock by the real time that passed, so delays the app posts
            // match what network threads do in real time. At least 1 ms, so every round moves the
            // clock on even if the wall clock has not ticked.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(1, now - last)));
            last = now;
        } while (now < end);
    }

    /** Runs the main looper until the condition holds; fails, naming what, after 60 s. Returns true. */
    public static boolean waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before each 50 ms idle, so one that already holds runs no
        // looper. The limit is wall time, 60000 ms.
        for (long end = System.currentTimeMillis() + 60000; !condition.getAsBoolean(); idle(50))
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
        return true;
    }

    /** Runs the main looper until the condition holds; fails after 60 s. Returns true. */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor("the condition", condition);
    }

    /** Starts the activity that the app asked for last, if any, as Android would. */
    public static Activity follow() {
        // Takes the intent off Robolectric's queue, so each request is started once. An implicit
        // intent, such as tel: or sms:, is taken off and dropped.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the lifecycle through create, start, resume and visible, as a real start
            // does.
            return Robolectric.buildActivity(cls, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts the launcher activity, then each activity it hands on to, until a screen settles:
     * the privacy page, or MainActivity with its home menu.
     */
    public static Activity start(long settleMs) {
        Activity[] shown = {Robolectric.buildActivity(SplashActivity.class).setup().get()};
        waitFor("the first screen", () -> {
            Activity next = follow();
            if (next != null)
                shown[0] = next;
            // The splash settles when its fl_container, the privacy page, is visible. Any other
            // activity settles once it has an rv.
            return shown[0] instanceof SplashActivity
                    ? shown[0].findViewById(R.id.fl_container).getVisibility() == View.VISIBLE
                    : shown[0].findViewById(R.id.rv) != null;
        });
        idle(settleMs);
        return shown[0];
    }

    /** The texts of the visible views, in drawing order, a line each. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, which the decor view has before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
