/*
 * Collects playback settings through setters alone; the video configuration is built along with
 * the object, and its getter hands back that same instance so callers fill it in place.
 */
package com.huawei.PELib;

// Playback settings handed to the native engine, which reads these fields.
public class PEParams
{
	private int timerSleep;
	private String ifName;
	private int volume;
	private int bandWidth;
	private int hasAudio;
	private int hasVideo;
	private PEVideoConfig videoConfig = new PEVideoConfig();

	public void setTimerSleep(int timerSleep) {
		this.timerSleep = timerSleep;
	}

	public void setIfName(String ifName) {
		this.ifName = ifName;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setBandWidth(int bandWidth) {
		this.bandWidth = bandWidth;
	}

	public void setHasAudio(int hasAudio) {
		this.hasAudio = hasAudio;
	}

	public void setHasVideo(int hasVideo) {
		this.hasVideo = hasVideo;
	}

	/**
	 * Returns the held instance itself, so changes made through it land in these params.
	 */
	public PEVideoConfig getVideoConfig() {
		return videoConfig;
	}
}
