/*
 * Holds seven integer measurements of a device, assigned only in the constructor, and checks a
 * candidate set of values against them.
 */
package com.siemens.emf;

public class SupportedDevice
{
	private int deviceWidth;
	
	private int deviceHeight;
	
	private int offsetX;
	
	private int offsetY;
	
	private int screenWidth; // pixel
	
	private int screenHeight; // pixel
	
	private int buttonsNumber;
	
	public SupportedDevice (int deviceWidth, int deviceHeight, int offsetX, int offsetY, int screenWidth, int screenHeight, int buttonsNumber)
	{
		this.deviceWidth = deviceWidth;
		this.deviceHeight = deviceHeight;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.buttonsNumber = buttonsNumber;
	}
		
	/**
	 * Returns true only if all seven arguments equal the stored fields, given in the constructor's
	 * parameter order. For example, a call that matches everything except buttonsNumber returns
	 * false. The && chain stops at the first mismatch.
	 */
	public boolean compare(int deviceWidth, int deviceHeight, int offsetX, int offsetY, int screenWidth, int screenHeight, int buttonsNumber)
	{
		return	this.deviceWidth == deviceWidth &&	
				this.deviceHeight == deviceHeight &&
				this.offsetX == offsetX &&
				this.offsetY == offsetY &&
				this.screenWidth == screenWidth &&
				this.screenHeight == screenHeight &&
				this.buttonsNumber == buttonsNumber;
	}
}
