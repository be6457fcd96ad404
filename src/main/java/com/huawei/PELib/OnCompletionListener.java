/*
 * Receives a call with the engine when playback reaches the clip's end.
 */
package com.huawei.PELib;

public interface OnCompletionListener
{
	void onCompletion(PowerEngine pe);
}
