/*
 * Asks the user for a search text in an alert dialog and tests texts against it, ignoring case.
 * ask hands the trimmed input to the callback only when the positive button is pressed; the caller
 * then filters its rows with matches.
 */
package mr.ultrasound.medsightpad.tool;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import mr.ultrasound.medsightpad.R;

/**
 * The search of the exam pages: asks for a patient ID or name, and tells which entries match.
 */
public class FindDialog
{
    public interface OnQuery
    {
        void onQuery(String query);
    }

    /**
     * ctx is Groups: an embedded page has no window of its own to show a dialog in.
     */
    public static void ask(Context ctx, final OnQuery on_query)
    {
        // Kept final so the click listener can read what was typed when the button is pressed.
        final EditText input = new EditText(ctx);
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.query_title)
                .setView(input)
                .setPositiveButton(R.string.query, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Trimmed, so a query of only spaces becomes empty and then matches any
                        // text.
                        on_query.onQuery(input.getText().toString().trim());
                    }
                })
                .show();
    }

    /**
     * An empty query matches everything; otherwise one of the texts must contain it.
     */
    public static boolean matches(String query, String... texts)
    {
        // Each text must be non-null, or toLowerCase throws. With no texts at all the loop never
        // runs and the result is false, even for an empty query. Example: "bob" against "P002" and
        // "Bob Jones" fails on the first text and matches the second.
        for (String text : texts)
        {
            if (text.toLowerCase().contains(query.toLowerCase()))
                return true;
        }
        return false;
    }
}
