/*
 * Starts PlayVideo with a path extra and checks two things: the path reaches the VideoView, and an
 * empty path is answered with a toast.
 */
package mr.ultrasound.medsightpad.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;

import mr.ultrasound.medsightpad.AppFlow;
import mr.ultrasound.medsightpad.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest
{
    /**
     * Runs only create(), which is enough for the path to reach the view or for the toast to
     * appear.
     */
    private static PlayVideo play(String path)
    {
        Intent intent = new Intent(AppFlow.app(), PlayVideo.class).putExtra(PlayVideo.PATH, path);
        return Robolectric.buildActivity(PlayVideo.class, intent).create().get();
    }

    @Test
    public void playsThePathAndToastsAnEmptyOne() throws Exception
    {
        // The decoder libraries are in place, as InitLibs leaves them.
        File libs = new File(AppFlow.app().getApplicationInfo().dataDir, "libs");
        // Thirteen empty .so files are the count that LibChecker accepts in StartTest; with fewer,
        // it would route to InitLibs instead of playing.
        libs.mkdirs();
        for (int i = 0; i < 13; i++)
            new File(libs, "lib" + i + ".so").createNewFile();

        VideoView video = (VideoView) play("/sdcard/MedSight/data/P001_A/loop.mp4").findViewById(R.id.surface_view);
        assertEquals("/sdcard/MedSight/data/P001_A/loop.mp4", shadowOf(video).getVideoPath());

        // An empty path gives a fixed English toast, not a resource string.
        play("");
        assertEquals("the path of video is empty", ShadowToast.getTextOfLatestToast());
    }
}
