/*
 * Stores size, offset, render type, colour space, overlay format and target surface as plain
 * fields with no checks; offsets and the surface can only be set, while the rest read back exactly
 * as stored.
 */
package com.huawei.PELib;

import android.view.Surface;

// How the native engine draws video; it reads these fields.
public class PEVideoConfig
{
	private int width;
	private int height;
	private int xOffset;
	private int yOffset;
	/**
	 * Any int is accepted here; nothing in this class maps or validates it.
	 */
	private int renderType;
	private int colorSpace;
	private int overlayFormat;
	/**
	 * Kept as given, null included, and never read back through this class.
	 */
	private Surface surface;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setXOffset(int xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(int yOffset) {
		this.yOffset = yOffset;
	}

	public int getRenderType() {
		return renderType;
	}

	public void setRenderType(int renderType) {
		this.renderType = renderType;
	}

	public int getColorSpace() {
		return colorSpace;
	}

	public void setColorSpace(int colorSpace) {
		this.colorSpace = colorSpace;
	}

	public int getOverlayFormat() {
		return overlayFormat;
	}

	public void setOverlayFormat(int overlayFormat) {
		this.overlayFormat = overlayFormat;
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
	}
}
