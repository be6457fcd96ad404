/*
 * Receives buffering start, percent progress and end, each with its engine.
 */
package com.huawei.PELib;

public interface OnBufferingUpdateListener
{
	void onBufferingBegin(PowerEngine pe);
	void onBufferingUpdate(PowerEngine pe, int percent);
	void onBufferingComplete(PowerEngine pe);
}
