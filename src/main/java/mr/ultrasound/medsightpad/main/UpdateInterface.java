/*
 * Lets the pages switch each of Groups' four command buttons on or off, with true to enable.
 */
package mr.ultrasound.medsightpad.main;

/**
 * Enables or disables the buttons of Groups' command bar.
 */
public interface UpdateInterface
{
    void updateFindStatus(boolean en);

    void updateDeleteStatus(boolean en);

    void updateDownloadStatus(boolean en);

    void updateProcStatus(boolean en);
}
