package it.h3g.mobileticketing;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import it.h3g.mobileticketing.network.api.RestApiManager;

/**
 * Starts the app under Robolectric, its host here (see README): GoQuickApplication and
 * SplashActivity as Android starts them, the main looper run until the first screen settles.
 * Prints the texts of the screen shown and saves its screenshot.
 * System properties: backend (base URL of the catalogue backend), screenshot (PNG path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppRunner {

    /**
     * Lets the class run as a program. The exit code is 0 only if the test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppRunner.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics lets the screenshot draw real pixels. The qualifiers fix a 360x640 dp xxhdpi
     * screen.
     */
    @Test
    public void start() throws Exception {
        String backend = System.getProperty("backend");
        if (backend != null && !backend.isEmpty())
            RestApiManager.mBaseUrl = backend.endsWith("/") ? backend : backend + "/";
        Activity shown = AppHost.start(3000);
        // The default path is relative to the working directory.
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        AppHost.screenshot(shown, png);
        System.out.println("=== " + shown.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.texts(shown.getWindow().getDecorView()));
        System.out.println("=== screenshot: " + png.getAbsolutePath());
    }
}
