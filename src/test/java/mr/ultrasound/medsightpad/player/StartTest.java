package mr.ultrasound.medsightpad.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.File;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.main.IStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void launcherPassesInitLibsAndComesBackToTheLocalPage() throws Exception
    {
        AppFlow.giveStorage();
        Intent launcher = AppFlow.launcherIntent().putExtra("caller", "launcher");
        Robolectric.buildActivity(Groups.class, launcher).create();
        Intent init = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(InitLibs.class.getName(), init.getComponent().getClassName());
        Robolectric.buildActivity(InitLibs.class, init).create();

        // The service is started once the config is written; nothing is forwarded before it says so.
        AppFlow.waitFor(() -> !shadowOf(AppFlow.app()).getAllStartedServices().isEmpty());
        AppFlow.waitFor(() -> new File(AppFlow.app().getApplicationInfo().dataDir + "/libs").list().length == 13);
        assertNull(shadowOf(AppFlow.app()).getNextStartedActivity());
        IniEditor ini = new IniEditor(true);
        ini.load(AppFlow.app().getFilesDir() + "/envconfig.ini");
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/MedSight/data",
                ini.get("MACROS", "Basedir"));

        AppFlow.runServices();
        final Intent[] forwarded = new Intent[1];
        AppFlow.waitFor(() -> (forwarded[0] = shadowOf(AppFlow.app()).getNextStartedActivity()) != null);
        assertEquals(Groups.class.getName(), forwarded[0].getComponent().getClassName());
        assertTrue(forwarded[0].getBooleanExtra(InitLibs.FROM_ME, false));
        assertEquals("launcher", forwarded[0].getStringExtra("caller"));

        Groups groups = Robolectric.buildActivity(Groups.class, forwarded[0]).setup().get();
        assertTrue(groups.getLocalActivityManager().getCurrentActivity() instanceof IStation);
    }
}
