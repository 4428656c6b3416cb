/*
 * Mutable holder for one over-the-air update entry: a download progress value, a version string, a
 * status byte and an order byte, with plain getters and setters that store whatever they are
 * given. The constants give the byte codes used with the status field, the file names for the
 * three update targets (each as a current and an `_update` name), and display labels for those
 * targets.
 */
package com.elsalia.ncspdc.model.ota;

public class OTAInfo {
	private float downloadProgress;
	private String version;
	/**
	 * Holds one of the STATUS_ codes; the setter takes any byte, so no range is enforced here.
	 */
	private byte status;
	private byte order;
	
	public static final byte STATUS_UNNECESSARY = 0x0;
	public static final byte STATUS_CAN_DOWNLOAD = 0x1;
	public static final byte STATUS_ON_DOWNLOAD = 0x2;
	public static final byte STATUS_DOWNLOAD_COMPLETE = 0x3;
	public static final byte STATUS_SELECT_TO_UPDATE = 0x4;
	/**
	 * The failure code is 0x10, apart from the 0x0 to 0x4 sequence of normal states.
	 */
	public static final byte STATUS_DOWNLOAD_FAIL = 0x10;
	
	public static final String BCM_FILE = "ncspbcm.bin";
	public static final String BCM_UPDATE_FILE = "ncspbcm_update.bin";
	public static final String DC_APP_FILE = "ncspdcap.apk";
	public static final String DC_APP_UPDATE_FILE = "ncspdcap_update.apk";
	public static final String DC_OS_FILE = "ncspdcos.zip";
	public static final String DC_OS_UPDATE_FILE = "ncspdcos_update.zip";
	
	public static final String TYPE_DC_OS = "DC OS";
	public static final String TYPE_BCM_FW = "BCM FW";
	public static final String TYPE_DC_APP = "DC APP";
	
	public float getDownloadProgress() {
		return downloadProgress;
	}
	
	public String getVersion() {
		return version;
	}
	
	public byte getStatus() {
		return status;
	}
	
	public byte getOrder() {
		return order;
	}
	
	public void setDownloadProgress(float downloadProgress) {
		this.downloadProgress = downloadProgress;
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	public void setStatus(byte status) {
		this.status = status;
	}
	
	public void setOrder(byte order) {
		this.order = order;
	}
}
