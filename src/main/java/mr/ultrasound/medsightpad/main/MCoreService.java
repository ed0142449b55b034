/*
 * Runs downloads in the background. onStartCommand marks the service started and broadcasts that,
 * then queues any exam passed in the TASK extra on a single-thread executor, so downloads run one
 * after another in the order requested. download asks ServerMng for the exam's file list and
 * fetches each file into a folder named after the patient. It broadcasts StepChanged with a
 * percent before each file, then 100 at the end, or -2 with the error message on failure.
 */
package mr.ultrasound.medsightpad.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.nikhaldimann.inieditor.IniEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;

/**
 * The background service. Every start says "started"; a start that carries an exam downloads it
 * from the scanner into the data folder, one exam after another.
 */
public class MCoreService extends Service
{
    private static final String Name = "mr.ultrasound.medsightpad.main.MCoreService";
    /**
     * Extra key for the exam in both the start intent and the TaskChanged broadcast.
     */
    public static final String TASK = "TaskChanged_obj";
    /**
     * Static, so it stays true for the process from the first start on; nothing here sets it back.
     */
    private static boolean started = false;

    /**
     * One thread, so two queued exams never interleave their requests.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static boolean hasStarted()
    {
        return started;
    }

    /**
     * The data folder: envconfig.ini's [MACROS] Basedir, as InitLibs wrote it.
     */
    public static File getBaseDir(Context ctx) throws IOException
    {
        IniEditor ini_editor = new IniEditor(true);
        ini_editor.load(ctx.getFilesDir().getAbsolutePath() + "/envconfig.ini");
        // Load failures surface as IOException, which callers treat as no data.
        return new File(ini_editor.get("MACROS", "Basedir"));
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        started = true;
        sendBroadcast(new Intent(Name + ".started"));
        // A null intent comes from a restart after the process was killed, as START_STICKY allows;
        // then there is no task.
        final NetTaskPatInfo task = intent == null ? null : intent.getParcelableExtra(TASK);
        if (task != null)
        {
            worker.execute(new Runnable()
            {
                public void run()
                {
                    download(task);
                }
            });
        }
        // Sticky, so Android restarts the service with a null intent if it is killed.
        return START_STICKY;
    }

    private void download(NetTaskPatInfo task)
    {
        Intent changed = new Intent(Name + ".TaskChanged");
        changed.putExtra(TASK, task);
        sendBroadcast(changed);
        sendBroadcast(new Intent(Name + ".TaskFinished"));
        try
        {
            List<String> files = ServerMng.listFiles(task.nSeriesIndex);
            // The folder is patient ID, underscore, name; downloading the same exam again writes
            // into the same folder and overwrites its files.
            File dir = new File(getBaseDir(this), task.strPatientID + "_" + task.strPatientName);
            if (!dir.exists() && !dir.mkdirs())
                throw new IOException("can't create " + dir);
            for (int i = 0; i < files.size(); i++)
            {
                // The percent is sent before fetching file i: with 4 files the steps are 0, 25, 50
                // and 75, then 100 after the loop. An empty list goes straight to 100.
                broadcastStep(task.nSeriesIndex, i * 100 / files.size(), null);
                byte[] data = ServerMng.getFile(task.nSeriesIndex, files.get(i));
                FileOutputStream fos = new FileOutputStream(new File(dir, files.get(i)));
                fos.write(data);
                fos.close();
            }
            broadcastStep(task.nSeriesIndex, 100, null);
        }
        catch (IOException e)
        {
            // Step -2 is the step Groups maps to Failed; the message reaches the row as
            // strExtraMsg.
            broadcastStep(task.nSeriesIndex, -2, e.getMessage());
        }
    }

    private void broadcastStep(int series_index, int step, String error)
    {
        Intent intent = new Intent(Name + ".StepChanged");
        intent.putExtra("StepChanged_index", series_index);
        intent.putExtra("StepChanged_step", step);
        intent.putExtra("StepChanged_error", error);
        sendBroadcast(intent);
    }
}
