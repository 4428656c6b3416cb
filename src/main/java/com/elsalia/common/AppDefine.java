/*
 * Holds demo and debug flags; each is* check tests one bit of DEBUG_MODE.
 */
package com.elsalia.common;

public class AppDefine {
	public static final int DEMO_ALEXA = 0x01;
	/**
	 * Not final, so unlike the other flags it can change at runtime.
	 */
	public static int DEMO_IOS_CONNECTED_OPEN_LIGHT = 0x00;
	/**
	 * 0xff has all three checked bits set, so every is* check returns true.
	 */
	public static final int DEBUG_MODE = 0xff;
	public static final int DEBUG_RVCAN = 0x01;
	public static final int DEBUG_REMOTE_IOS = 0x04;
	public static final int DEBUG_REMOTE_ANDROID = 0x08;
	public static final int DEBUG_CLOUD = 0x10;
	
	public static boolean isRemoteIOSDebug() {
		if((DEBUG_MODE & DEBUG_REMOTE_IOS) == DEBUG_REMOTE_IOS) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isRemoteAndroidDebug() {
		if((DEBUG_MODE & DEBUG_REMOTE_ANDROID) == DEBUG_REMOTE_ANDROID) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isCloudDebug() {
		if((DEBUG_MODE & DEBUG_CLOUD) == DEBUG_CLOUD) {
			return true;
		}
		
		return false;
	}
}
