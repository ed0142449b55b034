/*
 * Holds the download tasks for the downloading page and passes every change on to a TaskAdapter,
 * which draws the rows. Tasks are collected with addTaskList and handed over in one batch by
 * addTaskListFinish; progress and disconnection then go straight to the adapter. The adapter is
 * built in onCreate, so every call except addTaskList needs the page created first.
 */
package mr.ultrasound.medsightpad.taskmanage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.CmdInterface;
import mr.ultrasound.medsightpad.main.Groups;

/**
 * The downloading page: one row a download task with its progress.
 */
public class TaskManage extends Activity implements CmdInterface
{
    /**
     * Never cleared here, so each finish hands the adapter every task added since the page was
     * created.
     */
    private final List<NetTaskPatInfo> tasks = new ArrayList<NetTaskPatInfo>();
    private TaskAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskmanage);
        // The waiting text is what a task row reads before its first step arrives.
        adapter = new TaskAdapter(this, getString(R.string.waiting));
        ((ListView) findViewById(R.id.tasklist)).setAdapter(adapter);
    }

    /**
     * The task's row shows once addTaskListFinish is called.
     */
    public void addTaskList(NetTaskPatInfo task)
    {
        tasks.add(task);
    }

    public void addTaskListFinish()
    {
        adapter.setItems(tasks);
    }

    /**
     * series_index is the task's nSeriesIndex, not its row position; GroupsTest updates series 5
     * on a list of one row.
     */
    public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        adapter.setState(series_index, status, step, extra_msg);
    }

    public void onNetDisconnected()
    {
        // Every task not yet done is marked failed; DownloadTest sees download_failed after the
        // scanner is lost.
        adapter.failUnfinished();
    }

    public void onPermissionChanged(int permission)
    {
    }

    public void find(View v)
    {
    }

    public void delete()
    {
    }

    public void download()
    {
    }

    public void procPhoto()
    {
    }

    /**
     * Does not call super, so the embedded page never finishes itself; whoever listens for
     * Groups.BACK_PRESSED decides what back does.
     */
    @Override
    public void onBackPressed()
    {
        sendBroadcast(new Intent(Groups.BACK_PRESSED));
    }
}
