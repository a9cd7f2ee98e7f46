package eu.lanvolin.android.tinnitusnotchfilterlite;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * File helpers of the player and the metadata step: display names, the neighbouring MP3 files of a
 * folder and the ID3v1 tag of a file.
 */
public class AudioPlayerToolbox {

	/**
	 * The file's name without its folder, or a hint when no file is chosen.
	 */
	public String generateDisplayString(String file_name) {
		if (file_name == null) return "No file chosen";
		return new File(file_name).getName();
	}

	/**
	 * The MP3 file after file_name in its folder, in name order; null after the last one.
	 */
	public String getNextSong(String file_name) {
		return getNeighbourSong(file_name, 1);
	}

	/**
	 * The MP3 file before file_name in its folder, in name order; null before the first one.
	 */
	public String getPreviousSong(String file_name) {
		return getNeighbourSong(file_name, -1);
	}

	private String getNeighbourSong(String file_name, int step) {
		File file = new File(file_name);
		File[] songs = file.getAbsoluteFile().getParentFile().listFiles(
				candidate -> candidate.isFile() && candidate.getName().toLowerCase().endsWith(".mp3"));
		if (songs == null) return null;
		Arrays.sort(songs);
		int position = Arrays.asList(songs).indexOf(file.getAbsoluteFile());
		if (position < 0 || position + step < 0 || position + step >= songs.length) return null;
		return songs[position + step].getPath();
	}

	/**
	 * The last 128 bytes of the file, where an ID3v1 tag starts with "TAG"; all zero when the file
	 * cannot be read or is shorter.
	 */
	public char[] generateID3v1Tag(String file_name) {
		char[] tag = new char[128];
		try (RandomAccessFile file = new RandomAccessFile(file_name, "r")) {
			if (file.length() >= 128) {
				byte[] bytes = new byte[128];
				file.seek(file.length() - 128);
				file.readFully(bytes);
				for (int ii = 0; ii < 128; ii++) tag[ii] = (char) (bytes[ii] & 0xff);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tag;
	}

}
