/*
 * Runs the app once and prints what its main screen shows instead of asserting anything. Without
 * the scanner property it prints the local page; with it, it connects, waits for either outcome
 * and opens the remote page. Rows are read through the shown page's adapter: remote rows are
 * NetTaskPatInfo and are printed from their fields, other rows as they are.
 */
package mr.ultrasound.medsightpad;

import static mr.ultrasound.medsightpad.AppFlow.waitFor;

import android.widget.Button;
import android.widget.ListView;

import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Example, not a test: starts the app under Robolectric from its launcher intent, as a device
 * would, and prints what the main screen shows. With -Dscanner=ADDRESS it also connects to a
 * running scanner (or its stand-in) and prints the remote page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void run() throws Exception
    {
        final Groups groups = AppFlow.start().get();
        String scanner = System.getProperty("scanner");
        if (scanner != null)
        {
            // The stored server name is built from the address, so a successful handshake changes
            // the label to it.
            AppFlow.connect(groups, scanner, "scanner " + scanner);
            // A failed handshake shows a toast, a successful one the scanner's name.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                    || !AppFlow.label(groups).equals(groups.getString(R.string.local)));
            groups.findViewById(R.id.tab2_info_remote).performClick();
            // A real-time pause lets background threads load the exam list before the looper runs;
            // nothing waits for the rows, so a slow scanner prints none.
            Thread.sleep(500);
            AppFlow.idle();
        }
        System.out.println("Server:  " + AppFlow.label(groups));
        System.out.println("Page:    " + groups.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
        for (int id : new int[] { R.id.tab2_info_find, R.id.tab2_info_delete, R.id.tab2_info_download, R.id.tab2_info_proc })
        {
            Button button = (Button) groups.findViewById(id);
            // Hidden is checked first, so a button that is not shown reports only (hidden),
            // whatever its enabled state.
            System.out.println("Button:  " + button.getText() + (button.isShown() ? button.isEnabled() ? " (enabled)" : " (disabled)" : " (hidden)"));
        }
        // The remote page lists exams in exam_list and the local page lists files in patient_list.
        ListView list = (ListView) groups.getLocalActivityManager().getCurrentActivity().findViewById(
                scanner != null ? R.id.exam_list : R.id.patient_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof NetTaskPatInfo)
            {
                NetTaskPatInfo exam = (NetTaskPatInfo) row;
                row = exam.strPatientID + "  " + exam.strPatientName + "  " + exam.nTaskContent + " files";
            }
            System.out.println("Row:     " + row);
        }
        // Printed last, for example the message of a failed handshake.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("Toast:   " + ShadowToast.getTextOfLatestToast());
    }
}
