/*
 * Decides whether an activity may continue or must first pass through InitLibs. checkVitamioLibs
 * picks the x86 or the ARM path from the CPU ABI. On ARM, extraction is needed when dataDir/libs
 * is missing or does not hold exactly 13 entries, unless the intent carries the FROM_ME flag that
 * InitLibs sets when forwarding back. Whenever InitLibs is needed, the caller's extras and data
 * are copied together with the target class and the check flags, InitLibs is started, the caller
 * finishes, and the method returns false. On x86 the libraries are never checked, and only
 * check_service causes the redirect.
 */
package mr.ultrasound.medsightpad.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import io.vov.vitamio.VitamioInstaller;

import java.io.File;

public final class LibChecker
{
    /**
     * Must equal InitLibs.FROM_ME, or the forwarded activity would be redirected again.
     */
    public static final String FROM_ME = "fromVitamioInitActivity";
    
    public static final boolean checkVitamioLibs(Activity ctx, String className, 
    		int msgID, boolean check_service)
    {
    	if(Build.CPU_ABI.toLowerCase().contains("x86"))
    		return checkVitamioLibsOnX86(ctx, className, msgID, check_service);
    	else
    		return checkVitamioLibsOnARM(ctx, className, msgID, check_service);
    }

    // Returns true when the caller can go on; otherwise InitLibs is started instead
    public static final boolean checkVitamioLibsOnARM(Activity ctx, String className, 
    		int msgID, boolean check_service)
    {
        new VitamioInstaller(ctx);
        boolean result = true;
        // FROM_ME marks an intent that InitLibs forwarded, so the library check is skipped even
        // when the count is off.
        boolean needInit = needCheckLib(ctx) && 
        		!ctx.getIntent().getBooleanExtra(FROM_ME, false);
        
        if(needInit || check_service)
        {
        	Intent i = new Intent(ctx, InitLibs.class);
            i.putExtras(ctx.getIntent());
            i.setData(ctx.getIntent().getData());
            i.putExtra("package", ctx.getApplicationInfo().packageName);
            i.putExtra("className", className);
    	    i.putExtra("EXTRA_MSG", msgID);
    	    i.putExtra("CHECK_LIB", needInit);
    	    i.putExtra("CHECK_SERVICE", check_service);
    	    ctx.startActivity(i);
    	    ctx.finish();
    	    result = false;
        }
        
        return result;
    }
    
    private static final boolean needCheckLib(Activity ctx)
    {
    	String dataDir = ctx.getApplicationInfo().dataDir;
		File libs = new File(dataDir + "/libs");
		boolean needCheck = false;
		if(!libs.exists())
			needCheck = true;
		else
		{
			File[] files = libs.listFiles();
			// 13 is the number of files that InitLibs.outputLibs writes.
			if(files.length != 13)
				needCheck = true;
		}
		
		return needCheck;
    }
    
    public static final boolean checkVitamioLibsOnX86(Activity ctx, String className, 
    		int msgID, boolean check_service)
    {
    	// false means the caller has been finished and InitLibs started in its place.
    	boolean result = false;
        
        if(check_service)
        {
	        Intent i = new Intent(ctx, InitLibs.class);
	        i.putExtras(ctx.getIntent());
	        i.setData(ctx.getIntent().getData());
	        i.putExtra("package", ctx.getApplicationInfo().packageName);
	        i.putExtra("className", className);
		    i.putExtra("EXTRA_MSG", msgID);
		    i.putExtra("CHECK_LIB", false);
		    i.putExtra("CHECK_SERVICE", check_service);
		    ctx.startActivity(i);
		    ctx.finish();
        }
        else
        	result = true;
        
        return result;
    }

}
