/*
 * Wraps Android's MediaController under the player package, adding no behaviour of its own.
 */
package mr.ultrasound.medsightpad.player;

import android.content.Context;

/**
 * The player's play, pause and seek controls.
 */
public class MediaController extends android.widget.MediaController
{
	public MediaController(Context context)
	{
		super(context);
	}
}
