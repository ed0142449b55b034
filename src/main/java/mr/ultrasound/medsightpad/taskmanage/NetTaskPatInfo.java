/*
 * Carries one exam between IRetrieve, MCoreService and TaskAdapter: its index on the scanner, the
 * patient ID and name, and its number of files. It is Parcelable so it can ride in intents;
 * writeToParcel and createFromParcel must keep the same field order.
 */
package mr.ultrasound.medsightpad.taskmanage;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download task: the exam's index on the scanner, its patient and its number of files. It
 * travels in MCoreService's TaskChanged broadcast.
 */
public class NetTaskPatInfo implements Parcelable
{
    /**
     * Position in the scanner's LIST answer, used as the exam's key for FILES, GET and the
     * adapter's states.
     */
    public int nSeriesIndex;
    public String strPatientID;
    public String strPatientName;
    /**
     * The number of files the scanner reported for the exam.
     */
    public int nTaskContent;

    public static final Parcelable.Creator<NetTaskPatInfo> CREATOR = new Parcelable.Creator<NetTaskPatInfo>()
    {
        public NetTaskPatInfo createFromParcel(Parcel in)
        {
            NetTaskPatInfo task = new NetTaskPatInfo();
            // Read in the order writeToParcel writes: int, string, string, int.
            task.nSeriesIndex = in.readInt();
            task.strPatientID = in.readString();
            task.strPatientName = in.readString();
            task.nTaskContent = in.readInt();
            return task;
        }

        public NetTaskPatInfo[] newArray(int size)
        {
            return new NetTaskPatInfo[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(nSeriesIndex);
        out.writeString(strPatientID);
        out.writeString(strPatientName);
        out.writeInt(nTaskContent);
    }
}
