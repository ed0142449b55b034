/*
 * Robolectric tests that drive the Groups activity against a scanner on the loopback address and
 * check three things: its label, the server that ServerMng stores, and the toast each handshake
 * failure shows. They also cover the Setting and About pages. All tests share ServerMng's static
 * state, and each test's scanner is stopped in tearDown. Results appear asynchronously, so every
 * check after a connect polls with waitFor instead of asserting at once.
 */
package mr.ultrasound.medsightpad.main;

import static mr.ultrasound.medsightpad.AppFlow.label;
import static mr.ultrasound.medsightpad.AppFlow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.player.InitLibs;
import mr.ultrasound.medsightpad.setting.About;
import mr.ultrasound.medsightpad.setting.Setting;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerTest
{
    /**
     * Taken from the JVM, not written as a literal, because the test compares it with
     * ServerMng.getIp(), which must give back exactly the string that was connected to.
     */
    static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * Gives the scanner an empty exam folder that JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, even a failed one, so no scanner is left listening when the version
     * test binds ServerMng.PORT itself.
     */
    @After
    public void tearDown() throws Exception
    {
        AppFlow.stopScanner();
    }

    /**
     * Resolves a string resource so assertions compare against the app's own text. It is used for
     * the "local" label as well as for toasts.
     */
    private String toast(int res_id)
    {
        return AppFlow.app().getString(res_id);
    }

    @Test
    public void serverListConnectsStoresTheServerAndResumeReconnects() throws Exception
    {
        AppFlow.startScanner(folder.getRoot(), 1);
        ActivityController<Groups> controller = AppFlow.start();
        final Groups groups = controller.get();
        AppFlow.connect(groups, LOOPBACK, "Scanner A");
        waitFor(() -> label(groups).equals("Scanner A"));
        // Returns true only after a successful handshake has stored the server; a failed attempt
        // in the next test leaves it false.
        assertTrue(ServerMng.restoreServerInfo(AppFlow.app()));
        assertEquals(LOOPBACK, ServerMng.getIp());

        // A connectivity change reloads the stored server.
        AppFlow.app().getSharedPreferences("mr.ultrasound.medsightpad.main.ServerMng", 0).edit().putString("name", "Renamed").commit();
        // The preference file name above must match ServerMng's own, or this broadcast would
        // reload the old name and the rename would go unseen.
        AppFlow.app().sendBroadcast(new Intent(Groups.connectivity_changed));
        // Runs the main looper so the broadcast is handled before the name is read.
        AppFlow.idle();
        assertEquals("Renamed", ServerMng.getName());

        // The app goes away and comes back: the stored server is handshaken again.
        controller.pause().stop().destroy();
        // Ends the session, so the isConnected check below can only pass through a new handshake
        // built from the stored preferences.
        ServerMng.sayGoodbye();
        // FROM_ME is the flag InitLibs sets when it forwards (see StartTest); an intent without it
        // would route through InitLibs instead of reconnecting.
        Intent again = new Intent(AppFlow.app(), Groups.class).putExtra(InitLibs.FROM_ME, true);
        final Groups resumed = Robolectric.buildActivity(Groups.class, again).setup().get();
        waitFor(() -> label(resumed).equals("Renamed"));
        assertTrue(ServerMng.isConnected());
    }

    @Test
    public void handshakeErrorsShowTheirToastAndLeaveTheLabelLocal() throws Exception
    {
        final Groups groups = AppFlow.start().get();
        // An empty address fails before any socket is opened, and the label stays on the local
        // text.
        AppFlow.connect(groups, "", "");
        waitFor(() -> toast(R.string.ctrlconn_ip_empty).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast(R.string.local), label(groups));

        // Nothing listens on the scanner port.
        AppFlow.connect(groups, LOOPBACK, "Nobody");
        waitFor(() -> toast(R.string.ctrlconn_connect_to_server_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast(R.string.local), label(groups));
        assertFalse(ServerMng.restoreServerInfo(AppFlow.app()));

        // A scanner that speaks another protocol version.
        try (ServerSocket other = new ServerSocket(ServerMng.PORT))
        {
            // Plays a scanner that answers the handshake with version 9.9, which differs from
            // ServerMng.PROTOCOL_VERSION. The read holds the socket open until the app closes it,
            // and the IOException that follows is expected and ignored.
            new Thread(() -> {
                try (Socket client = other.accept())
                {
                    client.getOutputStream().write("0 9.9 1\n".getBytes());
                    client.getInputStream().read();
                }
                catch (IOException e)
                {
                }
            }).start();
            AppFlow.connect(groups, LOOPBACK, "Other");
            waitFor(() -> toast(R.string.ctrlconn_version_nomatched).equals(ShadowToast.getTextOfLatestToast()));
        }
        // A version mismatch must leave no session behind, even though the socket itself was
        // accepted.
        assertFalse(ServerMng.isConnected());
    }

    @Test
    public void anotherServerIsConnectedOnlyAfterGoodbye() throws Exception
    {
        AppFlow.startScanner(folder.getRoot(), 1);
        final Groups groups = AppFlow.start().get();
        AppFlow.connect(groups, LOOPBACK, "A");
        waitFor(() -> label(groups).equals("A"));
        // "localhost" is a different string from LOOPBACK for the same host, so the getIp check
        // proves B's address replaced A's.
        AppFlow.connect(groups, "localhost", "B");
        // The label must pass through the local text before it shows B, which shows A's session
        // ended before B's handshake.
        waitFor(() -> label(groups).equals(toast(R.string.local)));
        waitFor(() -> label(groups).equals("B"));
        assertEquals("localhost", ServerMng.getIp());
    }

    @Test
    public void settingKeepsANonEmptyDeviceNameAndAboutShowsTheVersions() throws Exception
    {
        Groups groups = AppFlow.start().get();
        groups.findViewById(R.id.setting_mode).performClick();
        // Groups hosts its pages through a LocalActivityManager; after the click, the current
        // activity is the Setting page.
        Setting setting = (Setting) groups.getLocalActivityManager().getCurrentActivity();
        EditText name = (EditText) setting.findViewById(R.id.device_name);
        // A name of only whitespace is refused with device_name_empty and is not stored.
        name.setText(" ");
        setting.findViewById(R.id.config_yes).performClick();
        assertEquals(toast(R.string.device_name_empty), ShadowToast.getTextOfLatestToast());
        name.setText("Ward 3 tablet");
        setting.findViewById(R.id.config_yes).performClick();
        assertEquals(toast(R.string.device_name_set), ShadowToast.getTextOfLatestToast());
        assertEquals("Ward 3 tablet", Setting.getDeviceName(AppFlow.app()));

        groups.findViewById(R.id.tab2_setting_version).performClick();
        About about = (About) groups.getLocalActivityManager().getCurrentActivity();
        assertEquals("Software version: 1.0", ((TextView) about.findViewById(R.id.software_version)).getText().toString());
        // Built from the constant, so changing ServerMng.PROTOCOL_VERSION keeps this check in step
        // with the About page.
        assertEquals("Protocol version: " + ServerMng.PROTOCOL_VERSION,
                ((TextView) about.findViewById(R.id.protocol_version)).getText().toString());
    }
}
