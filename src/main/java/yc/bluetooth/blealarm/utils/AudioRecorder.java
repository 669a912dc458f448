package yc.bluetooth.blealarm.utils;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * 该类是录音的工具类
 */

public class AudioRecorder {
	/**
	 * Lazy singleton through the holder class. The JVM creates the instance once, on first use of
	 * AudioRecorderHolder.
	 */
	public static AudioRecorder getRecordInstence() {
		return AudioRecorderHolder.audioRecorder;
	}

	/**
	 * Toggles recording. It returns true whenever it tries to start, even if prepare then fails
	 * and isRecordIng stays false.
	 */
	public boolean recordOption(Context context) {
		if (isRecordIng) {
			stopRecord();
			return false;
		} else {
			startRecord(context);
			return true;
		}

	}

	private void startRecord(Context context) {
		// MediaRecorder needs this order: source, then output format, then encoder, then output
		// file, then prepare and start.
		mediaRecorder = new MediaRecorder();
		// 音频输入源
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// 设置输出格式
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		// 设置音频编码
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// Output goes to <external cache>/audio/audio_<currentTimeMillis>.amr. Only one directory
		// level is created here.
		String filePath = context.getExternalCacheDir() +"/audio/";
		File dir = new File(filePath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		filePath += ("audio_" + System.currentTimeMillis() + ".amr");
		mediaRecorder.setOutputFile(filePath);

		// On a recorder error the instance is reset, released and cleared, so the next
		// recordOption starts fresh. stop() is not valid in the error state.
		mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
			@Override
			public void onError(MediaRecorder recorder, int what, int extra) {
				AudioRecorder.this.mediaRecorder.reset();
				AudioRecorder.this.mediaRecorder.release();
				AudioRecorder.this.mediaRecorder = null;
				isRecordIng = false;
			}
		});

		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			isRecordIng = true;
		} catch (IOException e) {
			e.printStackTrace();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecordIng = false;
		}

	}

	private AudioRecorder audioRecorder;

	public void stopRecord() {
		if (mediaRecorder != null) {
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			isRecordIng = false;
		}

	}

	static class AudioRecorderHolder {
		public static AudioRecorder audioRecorder = new AudioRecorder();
	}

	private MediaRecorder mediaRecorder;
	private boolean isRecordIng = false;

}
