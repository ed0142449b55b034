/*
 * Feeds a ListView with exam rows, each showing the patient ID, name, file count and a state text.
 * Rows come from setItems and states from setState, kept apart: states is keyed by series index,
 * so replacing the rows keeps each exam's last state. getView asks getStateText, which picks the
 * idle text, done, a percent, the error message or a generic failure.
 */
package mr.ultrasound.medsightpad.taskmanage;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.CmdInterface.RetrieveStatus;
import mr.ultrasound.medsightpad.main.StepChangeInfo;

/**
 * Rows of exams with their download state, for the remote and the downloading pages: patient
 * ID, name, number of files, and waiting, the percent, done or failed.
 */
public class TaskAdapter extends BaseAdapter
{
    private final Context ctx;
    private final String idleText;
    /**
     * Replaced with a copy on every setItems, so later changes to the caller's list don't reach
     * the rows.
     */
    private List<NetTaskPatInfo> items = new ArrayList<NetTaskPatInfo>();
    /**
     * The latest step for each series index; entries are never removed, so a state outlives the
     * row that showed it.
     */
    private final SparseArray<StepChangeInfo> states = new SparseArray<StepChangeInfo>();

    /**
     * idle_text is what a row reads before its download starts.
     */
    public TaskAdapter(Context ctx, String idle_text)
    {
        this.ctx = ctx;
        idleText = idle_text;
    }

    public void setItems(List<NetTaskPatInfo> items)
    {
        this.items = new ArrayList<NetTaskPatInfo>(items);
        notifyDataSetChanged();
    }

    public void setState(int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        // A null status is ignored, so the row keeps its previous state.
        if (status == null)
            return;
        states.put(series_index, new StepChangeInfo(series_index, status, step, extra_msg));
        notifyDataSetChanged();
    }

    /**
     * Every row not done yet reads failed.
     */
    public void failUnfinished()
    {
        for (NetTaskPatInfo item : items)
        {
            // Rows with no state or an unfinished one, such as Downloading at 40%, become Failed
            // at step -2; Success and Downloaded rows stay.
            if (!isDone(states.get(item.nSeriesIndex)))
                states.put(item.nSeriesIndex, new StepChangeInfo(item.nSeriesIndex, RetrieveStatus.Failed, -2, null));
        }
        notifyDataSetChanged();
    }

    private static boolean isDone(StepChangeInfo state)
    {
        // Both Success and Downloaded count as done.
        return state != null && (state.eStatus == RetrieveStatus.Success || state.eStatus == RetrieveStatus.Downloaded);
    }

    public String getStateText(int series_index)
    {
        StepChangeInfo state = states.get(series_index);
        if (state == null)
            return idleText;
        if (isDone(state))
            return ctx.getString(R.string.proc_done);
        // Example: Downloading at step 25 reads 25%.
        if (state.eStatus == RetrieveStatus.Downloading)
            return state.nCurStep + "%";
        // Failed and OtherPatient rows show the message when there is one.
        if (state.strExtraMsg != null && state.strExtraMsg.length() > 0)
            return state.strExtraMsg;
        return ctx.getString(R.string.download_failed);
    }

    public int getCount()
    {
        return items.size();
    }

    public NetTaskPatInfo getItem(int position)
    {
        return items.get(position);
    }

    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change whenever the list is filtered.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled rows are reused; every text is set below, so nothing from the previous exam
        // remains.
        View row = convertView != null ? convertView
                : LayoutInflater.from(ctx).inflate(R.layout.taskmanage_list_item, parent, false);
        NetTaskPatInfo item = items.get(position);
        ((TextView) row.findViewById(R.id.pat_id)).setText(item.strPatientID);
        ((TextView) row.findViewById(R.id.pat_name)).setText(item.strPatientName);
        ((TextView) row.findViewById(R.id.pat_taskcount)).setText(String.valueOf(item.nTaskContent));
        ((TextView) row.findViewById(R.id.download_progress)).setText(getStateText(item.nSeriesIndex));
        return row;
    }
}
