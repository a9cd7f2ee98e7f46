package eu.lanvolin.android.tinnitusnotchfilterlite;

import android.os.Environment;

/**
 * Values shared by the screens.
 */
public class Constants {

	/**
	 * Folder of the notched music files.
	 */
	public static final String notched_music_root_path = Environment.getExternalStorageDirectory().getPath() + "/NotchedMusic";

}
