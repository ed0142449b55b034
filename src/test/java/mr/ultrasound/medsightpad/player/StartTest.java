/*
 * Tests the start-up path. A launcher intent sends Groups to InitLibs, which fills dataDir/libs
 * with 13 libraries, writes envconfig.ini and starts a service. Only after the services run does
 * InitLibs forward back to Groups, carrying FROM_ME and the caller's extras. Further tests cover a
 * copy that fails part-way, too little storage, the back key, and LibChecker's choice between
 * going on and routing to InitLibs. getNextStartedActivity pops Robolectric's queue of started
 * activities, so each call consumes one intent.
 */
package mr.ultrasound.medsightpad.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.main.IStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherPassesInitLibsAndComesBackToTheLocalPage() throws Exception
    {
        AppFlow.giveStorage();
        Intent launcher = AppFlow.launcherIntent().putExtra("caller", "launcher");
        Robolectric.buildActivity(Groups.class, launcher).create();
        // Groups does not open a page from the launcher intent; it starts InitLibs first.
        Intent init = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(InitLibs.class.getName(), init.getComponent().getClassName());
        Robolectric.buildActivity(InitLibs.class, init).create();

        // The service is started once the config is written; nothing is forwarded before it says so.
        AppFlow.waitFor(() -> !shadowOf(AppFlow.app()).getAllStartedServices().isEmpty());
        AppFlow.waitFor(() -> new File(AppFlow.app().getApplicationInfo().dataDir + "/libs").list().length == 13);
        // Nothing is forwarded yet: forwarding waits for the service run below.
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
        IniEditor ini = new IniEditor(true);
        ini.load(AppFlow.app().getFilesDir() + "/envconfig.ini");
        // The Basedir macro points at external storage plus /MedSight/data, the same root as the
        // exam path in PlayVideoTest.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MedSight/data",
                ini.get("MACROS", "Basedir"));

        AppFlow.runServices();
        final Intent[] forwarded = new Intent[1];
        // A one-element array, because the lambda cannot assign a local. It keeps the popped
        // intent, which is gone from the queue after this call.
        AppFlow.waitFor(() -> (forwarded[0] = shadowOf(AppFlow.app()).getNextStartedActivity()) != null);
        assertEquals(Groups.class.getName(), forwarded[0].getComponent().getClassName());
        assertTrue(forwarded[0].getBooleanExtra(InitLibs.FROM_ME, false));
        // Extras the launcher gave, such as caller, come back unchanged on the forward.
        assertEquals("launcher", forwarded[0].getStringExtra("caller"));

        Groups groups = Robolectric.buildActivity(Groups.class, forwarded[0]).setup().get();
        // The forwarded start lands on the IStation page.
        assertTrue(groups.getLocalActivityManager().getCurrentActivity() instanceof IStation);
    }

    /**
     * Storage that fills up while InitLibs copies: every raw resource breaks off after 4 bytes.
     */
    @Implements(Resources.class)
    public static class ShadowFullStorage extends ShadowResources
    {
        @Implementation
        protected InputStream openRawResource(int id)
        {
            // Every raw resource stream gives four 'x' bytes and then throws, imitating a disk
            // that fills during the copy.
            return new InputStream()
            {
                // Post-decrement: reads see left as 4, 3, 2 and 1 and return 'x'; on the fifth
                // read left is 0, so it throws.
                int left = 4;

                public int read() throws IOException
                {
                    if (left-- > 0)
                        return 'x';
                    throw new IOException("No space left on device");
                }
            };
        }
    }

    @Test
    @Config(shadows = ShadowFullStorage.class)
    public void aFailedExtractionLeavesNoPartialLibrarySoTheNextStartExtractsAgain() throws Exception
    {
        AppFlow.giveStorage();
        // package and className tell InitLibs where to forward once it is done; CHECK_LIB asks for
        // extraction without a service check.
        Intent intent = new Intent().putExtra("CHECK_LIB", true).putExtra("CHECK_SERVICE", false)
                .putExtra("package", AppFlow.app().getPackageName()).putExtra("className", Groups.class.getName());
        Robolectric.buildActivity(InitLibs.class, intent).create();
        // Runs the services on each poll until InitLibs has forwarded, which shows that it
        // finishes even when the copy fails.
        AppFlow.waitFor(() -> {
            AppFlow.runServices();
            return shadowOf(AppFlow.app()).getNextStartedActivity() != null;
        });
        // The directory exists, or list() would return null, but it is empty: no partly copied
        // file remains.
        assertEquals(0, new File(AppFlow.app().getApplicationInfo().dataDir, "libs").list().length);
        // With no libraries left, LibChecker routes to InitLibs again, so the next start retries
        // the extraction.
        assertNotNull(route(false));
    }

    @Test
    public void tooLittleStorageToastsAndForwardsNothing()
    {
        // Registers external storage with 20000 available blocks, an amount InitLibs refuses, as
        // the toast below shows.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 20000, 20000);
        InitLibs init = Robolectric.buildActivity(InitLibs.class, new Intent()).create().get();
        assertEquals(AppFlow.app().getString(R.string.no_storage), ShadowToast.getTextOfLatestToast());
        // On refusal InitLibs finishes, starting neither the service nor a forward.
        assertTrue(init.isFinishing());
        assertTrue(shadowOf(AppFlow.app()).getAllStartedServices().isEmpty());
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
    }

    @Test
    public void initLibsSwallowsTheBackKey()
    {
        AppFlow.giveStorage();
        InitLibs init = Robolectric.buildActivity(InitLibs.class, new Intent()).create().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Both key events are consumed and the activity keeps running, so back does not interrupt
        // the extraction.
        assertTrue(init.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(init.onKeyUp(KeyEvent.KEYCODE_BACK, back));
        assertFalse(init.isFinishing());
    }

    /**
     * Calls checkVitamioLibs from a throwaway activity and checks its rule. Either it returns true
     * and starts nothing, or it returns false, starts InitLibs and finishes the caller. Returns
     * the InitLibs intent, or null.
     */
    private static Intent route(boolean check_service)
    {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        boolean go_on = LibChecker.checkVitamioLibs(caller, "Caller", 7, check_service);
        Intent init = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(go_on, init == null);
        assertEquals(!go_on, caller.isFinishing());
        return init;
    }

    @Test
    public void libCheckerRoutesThroughInitLibsWhenLibrariesOrTheServiceNeedIt() throws Exception
    {
        File libs = new File(AppFlow.app().getApplicationInfo().dataDir, "libs");
        Intent init = route(false);
        assertTrue(init.getBooleanExtra("CHECK_LIB", false));
        assertEquals("Caller", init.getStringExtra("className"));
        // The caller's class name and message number travel to InitLibs as extras.
        assertEquals(7, init.getIntExtra(InitLibs.EXTRA_MSG, 0));

        libs.mkdirs();
        for (int i = 0; i < 12; i++)
            new File(libs, "lib" + i + ".so").createNewFile();
        // Twelve files still count as missing libraries.
        assertTrue(route(false).getBooleanExtra("CHECK_LIB", false));
        new File(libs, "lib12.so").createNewFile();
        // The thirteenth file completes the set, so no routing happens.
        assertNull(route(false));
        // With all libraries in place, a service check still routes to InitLibs, but only for the
        // service.
        init = route(true);
        assertFalse(init.getBooleanExtra("CHECK_LIB", true));
        assertTrue(init.getBooleanExtra("CHECK_SERVICE", false));

        // x86 extracts nothing: only a service check routes through InitLibs.
        String abi = Build.CPU_ABI;
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        try
        {
            new File(libs, "lib12.so").delete();
            // On x86 the file count is not checked: twelve files still pass.
            assertNull(route(false));
            assertFalse(route(true).getBooleanExtra("CHECK_LIB", true));
        }
        finally
        {
            // Build.CPU_ABI is static; it is restored even when an assertion fails.
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }
}
