/*
 * Tests IStation, the local page, against exam files written under MedSight/data on external
 * storage: listing, playing a video, editing a PNG, deleting, finding, and picking up a newly
 * downloaded exam. Each file is one row, shown as exam folder and file name, so report.txt in P001
 * comes first. Selecting a row enables delete and processing, and selecting a video also starts
 * PlayVideo; commands go through Groups' command bar and an alert dialog.
 */
package mr.ultrasound.medsightpad.main;

import static mr.ultrasound.medsightpad.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.player.PlayVideo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IStationTest
{
    /**
     * The files are written before the app starts, so the first listing sees them.
     */
    private final File data = new File(Environment.getExternalStorageDirectory(), "MedSight/data");
    private Groups groups;
    private ListView list;

    private File store(String exam, String file) throws Exception
    {
        File stored = new File(data, exam + "/" + file);
        stored.getParentFile().mkdirs();
        Files.write(stored.toPath(), new byte[] { 1, 2, 3 });
        return stored;
    }

    @Before
    public void localPage() throws Exception
    {
        store("P001_Alice Smith", "scan.png");
        store("P001_Alice Smith", "report.txt");
        store("P002_Bob Jones", "loop.mp4");
        groups = AppFlow.start().get();
        list = (ListView) groups.getLocalActivityManager().getCurrentActivity().findViewById(R.id.patient_list);
    }

    private String row(int position)
    {
        // Rows are plain strings of the form exam/file.
        return (String) list.getAdapter().getItem(position);
    }

    private void select(int position) throws Exception
    {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppFlow.idle();
    }

    private void command(int id, int button) throws Exception
    {
        groups.findViewById(id).performClick();
        // Answers the dialog with the given button, then runs the looper so the result shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        AppFlow.idle();
    }

    @Test
    public void listsFindsDeletesProcessesAndPlays() throws Exception
    {
        // Three files in two exams give three rows, one per file.
        assertEquals(3, list.getAdapter().getCount());
        // P001's files come before P002's, and report before scan.
        assertEquals("P001_Alice Smith/report.txt", row(0));

        // Row 2 is loop.mp4; selecting a video starts PlayVideo at once with its absolute path.
        select(2);
        assertTrue(groups.findViewById(R.id.tab2_info_delete).isEnabled());
        assertTrue(groups.findViewById(R.id.tab2_info_proc).isEnabled());
        Intent play = shadowOf(AppFlow.app()).getNextStartedActivity();
        assertEquals(PlayVideo.class.getName(), play.getComponent().getClassName());
        assertEquals(new File(data, "P002_Bob Jones/loop.mp4").getAbsolutePath(), play.getStringExtra(PlayVideo.PATH));

        // Row 1 is scan.png.
        select(1);
        groups.findViewById(R.id.tab2_info_proc).performClick();
        Intent chooser = shadowOf(AppFlow.app()).getNextStartedActivity();
        // Processing opens a chooser wrapping an ACTION_EDIT intent for the file's Uri.
        Intent edit = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(Uri.fromFile(new File(data, "P001_Alice Smith/scan.png")), edit.getData());

        // Deletes the selected scan.png, leaving two rows and a success toast.
        command(R.id.tab2_info_delete, AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(data, "P001_Alice Smith/scan.png").exists());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(AppFlow.app().getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());

        groups.findViewById(R.id.tab2_info_find).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("BOB");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("P002_Bob Jones/loop.mp4", row(0));
    }

    @Test
    public void notAPngIsNotProcessedAndNoKeepsTheFile() throws Exception
    {
        // Row 0 is report.txt, which processing refuses with a toast.
        select(0);
        groups.findViewById(R.id.tab2_info_proc).performClick();
        assertEquals(AppFlow.app().getString(R.string.should_be_png_format), ShadowToast.getTextOfLatestToast());
        // The negative button keeps the file and the list.
        command(R.id.tab2_info_delete, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(data, "P001_Alice Smith/report.txt").exists());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void downloadedExamShowsAfterItsSuccessStep() throws Exception
    {
        // Written after the app started, so the list holds three rows until a step makes the page
        // reload.
        store("P003_Carol White", "heart.png");
        Intent step = new Intent("mr.ultrasound.medsightpad.main.MCoreService.StepChanged");
        // Step 99 is not the success step, so the page must not reload.
        step.putExtra("StepChanged_index", 2).putExtra("StepChanged_step", 99);
        AppFlow.app().sendBroadcast(step);
        // 3.5 s of real time before idling gives any reload started by step 99 time to show.
        Thread.sleep(3500);
        AppFlow.idle();
        assertEquals(3, list.getAdapter().getCount());
        // Step 100 is success; the page reads the folder again and shows four rows.
        AppFlow.app().sendBroadcast(step.putExtra("StepChanged_step", 100));
        waitFor(() -> list.getAdapter().getCount() == 4);
    }
}
