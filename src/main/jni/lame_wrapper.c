/*
 * Native library "Lame": the five native methods of Mp3Encoder over libmp3lame.
 * The char[] output buffers receive the MP3 bytes two to a char, low byte first, which is the
 * memory order of a jchar array on the little-endian machines this runs on (x86, Arm).
 */
#include <jni.h>
#include <string.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

#define ID3V1_SIZE 128

static jint count_or_zero(int count)
{
	return count < 0 ? 0 : count;
}

JNIEXPORT void JNICALL Java_eu_lanvolin_android_tinnitusnotchfilterlite_Mp3Encoder_initEncoder(
		JNIEnv *env, jobject thiz, jint num_channels, jint Fs, jint BitRate, jint Mode, jint Quality)
{
	if (lame != NULL) lame_close(lame);
	lame = lame_init();
	lame_set_num_channels(lame, num_channels);
	lame_set_in_samplerate(lame, Fs);
	lame_set_out_samplerate(lame, Fs);
	lame_set_brate(lame, BitRate);
	lame_set_mode(lame, num_channels == 1 ? MONO : (MPEG_mode) Mode);
	lame_set_quality(lame, Quality);
	// the stream is written piece by piece, so a VBR/Info header could never be filled in
	lame_set_bWriteVbrTag(lame, 0);
	lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_eu_lanvolin_android_tinnitusnotchfilterlite_Mp3Encoder_encodeBuffer(
		JNIEnv *env, jobject thiz, jint buffer_L_size, jshortArray buffer_L, jshortArray buffer_R, jcharArray mp3buf)
{
	jshort *left = (*env)->GetShortArrayElements(env, buffer_L, NULL);
	jshort *right = (*env)->GetShortArrayElements(env, buffer_R, NULL);
	jchar *out = (*env)->GetCharArrayElements(env, mp3buf, NULL);
	int count = lame_encode_buffer(lame, left, right, buffer_L_size, (unsigned char *) out,
			2 * (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseShortArrayElements(env, buffer_L, left, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, buffer_R, right, JNI_ABORT);
	(*env)->ReleaseCharArrayElements(env, mp3buf, out, 0);
	return count_or_zero(count);
}

JNIEXPORT jint JNICALL Java_eu_lanvolin_android_tinnitusnotchfilterlite_Mp3Encoder_encodeBufferFloat(
		JNIEnv *env, jobject thiz, jint buffer_L_size, jfloatArray buffer_L, jfloatArray buffer_R, jcharArray mp3buf)
{
	jfloat *left = (*env)->GetFloatArrayElements(env, buffer_L, NULL);
	jfloat *right = (*env)->GetFloatArrayElements(env, buffer_R, NULL);
	jchar *out = (*env)->GetCharArrayElements(env, mp3buf, NULL);
	// samples in the range of short, as for encodeBuffer
	int count = lame_encode_buffer_float(lame, left, right, buffer_L_size, (unsigned char *) out,
			2 * (*env)->GetArrayLength(env, mp3buf));
	(*env)->ReleaseFloatArrayElements(env, buffer_L, left, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, buffer_R, right, JNI_ABORT);
	(*env)->ReleaseCharArrayElements(env, mp3buf, out, 0);
	return count_or_zero(count);
}

/* Drains the encoder and ends the stream with an empty ID3v1 block ("TAG", no fields, genre 255),
 * which the caller may overwrite with the tag of the source file. */
JNIEXPORT jint JNICALL Java_eu_lanvolin_android_tinnitusnotchfilterlite_Mp3Encoder_flushBuffer(
		JNIEnv *env, jobject thiz, jcharArray mp3buf)
{
	jchar *out = (*env)->GetCharArrayElements(env, mp3buf, NULL);
	unsigned char *bytes = (unsigned char *) out;
	int size = 2 * (*env)->GetArrayLength(env, mp3buf);
	int count = count_or_zero(lame_encode_flush(lame, bytes, size - ID3V1_SIZE));
	memset(bytes + count, 0, ID3V1_SIZE);
	memcpy(bytes + count, "TAG", 3);
	bytes[count + ID3V1_SIZE - 1] = 255;
	(*env)->ReleaseCharArrayElements(env, mp3buf, out, 0);
	return count + ID3V1_SIZE;
}

JNIEXPORT void JNICALL Java_eu_lanvolin_android_tinnitusnotchfilterlite_Mp3Encoder_destroyEncoder(
		JNIEnv *env, jobject thiz)
{
	if (lame != NULL) lame_close(lame);
	lame = NULL;
}
