package com.elsalia.ncspdc.command;

/**
 * Used to store a received RVC message
 */
public class RVCDataFormat {
    /**
     * Fields are signed Java bytes, so mask with 0xFF to read values above 127.
     */
    public byte deviceType;
    public byte deviceAddress;
    public byte deviceIOAddress;
    public byte operate;
    public byte result;
    public byte[] data;
}
