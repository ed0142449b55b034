/*
 * Test helpers that start the app under Robolectric and drive it through the steps a device takes.
 * start launches Groups from the launcher intent, creates InitLibs, runs the services it asks for
 * and builds the Groups screen it forwards to; connect and label then work on that screen. The
 * ScannerStandIn sits in a static field, so each startScanner must be paired with stopScanner,
 * which the tests call from their After methods. waitFor is the one loop that lets background
 * threads and the main looper make progress together.
 */
package mr.ultrasound.medsightpad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.iretrieve.ServerList;
import mr.ultrasound.medsightpad.main.MCoreService;
import mr.ultrasound.medsightpad.main.ServerMng;
import mr.ultrasound.medsightpad.player.InitLibs;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import scanner.ScannerStandIn;

/**
 * Drives the app as the device would: the launcher, the services it starts, the main looper.
 */
public final class AppFlow
{
    /**
     * Shared by every test in the JVM; stopScanner clears it.
     */
    private static ScannerStandIn scanner;

    /**
     * Starts the scanner stand-in on this machine, serving the exams in folder.
     */
    public static ScannerStandIn startScanner(File folder, int permission) throws IOException
    {
        // Listens on ServerMng.PORT, the app's own port, so connect needs only the host address.
        scanner = new ScannerStandIn(ServerMng.PORT, folder, permission).start();
        return scanner;
    }

    /**
     * Stops the stand-in, if one runs, and leaves the scanner connection.
     */
    public static void stopScanner() throws IOException
    {
        if (scanner != null)
            scanner.stop();
        scanner = null;
        // Runs whether or not a scanner was started, so each test ends with the app's scanner
        // connection left.
        ServerMng.sayGoodbye();
    }

    public static Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    public static Intent launcherIntent()
    {
        // Resolved through the manifest's launcher entry, as a home screen would resolve it.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /**
     * Gives the storage that InitLibs checks 390 MB of free space.
     */
    public static void giveStorage()
    {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
    }

    public static void idle()
    {
        // Runs only main-looper tasks that are already due; delayed tasks and background threads
        // need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper one task at a time, letting background threads work, until the
     * condition holds.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The limit is 15 s of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // With tasks queued it runs just one, so the condition is checked after each; when
            // idle it moves the looper clock 100 ms so delayed posts come due, and sleeps 20 ms of
            // real time so background threads can post.
            if (!looper.isIdle())
                looper.runOneTask();
            else
            {
                looper.idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
        }
    }

    /**
     * Starts each service the app asked for, as the device would.
     */
    public static void runServices()
    {
        Intent intent;
        // Drains every pending startService; each runs on a new MCoreService with start id 1.
        while ((intent = shadowOf(app()).getNextStartedService()) != null)
            Robolectric.buildService(MCoreService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Launches the app from its launcher intent through InitLibs and returns the main screen.
     */
    public static ActivityController<Groups> start() throws Exception
    {
        // Must come before InitLibs, which checks free space on external storage.
        giveStorage();
        // This first Groups is not kept; it is only needed because it starts InitLibs.
        Robolectric.buildActivity(Groups.class, launcherIntent()).create();
        Robolectric.buildActivity(InitLibs.class, shadowOf(app()).getNextStartedActivity()).create();
        // An array so the lambda can hand the intent out.
        final Intent[] forwarded = new Intent[1];
        // InitLibs starts services and later starts Groups again; services are run as they appear
        // until that activity start arrives.
        waitFor(() -> {
            runServices();
            forwarded[0] = shadowOf(app()).getNextStartedActivity();
            return forwarded[0] != null;
        });
        // setup takes the screen through create, start and resume to visible, so the returned
        // screen is fully shown.
        return Robolectric.buildActivity(Groups.class, forwarded[0]).setup();
    }

    /**
     * Opens ServerList from the main screen's label and connects to ip under name.
     */
    public static void connect(Groups groups, String ip, String name)
    {
        // The server label doubles as the button that opens ServerList.
        groups.findViewById(R.id.tab1_local_remote).performClick();
        // ServerList is built from the intent the click started, and setup makes its views usable.
        ServerList list = Robolectric.buildActivity(ServerList.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        ((EditText) list.findViewById(R.id.server_search)).setText(ip);
        ((EditText) list.findViewById(R.id.server_name)).setText(name);
        // Only starts the connection; callers wait on label or a toast for the result.
        list.findViewById(R.id.confirm).performClick();
    }

    public static String label(Groups groups)
    {
        return ((TextView) groups.findViewById(R.id.tab1_local_remote)).getText().toString();
    }
}
