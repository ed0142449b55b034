/*
 * Tests Groups, the screen that hosts the pages in a LocalActivityManager under one command bar.
 * The tests cover switching tabs and which page a resume shows, enabling buttons by UPDATE_ICON
 * broadcasts, MCoreService task broadcasts reaching the downloading page, and the double back
 * press. A connected scanner outlives a test unless stopped, so After stops it.
 */
package mr.ultrasound.medsightpad.main;

import static mr.ultrasound.medsightpad.AppFlow.idle;
import static mr.ultrasound.medsightpad.AppFlow.label;
import static mr.ultrasound.medsightpad.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.TimerTask;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.iretrieve.IRetrieve;
import mr.ultrasound.medsightpad.player.InitLibs;
import mr.ultrasound.medsightpad.setting.About;
import mr.ultrasound.medsightpad.setting.Setting;
import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;
import mr.ultrasound.medsightpad.taskmanage.TaskAdapter;
import mr.ultrasound.medsightpad.taskmanage.TaskManage;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() throws Exception
    {
        AppFlow.stopScanner();
    }

    private static Activity page(Groups groups)
    {
        return groups.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void tabsShowTheirPagesAndTheChoiceSurvivesWhileAServerIsStored() throws Exception
    {
        // The controller is kept so the test can pause, resume and destroy the screen.
        ActivityController<Groups> controller = AppFlow.start();
        Groups groups = controller.get();
        assertTrue(page(groups) instanceof IStation);
        groups.findViewById(R.id.tab2_info_remote).performClick();
        assertTrue(page(groups) instanceof IRetrieve);
        groups.findViewById(R.id.tab2_info_downloading).performClick();
        assertTrue(page(groups) instanceof TaskManage);
        groups.findViewById(R.id.setting_mode).performClick();
        assertTrue(page(groups) instanceof Setting);

        // Without a stored server a resume shows the local page again.
        controller.pause().resume();
        assertTrue(page(groups) instanceof IStation);

        // A real connection stores a server, which lets the chosen page survive later.
        AppFlow.startScanner(folder.getRoot(), 1);
        AppFlow.connect(groups, ServerTest.LOOPBACK, "Scanner");
        waitFor(() -> label(groups).equals("Scanner"));
        groups.findViewById(R.id.setting_mode).performClick();
        // The version tab under settings shows About.
        groups.findViewById(R.id.tab2_setting_version).performClick();
        assertTrue(page(groups) instanceof About);
        // Destroying cancels groups.timer; a cancelled java.util.Timer refuses schedule with
        // IllegalStateException, which the next call relies on.
        controller.pause().stop().destroy();
        // The step-change timer ends with the screen.
        assertThrows(IllegalStateException.class, () -> groups.timer.schedule(new TimerTask()
        {
            public void run()
            {
            }
        }, 0));
        Intent again = new Intent(AppFlow.app(), Groups.class).putExtra(InitLibs.FROM_ME, true);
        // A new Groups built with FROM_ME restores the last chosen page, About, while a server is
        // stored; the restore is not immediate, hence waitFor.
        Groups resumed = Robolectric.buildActivity(Groups.class, again).setup().get();
        waitFor(() -> page(resumed) instanceof About);
    }

    @Test
    public void commandBarReachesTheShownPageWhichEnablesItsButtons() throws Exception
    {
        Groups groups = AppFlow.start().get();
        View download = groups.findViewById(R.id.tab2_info_download);
        // On the local page find starts enabled and download disabled.
        assertTrue(groups.findViewById(R.id.tab2_info_find).isEnabled());
        assertFalse(download.isEnabled());
        // Icon 3 is the download button, as the assertions show.
        Intent icon = new Intent(Groups.UPDATE_ICON).putExtra(Groups.WHICH_ICON, 3);
        AppFlow.app().sendBroadcast(icon.putExtra(Groups.WHICH_ICON_ENABLED, true));
        idle();
        assertTrue(download.isEnabled());
        // Disabling icon 5 leaves download enabled, so each broadcast touches only the button it
        // names.
        AppFlow.app().sendBroadcast(new Intent(icon).putExtra(Groups.WHICH_ICON, 5).putExtra(Groups.WHICH_ICON_ENABLED, false));
        idle();
        assertTrue(download.isEnabled());

        groups.findViewById(R.id.tab2_info_find).performClick();
        // The dialog shows in Groups' own window.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        groups.findViewById(R.id.tab2_info_downloading).performClick();
        // On the downloading page find is hidden, not just disabled.
        assertEquals(View.GONE, groups.findViewById(R.id.tab2_info_find).getVisibility());
    }

    @Test
    public void stepChangesReachTheDownloadingPageThroughTheQueue() throws Exception
    {
        Groups groups = AppFlow.start().get();
        groups.findViewById(R.id.tab2_info_downloading).performClick();
        TaskManage tasks = (TaskManage) page(groups);
        TaskAdapter rows = (TaskAdapter) ((ListView) tasks.findViewById(R.id.tasklist)).getAdapter();
        // Series index 5 is the key for StepChanged_index and for every getStateText call below.
        NetTaskPatInfo task = new NetTaskPatInfo();
        task.nSeriesIndex = 5;
        task.strPatientID = "P005";
        task.strPatientName = "Eve";
        AppFlow.app().sendBroadcast(new Intent("mr.ultrasound.medsightpad.main.MCoreService.TaskChanged").putExtra(MCoreService.TASK, task));
        // The row appears only after TaskFinished, the same add-then-finish order TaskManage uses.
        AppFlow.app().sendBroadcast(new Intent("mr.ultrasound.medsightpad.main.MCoreService.TaskFinished"));
        waitFor(() -> rows.getCount() == 1);
        // A new task reads the waiting text TaskManage gave its adapter.
        assertEquals(AppFlow.app().getString(R.string.waiting), rows.getStateText(5));

        // Traced states: step 40 shows 40%, -2 with no error shows download_failed, -2 with an
        // error shows that text, and 100 shows proc_done.
        Intent step = new Intent("mr.ultrasound.medsightpad.main.MCoreService.StepChanged").putExtra("StepChanged_index", 5);
        AppFlow.app().sendBroadcast(new Intent(step).putExtra("StepChanged_step", 40));
        // waitFor, not idle: step changes reach the page through Groups' timer.
        waitFor(() -> rows.getStateText(5).equals("40%"));
        AppFlow.app().sendBroadcast(new Intent(step).putExtra("StepChanged_step", -2));
        waitFor(() -> rows.getStateText(5).equals(AppFlow.app().getString(R.string.download_failed)));
        AppFlow.app().sendBroadcast(new Intent(step).putExtra("StepChanged_step", -2).putExtra("StepChanged_error", "disk full"));
        waitFor(() -> rows.getStateText(5).equals("disk full"));
        AppFlow.app().sendBroadcast(new Intent(step).putExtra("StepChanged_step", 100));
        waitFor(() -> rows.getStateText(5).equals(AppFlow.app().getString(R.string.proc_done)));

        // The progress broadcast goes to the page shown; an unknown status changes nothing.
        Intent progress = new Intent("mr.ultrasound.medsightpad.iretrieve.RetrieveService.NewProgress").putExtra("task_id", 5);
        // With no status the broadcast changes nothing, so proc_done stays.
        AppFlow.app().sendBroadcast(progress);
        idle();
        assertEquals(AppFlow.app().getString(R.string.proc_done), rows.getStateText(5));
        // Status 2 with progress 30 shows 30%.
        AppFlow.app().sendBroadcast(progress.putExtra("status", 2).putExtra("progress", 30));
        idle();
        assertEquals("30%", rows.getStateText(5));
    }

    @Test
    public void backFromAPageTwiceWithinTwoSecondsMovesTheAppBack() throws Exception
    {
        Groups groups = AppFlow.start().get();
        // last_sec is static and holds the time of the last toast in seconds; zero puts the first
        // press far outside the 2 s window.
        Groups.last_sec = 0;
        // The page passes back on to Groups by broadcast, so the looper must run before asserting.
        page(groups).onBackPressed();
        idle();
        assertEquals(AppFlow.app().getString(R.string.one_more), ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(groups).isTaskMovedToBack());
        // A second press within 2 s moves the task back instead of toasting again.
        page(groups).onBackPressed();
        idle();
        assertTrue(shadowOf(groups).isTaskMovedToBack());
        assertEquals(1, ShadowToast.shownToastCount());

        // A press more than 2 s after the last toast shows it again.
        Groups.last_sec -= 3;
        page(groups).onBackPressed();
        idle();
        // The count reaching 2 shows the window opened again.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
