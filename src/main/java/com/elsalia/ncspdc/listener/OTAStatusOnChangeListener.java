/*
 * Callback for download progress with a version, and for an update notice.
 */
package com.elsalia.ncspdc.listener;

public interface OTAStatusOnChangeListener {
    void downloadStatusOnChange(byte progress, String version);
    void updateNotice();
}
