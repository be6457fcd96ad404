/*
 * Receives engine errors as a code plus an extra value.
 */
package com.huawei.PELib;

public interface OnErrorListener
{
	void onError(PowerEngine pe, int what, int extra);
}
