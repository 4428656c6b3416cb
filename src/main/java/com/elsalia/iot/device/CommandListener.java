/*
 * Callback that receives system commands as plain strings.
 */
package com.elsalia.iot.device;

public interface CommandListener {
	
	public void processSysCommand(String command);
	
}
