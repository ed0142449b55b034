/*
 * Holds the one scanner connection in static state shared by every page and the service: the
 * server's ip and name, the permission from the handshake, and the socket with its reader and
 * writer. shakeHand must succeed before listExams, listFiles and getFile, which all go through
 * request; request is synchronized so one request's answer lines aren't read by another. Losing
 * the connection, in request or sayGoodbye, closes the socket and broadcasts NetOrPermission type
 * 0; a good handshake stores the server in preferences and broadcasts type 1.
 */
package mr.ultrasound.medsightpad.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import mr.ultrasound.medsightpad.setting.Setting;
import mr.ultrasound.medsightpad.taskmanage.NetTaskPatInfo;

/**
 * The scanner connection: the chosen server, the handshake and the requests of IRetrieve and
 * MCoreService. One TCP connection carries text lines; a request is one line, its answer
 * "OK n" and n lines, or "ERR message".
 */
public class ServerMng
{
    public static final int PORT = 6530;
    public static final String PROTOCOL_VERSION = "1.0";
    private static final String PREFS = "mr.ultrasound.medsightpad.main.ServerMng";
    /**
     * Milliseconds, used for the connect and for every read, so a silent scanner ends a read with
     * an IOException after five seconds.
     */
    private static final int TIMEOUT = 5000;

    private static String strIp = "";
    private static String strName = "";
    private static int nPermission = 0;
    /**
     * An application context is kept so broadcasts can go out from request, which has no context
     * of its own.
     */
    private static Context appContext = null;
    private static Socket socket = null;
    private static BufferedReader reader = null;
    private static OutputStream writer = null;

    public static String getIp()
    {
        return strIp;
    }

    public static String getName()
    {
        return strName;
    }

    /**
     * The permission the scanner granted at the handshake; 0 allows no downloads.
     */
    public static int getPermission()
    {
        return nPermission;
    }

    public static boolean isConnected()
    {
        // Only the socket reference counts and only close nulls it, so a dropped peer shows as
        // connected until a request fails.
        return socket != null;
    }

    public static void setServer(Context ctx, String ip, String name)
    {
        strIp = ip;
        strName = name;
        // commit writes synchronously, so the choice is stored before this returns.
        SharedPreferences.Editor editor = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.putString("ip", ip);
        editor.putString("name", name);
        editor.commit();
    }

    /**
     * Loads the stored server; true when an ip is stored.
     */
    public static boolean restoreServerInfo(Context ctx)
    {
        appContext = ctx.getApplicationContext();
        SharedPreferences settings = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        strIp = settings.getString("ip", "");
        strName = settings.getString("name", "");
        // The empty default makes a first run return false.
        return strIp.length() > 0;
    }

    /**
     * Connects to the scanner and introduces this tablet. Returns 0 on success, 256 for an empty
     * ip, 257 when no socket can be made, 258 when the scanner can't be reached, 259 when it
     * doesn't answer in time, 260 when its protocol version differs, else the scanner's own code.
     */
    public static int shakeHand(Context ctx, String ip, String name)
    {
        appContext = ctx.getApplicationContext();
        if (ip == null || ip.length() == 0)
            return 256;

        // Any earlier connection is dropped first, so a failed handshake leaves the app
        // disconnected.
        close();
        Socket s;
        try
        {
            s = new Socket();
            // Reads after the connect time out too, including the handshake answer.
            s.setSoTimeout(TIMEOUT);
        }
        catch (IOException e)
        {
            return 257;
        }

        String answer;
        try
        {
            s.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
        }
        catch (IOException e)
        {
            return 258;
        }
        try
        {
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            writer = s.getOutputStream();
            // Set before the HELLO so send can use the writer; a failed answer later runs close,
            // which resets it.
            socket = s;
            send("HELLO " + PROTOCOL_VERSION + " " + Setting.getDeviceName(ctx));
            answer = reader.readLine();
        }
        catch (IOException e)
        {
            answer = null;
        }

        // The answer is "code version permission"; anything else counts as no answer.
        String[] parts = answer == null ? new String[0] : answer.split(" ");
        // Stays 259 unless the answer has three fields with a numeric code and permission; e.g. "0
        // 1.0 3" gives code 0 and permission 3.
        int error_code = 259;
        try
        {
            if (parts.length == 3)
            {
                nPermission = Integer.parseInt(parts[2]);
                error_code = Integer.parseInt(parts[0]);
            }
        }
        catch (NumberFormatException e)
        {
        }
        // error_code can be 0 only when parts had three fields, so parts[1] exists here; a
        // non-zero scanner code is returned as it is, without the version check.
        if (error_code == 0 && !PROTOCOL_VERSION.equals(parts[1]))
            error_code = 260;
        if (error_code != 0)
        {
            close();
            return error_code;
        }

        // Only a good handshake stores the server, so a failed one keeps the previous ip and name.
        setServer(ctx, ip, name);
        broadcastNetOrPermission(1);
        return 0;
    }

    /**
     * Tells the scanner this tablet leaves, closes the connection and reports the loss.
     */
    public static void sayGoodbye()
    {
        if (isConnected())
        {
            try
            {
                // Errors while saying goodbye are ignored; the connection is closed anyway.
                send("BYE");
            }
            catch (IOException e)
            {
            }
        }
        close();
        // Broadcast even when no connection existed, so listeners always hear of the leave.
        broadcastNetOrPermission(0);
    }

    public static List<NetTaskPatInfo> listExams() throws IOException
    {
        List<NetTaskPatInfo> exams = new ArrayList<NetTaskPatInfo>();
        for (String line : request("LIST"))
        {
            // "patient id <tab> patient name <tab> number of files", in the scanner's order.
            String[] fields = line.split("\t");
            NetTaskPatInfo exam = new NetTaskPatInfo();
            // The index is the position in the scanner's list, which FILES and GET use to name the
            // exam; a later list in another order gives other indexes.
            exam.nSeriesIndex = exams.size();
            exam.strPatientID = fields[0];
            exam.strPatientName = fields[1];
            exam.nTaskContent = Integer.parseInt(fields[2]);
            exams.add(exam);
        }
        return exams;
    }

    public static List<String> listFiles(int series_index) throws IOException
    {
        return request("FILES " + series_index);
    }

    public static byte[] getFile(int series_index, String file_name) throws IOException
    {
        // The file comes back as one base64 line, the first of the answer's lines.
        return Base64.decode(request("GET " + series_index + " " + file_name).get(0), Base64.DEFAULT);
    }

    /**
     * Synchronized so the download worker and IRetrieve's listing can't interleave a send and its
     * reply lines.
     */
    private static synchronized List<String> request(String line) throws IOException
    {
        if (!isConnected())
            throw new IOException("not connected");

        String head;
        List<String> lines = new ArrayList<String>();
        try
        {
            send(line);
            head = reader.readLine();
            // A head that isn't OK counts as zero lines; e.g. "OK 2" reads two more lines.
            int count = head != null && head.startsWith("OK ") ? Integer.parseInt(head.substring(3)) : 0;
            while (head != null && lines.size() < count)
            {
                String next = reader.readLine();
                // The end of the stream mid-answer is treated like a lost connection.
                if (next == null)
                    head = null;
                lines.add(next);
            }
        }
        catch (IOException e)
        {
            head = null;
        }

        // A broken connection is closed and reported; an error answer keeps it.
        if (head == null)
        {
            close();
            broadcastNetOrPermission(0);
            throw new IOException("connection lost");
        }
        // An ERR answer becomes the exception message, and the socket stays open for the next
        // request.
        if (!head.startsWith("OK "))
            throw new IOException(head);
        return lines;
    }

    private static void send(String line) throws IOException
    {
        // Each request is one UTF-8 line ending in a newline.
        writer.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        writer.flush();
    }

    /**
     * Holds the same class lock as request, so the socket isn't nulled in the middle of another
     * thread's request.
     */
    private static synchronized void close()
    {
        if (socket != null)
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
            }
            // Nulling the socket is what isConnected reads; reader and writer stay until the next
            // handshake replaces them.
            socket = null;
        }
    }

    /**
     * Type 0: the connection is lost; type 1: the scanner granted the permission held now.
     */
    private static void broadcastNetOrPermission(int type)
    {
        // Until restoreServerInfo or shakeHand has run there is no context, so nothing is sent.
        if (appContext == null)
            return;
        Intent intent = new Intent("mr.ultrasound.medsightpad.main.MCoreService.NetOrPermission");
        intent.putExtra("NetOrPermission_type", type);
        // The current permission goes with both types.
        intent.putExtra("NetOrPermission_prmsn", nPermission);
        appContext.sendBroadcast(intent);
    }
}
