/*
 * Lists the files of every exam folder under the data folder as folder/file labels, filtered by
 * the find query. load rebuilds files from disk and clears the selection. show copies the matching
 * files into shown and their labels into the adapter in the same order, so a list position is an
 * index into shown. Tapping a row selects it, enables two command icons and plays it if it is a
 * video; delete and procPhoto act on that selection, and a Success step from Groups reloads the
 * list so new downloads appear.
 */
package mr.ultrasound.medsightpad.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.player.PlayVideo;
import mr.ultrasound.medsightpad.tool.FindDialog;
import mr.ultrasound.medsightpad.tool.MyToast;

/**
 * The local page: the files of the exams stored on the tablet, one row a file.
 */
public class IStation extends Activity implements CmdInterface
{
    /**
     * All files found by load, ordered by exam folder and then by file name.
     */
    private final List<File> files = new ArrayList<File>();
    /**
     * The filtered subset, kept parallel to the adapter's labels so a clicked position indexes it.
     */
    private final List<File> shown = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private String query = "";
    /**
     * Set by a tap and cleared by each load, so a deleted or vanished file isn't acted on.
     */
    private File selected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_list);
        TextView empty = (TextView) findViewById(R.id.empty_shell);
        empty.setText(R.string.no_data);
        // The activated row layout together with single choice mode keeps the tapped row
        // highlighted.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1);
        ListView list = (ListView) findViewById(R.id.patient_list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setEmptyView(empty);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The position counts rows of the filtered list, hence shown rather than files.
                selected = shown.get(position);
                // Every tap enables the icons Groups numbers 2 and 4 in its bar.
                enableIcon(2);
                enableIcon(4);
                // Videos open in PlayVideo at once; other files just stay selected.
                if (isType(selected, "video/"))
                {
                    Intent intent = new Intent(IStation.this, PlayVideo.class);
                    intent.putExtra(PlayVideo.PATH, selected.getAbsolutePath());
                    startActivity(intent);
                }
            }
        });
        load();
    }

    private void enableIcon(int which_icon)
    {
        Intent intent = new Intent(Groups.UPDATE_ICON);
        intent.putExtra(Groups.WHICH_ICON, which_icon);
        intent.putExtra(Groups.WHICH_ICON_ENABLED, true);
        sendBroadcast(intent);
    }

    private static boolean isType(File file, String mime_type)
    {
        // Guessed from the file name's extension only; an unknown extension gives null and so no
        // match.
        String type = URLConnection.guessContentTypeFromName(file.getName());
        return type != null && type.startsWith(mime_type);
    }

    /**
     * Reads the files of every exam folder under the data folder.
     */
    private void load()
    {
        files.clear();
        selected = null;
        try
        {
            // Throws IOException when envconfig.ini can't be read; listFiles returns null when the
            // folder doesn't exist or isn't a directory.
            File[] exams = MCoreService.getBaseDir(this).listFiles();
            if (exams != null)
            {
                // Sorting gives a stable order across loads, since listFiles promises none.
                Arrays.sort(exams);
                for (File exam : exams)
                {
                    // Null for a plain file at the top level, so such files are skipped; only one
                    // level of folders is read.
                    File[] exam_files = exam.listFiles();
                    if (exam_files != null)
                    {
                        Arrays.sort(exam_files);
                        files.addAll(Arrays.asList(exam_files));
                    }
                }
            }
        }
        catch (IOException e)
        {
            // No config yet: no data.
        }
        show();
    }

    private void show()
    {
        shown.clear();
        adapter.clear();
        for (File file : files)
        {
            // The label carries the exam folder's name, so a query can match a folder as well as a
            // file name.
            String label = file.getParentFile().getName() + "/" + file.getName();
            if (FindDialog.matches(query, label))
            {
                shown.add(file);
                adapter.add(label);
            }
        }
    }

    public void find(View v)
    {
        FindDialog.ask(Groups.groups, new FindDialog.OnQuery()
        {
            public void onQuery(String text)
            {
                query = text;
                show();
            }
        });
    }

    public void delete()
    {
        if (selected == null)
            return;
        // Captured so the dialog deletes the file selected when it opened, even if a tap changes
        // selected before confirmation.
        final File file = selected;
        // Shown in Groups' window, as an embedded page has none of its own.
        new AlertDialog.Builder(Groups.groups)
                .setMessage(R.string.delete_msg)
                .setPositiveButton(R.string.delete_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The list is reloaded whether or not deletion worked, which also clears
                        // the selection.
                        boolean deleted = file.delete();
                        load();
                        MyToast.Toast(IStation.this, deleted ? R.string.delete_success : R.string.delete_failed);
                    }
                })
                .setNegativeButton(R.string.delete_no, null)
                .show();
    }

    /**
     * Hands the selected PNG image to the apps that edit images.
     */
    public void procPhoto()
    {
        if (selected == null)
            return;
        // The check is by extension only, so a name ending in .png is enough.
        if (!isType(selected, "image/png"))
        {
            MyToast.Toast(this, R.string.should_be_png_format);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_EDIT);
        // A file URI of the selected image; createChooser lets the user pick the app that handles
        // ACTION_EDIT.
        intent.setDataAndType(Uri.fromFile(selected), "image/png");
        startActivity(Intent.createChooser(intent, getString(R.string.share_chooser)));
    }

    public void updateContent(int series_index, RetrieveStatus status, int step, String extra_msg)
    {
        // Only a finished download changes the disk, so other steps are ignored here.
        if (status == RetrieveStatus.Success)
            load();
    }

    public void download()
    {
    }

    public void onNetDisconnected()
    {
    }

    public void onPermissionChanged(int permission)
    {
    }

    @Override
    public void onBackPressed()
    {
        // Back goes to Groups as a broadcast instead of closing this embedded page.
        sendBroadcast(new Intent(Groups.BACK_PRESSED));
    }
}
