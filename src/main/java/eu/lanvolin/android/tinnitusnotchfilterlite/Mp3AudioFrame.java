package eu.lanvolin.android.tinnitusnotchfilterlite;

import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * One MP3 frame as read by Mp3FileReader: its header, the decoder's output (null when the frame
 * was not decoded) and the decoded samples split into left and right channel.
 */
public class Mp3AudioFrame {

	private Header original_frame;
	private SampleBuffer decoded_frame;
	private short[] left_channel;
	private short[] right_channel;

	public Mp3AudioFrame(Header frame_header, SampleBuffer decoded, short[] left, short[] right) {
		original_frame = frame_header;
		decoded_frame = decoded;
		left_channel = left;
		right_channel = right;
	}

	public Header getOriginalFrame() {
		return original_frame;
	}

	public SampleBuffer getDecodedFrame() {
		return decoded_frame;
	}

	/**
	 * Bit rate of this frame in bits per second.
	 */
	public int getBitRate() {
		return original_frame.bitrate();
	}

	public short[] getLeftChannel() {
		return left_channel;
	}

	public short[] getRightChannel() {
		return right_channel;
	}

	/**
	 * Channels of the decoded samples.
	 */
	public int getNumberOfChannels() {
		return decoded_frame.getChannelCount();
	}

	public int getSamplingRate() {
		return original_frame.frequency();
	}

}
