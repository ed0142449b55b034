/*
 * Stand-in for the ultrasound scanner, a device that can't be had here. It answers the tablet's
 * handshake and serves the exams found in a folder: one sub-folder per exam, named
 * "<patient id>_<patient name>", its files the exam's images and videos.
 *
 * Start: java stubs/scanner/scanner/ScannerStandIn.java <port> <folder> <permission>
 *
 * Text lines over one TCP connection a tablet:
 *   HELLO <version> <device name>  ->  "0 <version> <permission>"
 *   LIST                           ->  "OK n", then "<id>\t<name>\t<files>" for each exam
 *   FILES <exam>                   ->  "OK n", then one file name a line
 *   GET <exam> <file>              ->  "OK 1", then the file in Base64
 *   BYE                            ->  the connection closes
 * Anything else, or an exam or file that isn't there, answers "ERR <message>".
 */
package scanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

public class ScannerStandIn implements Runnable
{
    public static final String PROTOCOL_VERSION = "1.0";

    private final ServerSocket server;
    private final File folder;
    private final int permission;
    private final List<Socket> clients = new ArrayList<Socket>();

    public ScannerStandIn(int port, File folder, int permission) throws IOException
    {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(port));
        this.folder = folder;
        this.permission = permission;
    }

    public static void main(String[] args) throws IOException
    {
        new ScannerStandIn(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2])).run();
    }

    /**
     * Serves in a background thread; returns at once.
     */
    public ScannerStandIn start()
    {
        new Thread(this).start();
        return this;
    }

    /**
     * Stops listening and drops every connection.
     */
    public void stop() throws IOException
    {
        server.close();
        synchronized (clients)
        {
            for (Socket client : clients)
                client.close();
        }
    }

    public void run()
    {
        try
        {
            while (true)
            {
                final Socket client = server.accept();
                synchronized (clients)
                {
                    clients.add(client);
                }
                new Thread()
                {
                    public void run()
                    {
                        serve(client);
                    }
                }.start();
            }
        }
        catch (IOException e)
        {
            // stopped
        }
    }

    private void serve(Socket client)
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null && !line.equals("BYE"))
            {
                List<String> answer = new ArrayList<String>();
                String[] words = line.split(" ", 3);
                try
                {
                    if (words[0].equals("HELLO"))
                        out.println("0 " + PROTOCOL_VERSION + " " + permission);
                    else if (words[0].equals("LIST"))
                    {
                        for (File exam : exams())
                        {
                            String[] patient = exam.getName().split("_", 2);
                            answer.add(patient[0] + "\t" + patient[patient.length - 1] + "\t" + files(exam).length);
                        }
                    }
                    else if (words[0].equals("FILES"))
                    {
                        for (File file : files(exam(words[1])))
                            answer.add(file.getName());
                    }
                    else if (words[0].equals("GET"))
                        answer.add(Base64.getEncoder().encodeToString(Files.readAllBytes(new File(exam(words[1]), words[2]).toPath())));
                    else
                        throw new IOException("unknown request " + words[0]);
                    if (!words[0].equals("HELLO"))
                    {
                        answer.add(0, "OK " + answer.size());
                        out.println(String.join("\n", answer));
                    }
                }
                catch (IOException | RuntimeException e)
                {
                    out.println("ERR " + e);
                }
            }
            client.close();
        }
        catch (IOException e)
        {
            // the tablet left
        }
    }

    private File[] exams()
    {
        File[] exams = folder.listFiles(File::isDirectory);
        Arrays.sort(exams);
        return exams;
    }

    private File exam(String index)
    {
        return exams()[Integer.parseInt(index)];
    }

    private static File[] files(File exam)
    {
        File[] files = exam.listFiles(File::isFile);
        Arrays.sort(files);
        return files;
    }
}
