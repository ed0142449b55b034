/*
 * Tests downloading exams from a ScannerStandIn that serves a temporary folder, end to end:
 * connect, list, find, select, download and the copy on disk. Each exam is a folder named by
 * patient ID and name, and P002 with its two files becomes one row with nTaskContent 2. remotePage
 * does the shared setup, and the After method stops the scanner so each test gets a new one. exams
 * reads the TaskAdapter from either the remote page or the downloading page.
 */
package mr.ultrasound.medsightpad.iretrieve;

import static mr.ultrasound.medsightpad.AppFlow.label;
import static mr.ultrasound.medsightpad.AppFlow.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.main.MCoreService;
import mr.ultrasound.medsightpad.main.ServerMng;
import mr.ultrasound.medsightpad.taskmanage.TaskAdapter;
import mr.ultrasound.medsightpad.taskmanage.TaskManage;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import scanner.ScannerStandIn;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ScannerStandIn scanner;
    private Groups groups;
    /**
     * Compared byte for byte with the downloaded copy, so the download must leave the file
     * unchanged.
     */
    private final byte[] image = { (byte) 0x89, 'P', 'N', 'G', 0, 1, 2 };

    @Before
    public void exams() throws Exception
    {
        Files.write(new File(folder.newFolder("P001_Alice Smith"), "a.png").toPath(), image);
        Files.write(new File(folder.newFolder("P002_Bob Jones"), "b.png").toPath(), image);
        // A second file in P002, so its row must count two files.
        Files.write(new File(folder.getRoot(), "P002_Bob Jones/c.mp4").toPath(), new byte[] { 7 });
    }

    @After
    public void tearDown() throws Exception
    {
        AppFlow.stopScanner();
    }

    /**
     * Connects to a stand-in granting permission and shows the remote page with its exams.
     */
    private IRetrieve remotePage(int permission) throws Exception
    {
        scanner = AppFlow.startScanner(folder.getRoot(), permission);
        groups = AppFlow.start().get();
        AppFlow.connect(groups, InetAddress.getLoopbackAddress().getHostAddress(), "Scanner");
        // The label changes to the given name only after a good handshake.
        waitFor(() -> label(groups).equals("Scanner"));
        groups.findViewById(R.id.tab2_info_remote).performClick();
        IRetrieve page = (IRetrieve) groups.getLocalActivityManager().getCurrentActivity();
        // Waits for both exam folders to arrive from the scanner.
        waitFor(() -> exams(page).getCount() == 2);
        return page;
    }

    private static TaskAdapter exams(Activity page)
    {
        // Both pages use a TaskAdapter, under different list ids.
        int list = page instanceof IRetrieve ? R.id.exam_list : R.id.tasklist;
        return (TaskAdapter) ((ListView) page.findViewById(list)).getAdapter();
    }

    private static void select(IRetrieve page, int position)
    {
        ListView list = (ListView) page.findViewById(R.id.exam_list);
        // A real row view goes through performItemClick, so the page's item listener runs as it
        // would on a tap; the position doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private void click(int id) throws Exception
    {
        groups.findViewById(id).performClick();
        AppFlow.idle();
    }

    @Test
    public void foundExamIsDownloadedIntoBasedir() throws Exception
    {
        // Permission 1 lets the download button be enabled.
        IRetrieve page = remotePage(1);
        click(R.id.tab2_info_find);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("bob");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Of the two rows, only P002 is left.
        waitFor(() -> exams(page).getCount() == 1);
        assertEquals("P002", exams(page).getItem(0).strPatientID);
        assertEquals(2, exams(page).getItem(0).nTaskContent);

        select(page, 0);
        // The page enables download some time after the selection, so the test waits instead of
        // asserting.
        waitFor(() -> groups.findViewById(R.id.tab2_info_download).isEnabled());
        click(R.id.tab2_info_download);
        // The download click only asked for a service start; the download runs from here.
        AppFlow.runServices();
        click(R.id.tab2_info_downloading);
        TaskManage tasks = (TaskManage) groups.getLocalActivityManager().getCurrentActivity();
        String done = groups.getString(R.string.proc_done);
        // The argument 1 is P002's series index, not its row, as the list holds one row; the
        // remote page must reach proc_done too.
        waitFor(() -> exams(tasks).getCount() == 1 && done.equals(exams(tasks).getStateText(1)));
        assertEquals(done, exams(page).getStateText(1));

        // The copy lands under the app's base directory in a folder with the scanner's exam name.
        File exam = new File(MCoreService.getBaseDir(groups), "P002_Bob Jones");
        assertArrayEquals(image, Files.readAllBytes(new File(exam, "b.png").toPath()));
        assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(new File(exam, "c.mp4").toPath()));
    }

    @Test
    public void downloadIsEnabledOnlyWithAGrantedPermission() throws Exception
    {
        // Permission 0: selecting must leave download disabled.
        IRetrieve page = remotePage(0);
        select(page, 0);
        AppFlow.idle();
        assertFalse(groups.findViewById(R.id.tab2_info_download).isEnabled());

        Intent granted = new Intent("mr.ultrasound.medsightpad.main.MCoreService.NetOrPermission");
        // With type 1 and prmsn 1, the next selection enables download, shown by the assertion
        // below.
        AppFlow.app().sendBroadcast(granted.putExtra("NetOrPermission_type", 1).putExtra("NetOrPermission_prmsn", 1));
        AppFlow.idle();
        select(page, 1);
        AppFlow.idle();
        assertTrue(groups.findViewById(R.id.tab2_info_download).isEnabled());
    }

    @Test
    public void scannerLostMidUseEmptiesTheListAndFailsTheTask() throws Exception
    {
        IRetrieve page = remotePage(1);
        select(page, 0);
        waitFor(() -> groups.findViewById(R.id.tab2_info_download).isEnabled());
        // Stopped after the selection but before the click, so the download itself meets a scanner
        // that is gone.
        scanner.stop();
        click(R.id.tab2_info_download);
        AppFlow.runServices();
        // Losing the scanner turns the label back to the local text.
        waitFor(() -> label(groups).equals(groups.getString(R.string.local)));
        assertEquals(0, exams(page).getCount());
        // Fetched by its LocalActivityManager id, as the downloading page is not the one shown.
        TaskManage tasks = (TaskManage) groups.getLocalActivityManager().getActivity("mr.ultrasound.medsightpad.taskmanage.iDownload");
        // Series index 0, the first exam.
        assertEquals(groups.getString(R.string.download_failed), exams(tasks).getStateText(0));
    }
}
