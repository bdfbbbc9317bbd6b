package it.h3g.mobileticketing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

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
            {"widget.GoQuickPurchasesWidgetProvider", "appWidgetAlarm"},
    };

    /**
     * Clears what a new process of the app would not have: Robolectric gives each test a new
     * application, but keeps the classes and their static fields. Call it before each test.
     */
    public static void newProcess() {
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
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A later start: the privacy page was accepted before, so the app opens MainActivity. */
    public static MainActivity startMain() {
        RuntimeEnvironment.getApplication().getSharedPreferences("3Mobility", android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("privacy_checked", true).commit();
        return (MainActivity) start(1500);
    }

    /** Runs the main looper, its clock kept with real time, for about ms milliseconds. */
    public static void idle(long ms) {
        long last = System.currentTimeMillis();
        long end = last + ms;
        long now;
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(1, now - last)));
            last = now;
        } while (now < end);
    }

    /** Runs the main looper until the condition holds, for 60 s at most. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; idle(50))
            if (condition.getAsBoolean())
                return true;
        return condition.getAsBoolean();
    }

    /** Starts the activity that the app asked for last, if any, as Android would. */
    public static Activity follow() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null)
            return null;
        try {
            Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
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
        waitFor(() -> {
            Activity next = follow();
            if (next != null)
                shown[0] = next;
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
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
