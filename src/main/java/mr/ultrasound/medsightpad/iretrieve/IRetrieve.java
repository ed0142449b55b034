/*
 * Shows the exams the connected scanner lists, filtered by the find query, and starts a download
 * of the tapped exam. onCreate reads the permission and calls load, which fetches the list on a
 * worker thread and posts it back, so exams is only replaced on the UI thread. show then rebuilds
 * the adapter's rows from exams and query. Groups drives the page through CmdInterface: download
 * hands the selected exam to MCoreService, updateContent forwards step changes to the adapter, and
 * onNetDisconnected clears the list and the selection.
 */
package mr.ultrasound.medsightpad.iretrieve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.CmdInterface;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.main.MCoreService;
import mr.ultrasound.medsightpad.main.ServerMng;
import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;
import mr.ultrasound.medsightpad.taskmanage.TaskAdapter;
import mr.ultrasound.medsightpad.tool.FindDialog;

/**
 * The remote page: the exams of the connected scanner, to find and download.
 */
public class IRetrieve extends Activity implements CmdInterface
{
    /**
     * The full list from the scanner; show filters it into the adapter, so a new query needs no
     * new request.
     */
    private List<NetTaskPatInfo> exams = new ArrayList<NetTaskPatInfo>();
    private TaskAdapter adapter;
    private TextView empty;
    private String query = "";
    /**
     * The exam last tapped; download uses it, and onNetDisconnected resets it to null so an exam
     * from a lost connection isn't sent.
     */
    private NetTaskPatInfo selected = null;
    /**
     * Permission last granted by the scanner, read in onCreate and updated by onPermissionChanged;
     * a tap enables the icon only when it is non-zero.
     */
    private int permission;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iretrieve);
        // An empty idle text, so rows with no download state show nothing in their state column.
        adapter = new TaskAdapter(this, "");
        empty = (TextView) findViewById(R.id.empty_shell);
        ListView list = (ListView) findViewById(R.id.exam_list);
        // The empty view shows while the adapter has no rows; load and onNetDisconnected put the
        // no-network text in it.
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Download is enabled only when the scanner's permission allows it.
                selected = adapter.getItem(position);
                Intent intent = new Intent(Groups.UPDATE_ICON);
                intent.putExtra(Groups.WHICH_ICON, 3);
                intent.putExtra(Groups.WHICH_ICON_ENABLED, permission != 0);
                sendBroadcast(intent);
            }
        });
        permission = ServerMng.getPermission();
        load();
    }

    /**
     * Loads the scanner's exams off the UI thread; without a connection the list stays empty.
     */
    private void load()
    {
        if (!ServerMng.isConnected())
        {
            empty.setText(R.string.no_net);
            return;
        }
        new Thread()
        {
            public void run()
            {
                try
                {
                    // A blocking socket request, hence the worker thread; an IOException skips the
                    // UI update and leaves the old list in place.
                    final List<NetTaskPatInfo> loaded = ServerMng.listExams();
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            // Assigned on the UI thread only, so show and the click handler never
                            // see the list change under them.
                            exams = loaded;
                            show();
                        }
                    });
                }
                catch (IOException e)
                {
                    // A lost connection reaches onNetDisconnected through Groups.
                }
            }
        }.start();
    }

    private void show()
    {
        List<NetTaskPatInfo> shown = new ArrayList<NetTaskPatInfo>();
        for (NetTaskPatInfo exam : exams)
        {
            // Both the patient ID and the name are passed, so a query can match either one.
            if (FindDialog.matches(query, exam.strPatientID, exam.strPatientName))
                shown.add(exam);
        }
        adapter.setItems(shown);
    }

    public void find(View v)
    {
        // The dialog opens in Groups' window; each accepted query refilters the list already
        // loaded, with no new request.
        FindDialog.ask(Groups.groups, new FindDialog.OnQuery()
        {
            public void onQuery(String text)
            {
                query = text;
                show();
            }
        });
    }

    public void download()
    {
        // Nothing tapped yet, or a disconnect cleared the selection.
        if (selected == null)
            return;
        Intent intent = new Intent(this, MCoreService.class);
        // The exam is Parcelable, so it travels in the intent; MCoreService queues it on its
        // single worker thread.
        intent.putExtra(MCoreService.TASK, selected);
        startService(intent);
    }

    public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        // States are keyed by series index, so a step for an exam the filter hides is kept and
        // shows once the filter includes it again.
        adapter.setState(series_index, status, step, extra_msg);
    }

    public void onNetDisconnected()
    {
        // With the list and selection dropped, download does nothing until a new load.
        exams = new ArrayList<NetTaskPatInfo>();
        selected = null;
        empty.setText(R.string.no_net);
        show();
    }

    public void onPermissionChanged(int permission)
    {
        this.permission = permission;
    }

    public void delete()
    {
    }

    public void procPhoto()
    {
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to Groups as a broadcast instead of closing this embedded page.
        sendBroadcast(new Intent(Groups.BACK_PRESSED));
    }
}
