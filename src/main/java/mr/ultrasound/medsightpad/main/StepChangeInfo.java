/*
 * Bundles one download step change, that is the series index, status, step and an optional
 * message, so TaskAdapter can keep the latest one for each exam.
 */
package mr.ultrasound.medsightpad.main;

import mr.ultrasound.medsightpad.main.CmdInterface.RetrieveStatus;

/**
 * One step change of an exam's download, as Groups queues it for the pages.
 */
public class StepChangeInfo
{
    public int nSeriesIndex;
    public RetrieveStatus eStatus;
    public int nCurStep;
    /**
     * The error text of a failed step; null when there is none.
     */
    public String strExtraMsg;

    public StepChangeInfo(int n_series_index, RetrieveStatus e_status, int n_cur_step,
            String str_extra_msg)
    {
        nSeriesIndex = n_series_index;
        eStatus = e_status;
        nCurStep = n_cur_step;
        strExtraMsg = str_extra_msg;
    }
}
