/*
 * Lets Groups drive the local and remote pages the same way: the bar's find, delete, download and
 * photo buttons, download step changes, connection loss and permission changes. RetrieveStatus
 * maps integer codes to download states.
 */
package mr.ultrasound.medsightpad.main;

import android.view.View;

/**
 * The commands of Groups' command bar and the events Groups relays, as the embedded pages take
 * them.
 */
public interface CmdInterface
{
    void find(View v);

    void delete();

    void download();

    void procPhoto();

    void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg);

    void onNetDisconnected();

    void onPermissionChanged(int permission);

    /**
     * State of an exam's download; the code is the one Groups maps a step change to.
     */
    enum RetrieveStatus
    {
        Success(0),         // step 100
        Downloaded(1),      // step -1
        Downloading(2),     // steps 0-99
        Failed(3),          // step -2
        OtherPatient(4);    // step -3: the data is not the current patient's

        /**
         * The integer passed around in place of the enum, e.g. 3 for Failed.
         */
        private final int code;

        RetrieveStatus(int code)
        {
            this.code = code;
        }

        /**
         * Null for any code other than 0-4.
         */
        public static RetrieveStatus valueOf(int code)
        {
            // A linear search of the five values; a code such as 7 matches none and falls through
            // to null.
            for (RetrieveStatus status : values())
            {
                if (status.code == code)
                    return status;
            }
            return null;
        }

        /**
         * Lets a caller check a raw code before relying on valueOf's result.
         */
        public static boolean IsValidValue(int code)
        {
            return valueOf(code) != null;
        }
    }
}
