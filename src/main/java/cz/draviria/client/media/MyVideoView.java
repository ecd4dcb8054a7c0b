/*
 * Video view that, on a playback error, deletes the file of the main buffer's current track and
 * restarts the application through its owning ClientActivity.
 */
package cz.draviria.client.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import cz.draviria.client.ClientActivity;
import cz.draviria.client.logs.LogSystem;
import cz.draviria.client.misc.Misc;

import java.io.File;

public class MyVideoView extends VideoView implements MediaPlayer.OnErrorListener {

	private ClientActivity act;

	public MyVideoView (Context context) {
		super (context);
		// The context must be a ClientActivity, or this cast throws ClassCastException.
		act = (ClientActivity) context;
	}

	@Override
    public boolean onError (MediaPlayer mp, int what, int extra)
    {
		LogSystem.e ("Video ended with error " + what + ", extra message " + extra + ", restarting app.");

		MediaBuffer mb = act.getMediaBuffer ();
		MediaTrack m = mb.getPlayCurrent ();
		File f = new File (m.path + "/" + m.fName);
		Misc.deleteFile (f);
		act.restartApplication ();

		// Returning true marks the error as handled.
		return true;
    }

}
