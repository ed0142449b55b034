/*
 * Keeps the device name that ServerMng sends in its HELLO line, in this page's own preferences
 * file. getDeviceName is static, so the handshake can read it without this page. The page fills
 * the field with the current name and saves a non-empty, trimmed entry on confirm.
 */
package mr.ultrasound.medsightpad.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.Groups;
import mr.ultrasound.medsightpad.tool.MyToast;

/**
 * The config page: this tablet's device name, which the handshake sends to the scanner.
 */
public class Setting extends Activity
{
    private static final String PREFS = "mr.ultrasound.medsightpad.setting.Setting";
    private static final String DEVICE_NAME = "device_name";

    public static String getDeviceName(Context ctx)
    {
        // Build.MODEL is the default until a name is saved, so a new install still introduces
        // itself.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(DEVICE_NAME, Build.MODEL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        final EditText device_name = (EditText) findViewById(R.id.device_name);
        device_name.setText(getDeviceName(this));
        findViewById(R.id.config_yes).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                String name = device_name.getText().toString().trim();
                // An empty name is refused and the stored one stays.
                if (name.length() == 0)
                {
                    MyToast.Toast(Setting.this, R.string.device_name_empty);
                    return;
                }
                // commit writes at once, so the next handshake sends the new name; an open
                // connection keeps the name it was made with.
                getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(DEVICE_NAME, name).commit();
                MyToast.Toast(Setting.this, R.string.device_name_set);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        sendBroadcast(new Intent(Groups.BACK_PRESSED));
    }
}
