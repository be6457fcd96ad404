/*
 * Receives the engine's playback position, in milliseconds, as it plays.
 */
package com.huawei.PELib;

public interface OnPlayTimeListener
{
	void onPlayTime(PowerEngine pe, int msec);
}
