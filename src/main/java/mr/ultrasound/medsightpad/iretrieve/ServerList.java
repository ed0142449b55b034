/*
 * Reads a scanner's IP and display name and broadcasts CONNECT_SUCCESSFULLY, then closes; Groups
 * receives the broadcast and does the handshake. Confirm sends ip and name, plus default when that
 * ip is already connected; cancel sends only local, for working with the local data alone.
 */
package mr.ultrasound.medsightpad.iretrieve;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.main.ServerMng;

/**
 * Chooses the scanner: its IP address and name, or the local data alone. Groups handshakes the
 * choice.
 */
public class ServerList extends Activity
{
    /**
     * Action of the choice broadcast; its extras are ip, name, default and local.
     */
    public static final String CONNECT_SUCCESSFULLY = "mr.ultrasound.medsightpad.iretrieve.ServerList.ConnectSuccessfully";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_list);
        final EditText ip_edit = (EditText) findViewById(R.id.server_search);
        final EditText name_edit = (EditText) findViewById(R.id.server_name);
        findViewById(R.id.confirm).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // The name defaults to the ip; the server already connected needs no handshake.
                String ip = ip_edit.getText().toString().trim();
                String name = name_edit.getText().toString().trim();
                Intent intent = new Intent(CONNECT_SUCCESSFULLY);
                // Both checks are needed: the stored ip may match while the socket is closed, and
                // that case still needs a handshake.
                if (ip.equals(ServerMng.getIp()) && ServerMng.isConnected())
                    intent.putExtra("default", true);
                intent.putExtra("ip", ip);
                intent.putExtra("name", name.length() > 0 ? name : ip);
                sendBroadcast(intent);
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(CONNECT_SUCCESSFULLY);
                // No ip and no name: the receiver gets only the local flag.
                intent.putExtra("local", true);
                sendBroadcast(intent);
                finish();
            }
        });
    }
}
