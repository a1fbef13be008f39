/*
 * Defines string constants shared by other classes as fixed key names. Code that matches on these
 * exact values would treat a changed value as a different key.
 */
package com.siemens.smartclient;

/**
 * Holds only static final fields, so it keeps no state and needs no instance.
 */
public class VncConstants {

	public final static String CONNECTION = "android.androidVNC.CONNECTION";
	public final static String autoDetectFlag = "android.androidVNC.autoDetectFlag";
	public final static String autoDetectAddress = "android.andoirdVNC.autoDetectAddress";
	public final static String autoDisconnectNotifier = "android.androidVNC.autoDisconnectNotifier";
	public final static String savePASSWORD = "android.androidVNC.savePASSWORD";
	public final static String appPASSWORD = "android.androidVNC.appPASSWORD";
	public final static String newPASSWORD = "android.androidVNC.newPASSWORD";
	public final static String encryptionKey = "android.androidVNC.encryptionKey";

}
