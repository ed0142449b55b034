/*
 * Runs a start screen that prepares the app's files and services and then forwards to the activity
 * it was launched for. onCreate checks free space on two storage paths and finishes at once if
 * either is short. Otherwise it registers a receiver for the core service's start broadcast and
 * runs InitTask in the background. InitTask copies the config file and XML assets, asks the UI
 * thread to start MCoreService, can extract bundled native libraries, and can wait a little.
 * uiHandler then polls every 200 ms until both serviceFinished and libParsed are true, and starts
 * the class named by the "package" and "className" extras. libParsed is written from both the UI
 * thread and the background thread.
 */
package mr.ultrasound.medsightpad.player;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.MCoreService;
import com.nikhaldimann.inieditor.IniEditor;
import mr.ultrasound.medsightpad.tool.MyToast;

public class InitLibs extends Activity
{
	/**
	 * These libraries load in this order when the class is first initialized, before onCreate
	 * runs; a library that cannot be found throws UnsatisfiedLinkError, and the activity cannot
	 * start.
	 */
	static
	{
		System.loadLibrary("c");
		System.loadLibrary("iconv");
		System.loadLibrary("stlport_shared");
		System.loadLibrary("xml");
		System.loadLibrary("uef_base");
		System.loadLibrary("business");
		
		System.loadLibrary("adapter");
	}

    /**
     * Set on the forwarded intent so LibChecker, running in the target activity, does not send it
     * back here; it must equal LibChecker.FROM_ME.
     */
    public static final String FROM_ME = "fromVitamioInitActivity";

    public static final String EXTRA_MSG = "EXTRA_MSG";
    
    public static final String EXTRA_FILE = "EXTRA_FILE";
    
    /**
     * Milliseconds that InitTask sleeps when CHECK_SERVICE is true, so the start page stays
     * visible at least this long.
     */
    public static final int START_PAGE_SHOW_TIME = 1000;
    
    /**
     * Megabytes required on Environment.getExternalStorageDirectory(); EXTERNAL_FREE_STORAGE is
     * the megabytes required on myDataPath.
     */
    public static final int INTERNAL_FREE_STORAGE = 30;
    
    public static final int EXTERNAL_FREE_STORAGE = 80;
    
    private static final int InitLibs_Msg_Begin = 0;
    
    /**
     * Message codes for uiHandler: 1, 2 and 3.
     */
    private static final int SERVICE_FINISHED = InitLibs_Msg_Begin + 1;
    
    private static final int INIT_FINISHED = InitLibs_Msg_Begin + 2;
    
    private static final int START_SERVICE = InitLibs_Msg_Begin + 3;
    
    
    private static final String file = "envconfig.ini";
    
    /**
     * True once libraries are ready: set at once by startTask when no extraction is requested, or
     * by InitTask after outputLibs.
     */
    private boolean libParsed = false;
    
    private boolean serviceFinished = false;
    
    /**
     * Besides holding the registration, a non-null value tells initFinished that the screen is
     * still alive and polling should go on.
     */
    private InitReceiver initReceiver = null;
    
    /**
     * Filled by getExtSdCardPath; used both for the storage check and as the root of the ini
     * directory macros.
     */
    private String myDataPath = null;
    
    /**
     * Created while the activity is built on the main thread, so every message runs on the UI
     * thread, including those posted from InitTask and InitReceiver.
     */
    private Handler uiHandler = new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == INIT_FINISHED)
				initFinished();
			else if(msg.what == SERVICE_FINISHED)
				serviceFinished = true;
			else if(msg.what == START_SERVICE)
				startMCoreService();
		}
    	
    };
    
    private String pathFile = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.init_libs);
		// Must run before hasMoreStorage and InitTask, since both read myDataPath.
		myDataPath = getExtSdCardPath();
		if(hasMoreStorage())
		{
			init();
			startTask();
		}
		else
		{
			MyToast.Toast(InitLibs.this, R.string.no_storage);
			finish();
		}
	}
	
	private boolean hasMoreStorage()
	{
		// For example, with 50 MB free on myDataPath, 50 < 80 gives false, and the second path is
		// never checked because && short-circuits.
		return checkLeftStorage(myDataPath, EXTERNAL_FREE_STORAGE) && 
			checkLeftStorage(Environment.getExternalStorageDirectory().getPath(), INTERNAL_FREE_STORAGE);
	}
	
	// threshold is given in megabytes
	private boolean checkLeftStorage(String path, int threshold)
	{
		boolean enough = true;
		// A null path or a threshold of zero or less counts as enough space.
		if(path != null && threshold > 0)
		{
			StatFs sf = new StatFs(path);
			long blockSize = sf.getBlockSize();
			long freeBlocks = sf.getAvailableBlocks();
			// The product is a long, so large cards do not overflow; for example, 20000 blocks ×
			// 4096 bytes = 81,920,000 bytes, which is 78 MB after integer division, below 80.
			long freeSpace = (freeBlocks * blockSize) / 1024 / 1024;
			if(freeSpace < threshold)
				enough = false;
		}
		return enough;
	}
	
	private void init()
	{
		serviceFinished = false;
		// The receiver is registered only once per instance; onDestroy unregisters it.
		if(initReceiver == null)
		{
			// This action must match the one InitReceiver compares against.
			IntentFilter filter = new IntentFilter("mr.ultrasound.medsightpad.main.MCoreService.started");
			initReceiver = new InitReceiver();
			registerReceiver(initReceiver, filter);
		}
	}
	
	private void startTask()
	{
		boolean check_lib = this.getIntent().getBooleanExtra("CHECK_LIB", false);
		boolean check_service = this.getIntent().getBooleanExtra("CHECK_SERVICE", true);
		// When no extraction is requested, the libraries count as ready at once, so only the
		// service broadcast is awaited.
		libParsed = !check_lib;
		// The two booleans are autoboxed into params[0] and params[1] of doInBackground.
		new InitTask().execute(check_lib, check_service);
	}

	@Override
	protected void onDestroy()
	{
		myDataPath = null;
		if(initReceiver != null)
		{
			unregisterReceiver(initReceiver);
			// Clearing the field also stops the INIT_FINISHED polling loop.
			initReceiver = null;
		}
		super.onDestroy();
	}

	// The back key is swallowed while initializing
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyUp(keyCode, event);
	}
	
	private void initFinished()
	{
		// There is no retry limit, so the page stays until the service broadcast arrives or it is
		// destroyed.
		if(serviceFinished && libParsed)
		{
			Intent src = getIntent();
	        final Intent i = new Intent();
	        // The target comes from the "package" and "className" extras that LibChecker supplies;
	        // all extras and data of this intent are passed on.
	        i.setClassName(src.getStringExtra("package"), src.getStringExtra("className"));
	        i.setData(src.getData());
	        i.putExtras(src);
	        i.putExtra(FROM_ME, true);
	        startActivity(i);
	        finish();
		}
		else if(initReceiver != null)
		{
			// Poll again until both the service and the libraries are ready; a destroyed screen,
			// whose receiver is gone, stops.
			uiHandler.sendEmptyMessageDelayed(INIT_FINISHED, 200);
		}
	}
	
	private void startMCoreService()
	{
		Intent coreService = new Intent(this, MCoreService.class);
		startService(coreService);
	}
	
	private String getConfigFilePath()
	{
		return getConfigDir() + "/" + file;
	}
	
	private String getConfigDir()
	{
		return getApplicationContext().getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns false only if the config directory cannot be created or the raw copy fails; in that
	 * case no assets are copied and the ini is not edited.
	 */
	private boolean outputConfigFile()
	{
		pathFile=getConfigFilePath();
		String path = getConfigDir();
		int isLen;
		try (InputStream is = this.getResources().openRawResource(R.raw.envconfig)) {
			File dir = new File(path);
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					return false;
				}
			}
			
			File iniFile = new File(pathFile);
			int iniLen = (int)iniFile.length();
			
			isLen = is.available();
			// The raw resource is copied again when the file is missing or its length differs from
			// is.available(); a file of the same length is kept, even if its contents differ.
			if (!iniFile.exists() || (iniLen != isLen)) {
				try (FileOutputStream fos = new FileOutputStream(pathFile)) {
					byte[] buffer = new byte[8192];
					int count = 0;
					
					// read returns -1 at end of stream, which also ends the loop.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
			}
			
		} catch (Exception e) {//ignore if can't write
			return false;
		}
		
		outputFile("PatientDBCompatibility.xml", getConfigDir());
		outputFile("PatientPrivateDBCompatibility.xml", getConfigDir());
		
		IniEditor ini_editor = new IniEditor(true);
		boolean dir_exist = false;
		try
		{
			String config_file = getConfigFilePath();
			ini_editor.load(config_file);
			String base_dir = ini_editor.get("MACROS", "Basedir");
			// Basedir is rewritten when it is missing, empty, or names a directory that does not
			// exist.
			if(base_dir!=null&&base_dir.length()>0)
				dir_exist = new File(base_dir).exists();
			if(base_dir==null||base_dir.length()<=0||!dir_exist)
			{
				String extSdCardPath = myDataPath;
				// For example, with myDataPath "/storage/sdcard1", Basedir becomes
				// "/storage/sdcard1/MedSight/data".
				ini_editor.set("MACROS", "Basedir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "BaseTempDir", extSdCardPath + "/MedSight/data/temporary");
				ini_editor.set("MACROS", "UserBaseDir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "SubWorkDir", extSdCardPath + "/MedSight/data");
				ini_editor.set("MACROS", "Garbage", extSdCardPath + "/MedSight");
				ini_editor.set("MACROS", "DBUpdate", getConfigDir());
				ini_editor.save(config_file);
			}
		}
		catch(IOException ioe){
		}
	    
		// A failure to load or save the ini still returns true, leaving the copied file as it is.
		return true;
	}
	
	// Looks for an external sd card among the mounts, falling back to the default storage
	private String getExtSdCardPath() 
    {  
		// On x86 the path is fixed and no mount scan happens.
		if(Build.CPU_ABI.toLowerCase().contains("x86"))
			return "/sdcard";
		
		String sd_default = Environment.getExternalStorageDirectory().getAbsolutePath();  
		String s = sd_default;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        	return s;
        // For example, "/mnt/sdcard" splits into "", "mnt", "sdcard", so sdcard_root_path is
        // "/mnt", and only mount lines containing it are considered.
        String[] sd_columns = sd_default.split("/");
        if(sd_columns.length < 2)
        	return s;
        	
        String sdcard_root_path = "/" + sd_columns[1];
        // The trailing slash is dropped so the default can be compared to the mount points.
        if(sd_default.endsWith("/"))
        	sd_default = sd_default.substring(0, sd_default.length() - 1);
        Process p = null;
        try 
        {  
            p = Runtime.getRuntime().exec("mount");  
            InputStream is = p.getInputStream();  
            InputStreamReader isr = new InputStreamReader(is);  
            BufferedReader br = new BufferedReader(isr);  
            String line;  
            while ((line = br.readLine()) != null) 
            {  
                if (line.contains("secure"))
                	continue;
            	
                if(line.contains(sdcard_root_path))
                {  
                    // Each line is assumed to be single-space separated with the mount point
                    // second; later matching lines overwrite earlier ones, so the last match wins.
                    String[] parts = line.split(" ");  
                    if(parts != null && parts.length > 1)
                    {
                    	if((!sd_default.trim().equals(parts[1].trim())) && 
                    			parts[1].toLowerCase().contains("sdcard"))
                    	{
                    		s = parts[1]; 
                    	}
                    }
                }  
            }  
  
        } 
        catch (Exception e) 
        {
            // On failure, s keeps the default or the last match found before the error.
            e.printStackTrace();  
        }  
        finally
        {
            // The child's output, which the reader wraps, is closed and the child ended.
            if(p != null)
            {
                try
                {
                    p.getInputStream().close();
                }
                catch (IOException e)
                {
                }
                p.destroy();
            }
        }
        
        return s;  
  
    }
	
	/**
	 * Extracts 13 raw resources into dataDir/libs, skipping any file that already exists;
	 * LibChecker treats the libraries as complete only when that directory holds exactly 13
	 * entries.
	 */
	private void outputLibs()
	{
		try
		{
			String basePath = getApplicationContext().getApplicationInfo().dataDir;
			String libsDir = basePath + "/libs";
			
			File dir = new File(libsDir);
			if(dir.exists() || dir.mkdirs())
			{
				outputFile(R.raw.libffmpeg, libsDir + "/libffmpeg.so");
				outputFile(R.raw.libomx_8, libsDir + "/libOMX.8.so");
				outputFile(R.raw.libomx_9, libsDir + "/libOMX.9.so");
				outputFile(R.raw.libomx_11, libsDir + "/libOMX.11.so");
				outputFile(R.raw.libomx_14, libsDir + "/libOMX.14.so");
				outputFile(R.raw.libvao_0, libsDir + "/libvao.0.so");
				outputFile(R.raw.libvplayer, libsDir + "/libvplayer.so");
				outputFile(R.raw.libvscanner, libsDir + "/libvscanner.so");
				outputFile(R.raw.libvvo_0, libsDir + "/libvvo.0.so");
				outputFile(R.raw.libvvo_7, libsDir + "/libvvo.7.so");
				outputFile(R.raw.libvvo_8, libsDir + "/libvvo.8.so");
				outputFile(R.raw.libvvo_9, libsDir + "/libvvo.9.so");
				outputFile(R.raw.libvvo_j, libsDir + "/libvvo.j.so");
			}
		}
		catch(Exception e)
		{
			//Ignore any exceptions
		}
	}
	
	private void outputFile(int file_id, String fileName)
	{
		File libFile = new File(fileName);
		try 
		{
			if (!libFile.exists()) 
			{
				try (InputStream is = this.getResources().openRawResource(file_id);
						FileOutputStream fos = new FileOutputStream(fileName))
				{
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = is.read(buffer)) > 0) 
						fos.write(buffer, 0, count);
				}
			}
		} 
		catch (Exception e) 
		{
			// A partial copy is removed, since an existing file would never be written again.
			libFile.delete();
		}
	}
	
	private void outputFile(String asset_name, String filePath)
	{
		try
		{
			// filePath is the target directory; the asset is read from the class-path resource
			// "/assets/<asset_name>".
			File dir = new File(filePath);
			if(dir.exists() || dir.mkdirs())
			{
				String fileName = filePath + "/" + asset_name;
				File xmlFile = new File(fileName);
				if(!xmlFile.exists())
				{
					// getResourceAsStream returns null for a missing resource; the read then
					// throws, and the catch below deletes the empty file.
					try (InputStream is = getClass().getResourceAsStream("/assets/" + asset_name);
							FileOutputStream fos = new FileOutputStream(fileName))
					{
						byte[] buffer = new byte[8192];
						int count = 0;
						
						while ((count = is.read(buffer)) > 0) 
							fos.write(buffer, 0, count);
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// A partial copy is removed, since an existing file would never be written again.
			new File(filePath + "/" + asset_name).delete();
		}
	}
	
	/**
	 * Runs the preparation steps off the UI thread in a fixed order and reports back through
	 * uiHandler.
	 */
	class InitTask extends AsyncTask<Boolean, Integer, Void>
	{

		// params[0]: extract the libraries, params[1]: show the start page for a while
		@Override
		protected Void doInBackground(Boolean... params)
		{
			outputConfigFile();
			// Posted only after outputConfigFile returns, so the service starts with the config
			// already on disk.
			uiHandler.sendEmptyMessage(START_SERVICE);
			
			if(params[0])
			{
				outputLibs();
				// Set even when some copies failed, since outputLibs and outputFile swallow their
				// exceptions.
				libParsed = true;
			}
			
			if(params[1])
			{
				try
				{
					Thread.sleep(START_PAGE_SHOW_TIME);
				}
				catch(Exception e){}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the UI thread and enters the same polling path that the handler repeats.
			uiHandler.sendEmptyMessage(INIT_FINISHED);
			super.onPostExecute(result);
		}
		
	}
	
	class InitReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The broadcast becomes a message, so serviceFinished is set in the handler's turn on
			// the UI thread.
			if(intent.getAction().equals("mr.ultrasound.medsightpad.main.MCoreService.started"))
			{
				uiHandler.sendEmptyMessage(SERVICE_FINISHED);
			}
		}
		
	}

}
