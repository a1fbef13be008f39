/*
 * Bundles an identifier decoded from bytes in the platform default charset, a stored length, and a
 * cloned copy of the data array.
 */
package com.siemens.emf;

public class RLDEntry
{
	public String mID;
	public int mLength;
	public byte [] mData;
	public RLDEntry (byte []bID, int length, byte []bData)
	{
		mID = new String(bID);
		mLength = length;
		mData = new byte[mLength];
		mData = bData.clone();
	}
	public String getID ()
	{
		return mID;
	}
	
	public byte [] getData ()
	{
		return mData;
	}
	
	public int getLength ()
	{
		return mLength;
	}
}
