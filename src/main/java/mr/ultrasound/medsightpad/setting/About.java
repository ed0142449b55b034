/*
 * Shows the installed app's version name and the protocol version the handshake sends, and hands
 * Back to Groups.
 */
package mr.ultrasound.medsightpad.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.main.ServerMng;

/**
 * The version page: the app's version and the scanner protocol's.
 */
public class About extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        String version_name;
        try
        {
            // Read from the package manager, so it is the installed package's versionName.
            version_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The lookup is of this app's own package; if it fails, the version shows empty.
            version_name = "";
        }
        ((TextView) findViewById(R.id.software_version)).setText(getString(R.string.software_version, version_name));
        ((TextView) findViewById(R.id.protocol_version)).setText(getString(R.string.protocol_version, ServerMng.PROTOCOL_VERSION));
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to Groups as a broadcast instead of closing this page.
        sendBroadcast(new Intent(Groups.BACK_PRESSED));
    }
}
