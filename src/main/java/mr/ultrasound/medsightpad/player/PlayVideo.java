/*
 * Plays the video whose path arrives in the "video_path" extra. LibChecker runs first without a
 * service check; if it redirects to InitLibs, this activity has already finished and sets up
 * nothing.
 */
package mr.ultrasound.medsightpad.player;

import android.app.Activity;
import android.os.Bundle;

import mr.ultrasound.medsightpad.R;
import mr.ultrasound.medsightpad.tool.MyToast;

public class PlayVideo extends Activity 
{
	public static String PATH = "video_path";
	
	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		// With check_service false, x86 proceeds at once, and ARM redirects only when the library
		// directory is incomplete.
		if(LibChecker.checkVitamioLibs(this, getClass().getName(), R.string.vitamio_init_decoders, false))
		{
			setContentView(R.layout.videoview);
			mVideoView = (VideoView) findViewById(R.id.surface_view);

			// Set the path of the media source
			Bundle bundle = getIntent().getExtras();
			String path = bundle.getString(PATH);
			// Only an empty string is caught here; a missing extra gives null, which goes on to
			// setVideoPath.
			if("".equals(path))
				MyToast.Toast(this, "the path of video is empty");
			else
			{
				mVideoView.setVideoPath(path);
		        mVideoView.setMediaController(new MediaController(this));
		        
		        // Request focus to the video view
				mVideoView.requestFocus();
			}
		}
	}
}
