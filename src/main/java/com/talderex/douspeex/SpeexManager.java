/*
 * Records and plays Speex audio files through one shared manager built on first use of the holder
 * class. Its single Options object carries the listener, player callback, quality and a
 * main-thread Handler into each recorder and player it creates. start runs a recorder on a new
 * thread writing to a new file in the record cache, stop turns it off and returns the same name,
 * and play resolves that name back to a file.
 */
package com.talderex.douspeex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gauss.recorder.SpeexPlayer;
import com.gauss.recorder.SpeexRecorder;

import java.io.File;

public class SpeexManager {

    /**
     * 低
     */
    public static final int LOW_QUALITY = 1;

    /**
     * 较差
     */
    public static final int INFERIOR_QUALITY = 2;

    /**
     * 中等，默认即为这个质量
     */
    public static final int NORMAL_QUALITY = 4;

    /**
     * 较好
     */
    public static final int ADVANCED_QUALITY = 6;

    /**
     * 高
     */
    public static final int HIGH_QUALITY = 8;

	public static interface RecordingListener {
		void onRecord(int volume);
	}

	public static interface PlayerCallback {
		public void onEnd(Object userData);
	}

	/**
	 * A non-static inner class, so each Options is tied to a SpeexManager; the singleton owns one,
	 * and changes to it apply to later recordings and plays.
	 */
	public class Options {

		Handler mainHandler = new Handler(Looper.getMainLooper());

		RecordingListener recordingListener;

		PlayerCallback playerCallback;

		int quality = NORMAL_QUALITY;

		public Options setRecordingListener(RecordingListener rListener) {
			recordingListener = rListener;
			return this;
		}

		public RecordingListener getRecordingListener() {
			return recordingListener;
		}

		public Options setPlayerCallback(PlayerCallback callback) {
			playerCallback = callback;
			return this;
		}

		public PlayerCallback getPlayerCallback() {
			return playerCallback;
		}

		/**
		 * 设置录制压缩的语音质量
		 */
		public Options setQuality(int quality) {
			// The value is stored as given, without a check against the quality constants above.
			this.quality = quality;
			return this;
		}

		/**
		 * 获取录制语音质量
		 */
		public int getQuality() {
			return quality;
		}

		public Handler getHander() {
			return mainHandler;
		}

	}

	/**
	 * 单例
	 */
	public static SpeexManager getInstance() {
		return INSTANCE_HOLDER.INSTANCE;
	}

	static final class INSTANCE_HOLDER {
		static SpeexManager INSTANCE = new SpeexManager();
	}
	
	Options options = new SpeexManager.Options();

	/**
	 * 获取配置选项对象
	 */
	public Options options() {
		return options;
	}

	/**
	 * 开始录制声音
	 */
	public synchronized String start(Context context) {
		// Returns null while a recording runs, so a second start cannot replace the current
		// recorder.
		if (!isRecording) {
			isRecording = true;
			// init
			File file = com.talderex.douspeex.utils.DiskCacheUtils
					.get(context);
			currentRecorder = new SpeexRecorder(file.getPath(), options);
			new Thread(currentRecorder).start();
			currentRecorder.setRecording(isRecording);
			currentName = file.getName();
			return currentName;
		}
		return null;
	}

	/**
	 * 停止录制声音
	 */
	public synchronized String stop() {
		// Returns null when nothing is recording; otherwise the name matches the one start
		// returned.
		if (isRecording) {
			isRecording = false;
			currentRecorder.setRecording(isRecording);
			return currentName;
		}
		return null;
	}

	public synchronized void play(Context context, String name, Object userData) {
		// Builds a new player for each call; userData goes to startPlay and is the same kind of
		// object cancelPlay takes.
		File file = com.talderex.douspeex.utils.DiskCacheUtils.get(context, name);
		new SpeexPlayer(file.getPath(), options).startPlay(userData);
	}

	public void cancelPlay(Object userData) {
		SpeexPlayer.cancelPlay(userData);
	}

	public File getFile(Context context, String fileName) {
		return com.talderex.douspeex.utils.DiskCacheUtils.get(context, fileName);
	}

	boolean isRecording = false;

	SpeexRecorder currentRecorder = null;
	String currentName = null;

}
