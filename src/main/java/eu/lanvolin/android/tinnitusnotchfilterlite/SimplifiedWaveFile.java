package eu.lanvolin.android.tinnitusnotchfilterlite;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a 16-bit PCM WAV file block by block. The RIFF and data sizes in the 44-byte header are
 * filled in by finalizeWaveFile, which also closes the file.
 */
public class SimplifiedWaveFile {

	private static final int HEADER_SIZE = 44;

	private RandomAccessFile wave_file = null;
	private short N_channels;
	private int data_size = 0; // bytes of sample data written so far

	public SimplifiedWaveFile(String file_name, int Fs, short channels) {
		N_channels = channels;
		try {
			wave_file = new RandomAccessFile(file_name, "rw");
			wave_file.setLength(0);
			byte[] header = new byte[HEADER_SIZE];
			putString(header, 0, "RIFF");
			putString(header, 8, "WAVE");
			putString(header, 12, "fmt ");
			putInt(header, 16, 16, 4);                      // size of the fmt chunk
			putInt(header, 20, 1, 2);                       // PCM
			putInt(header, 22, channels, 2);
			putInt(header, 24, Fs, 4);
			putInt(header, 28, Fs * channels * 2, 4);       // bytes per second
			putInt(header, 32, channels * 2, 2);            // bytes per sample frame
			putInt(header, 34, 16, 2);                      // bits per sample
			putString(header, 36, "data");
			wave_file.write(header);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the samples interleaved; right is null for a mono file.
	 */
	public void writeSamplesToFile(short[] left, short[] right) {
		if (wave_file == null) return;
		byte[] block = new byte[left.length * N_channels * 2];
		int pos = 0;
		for (int ii = 0; ii < left.length; ii++) {
			putInt(block, pos, left[ii], 2);
			pos += 2;
			if (N_channels == 2) {
				putInt(block, pos, right[ii], 2);
				pos += 2;
			}
		}
		try {
			wave_file.write(block);
			data_size += block.length;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void finalizeWaveFile() {
		if (wave_file == null) return;
		byte[] size = new byte[4];
		try {
			putInt(size, 0, HEADER_SIZE - 8 + data_size, 4);
			wave_file.seek(4);
			wave_file.write(size);
			putInt(size, 0, data_size, 4);
			wave_file.seek(40);
			wave_file.write(size);
			wave_file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		wave_file = null;
	}

	/**
	 * Little-endian value of N_bytes bytes at offset.
	 */
	private static void putInt(byte[] buffer, int offset, int value, int N_bytes) {
		for (int ii = 0; ii < N_bytes; ii++) {
			buffer[offset + ii] = (byte) (value >> (8 * ii));
		}
	}

	private static void putString(byte[] buffer, int offset, String text) {
		for (int ii = 0; ii < text.length(); ii++) {
			buffer[offset + ii] = (byte) text.charAt(ii);
		}
	}

}
