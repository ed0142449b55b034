/*
 * Subclasses Android's VideoView with just the constructor a layout inflater calls, so the
 * player's layout can name this class.
 */
package mr.ultrasound.medsightpad.player;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The player's video surface, inflated from videoview.xml.
 */
public class VideoView extends android.widget.VideoView
{
	public VideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
