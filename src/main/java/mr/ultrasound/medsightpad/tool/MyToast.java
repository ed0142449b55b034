/*
 * Shows a short toast from either a string resource or plain text; both overloads go straight to
 * android.widget.Toast.
 */
package mr.ultrasound.medsightpad.tool;

import android.content.Context;

/**
 * Shows a short toast.
 */
public class MyToast
{
    public static void Toast(Context ctx, int res_id)
    {
        android.widget.Toast.makeText(ctx, res_id, android.widget.Toast.LENGTH_SHORT).show();
    }

    public static void Toast(Context ctx, String text)
    {
        android.widget.Toast.makeText(ctx, text, android.widget.Toast.LENGTH_SHORT).show();
    }
}
