/*
 * Shares one static, synchronized list of CommandListener objects. commandListeners enumerates a
 * clone, so adding or removing listeners during a walk does not change it.
 */
package com.elsalia.iot.device;

import java.util.Enumeration;
import java.util.Vector;

public class CommandDispatcher {

	private static Vector<CommandListener> listenerList = new Vector<CommandListener>();
	
	public static void addCommandListener(CommandListener commandListener) {
		listenerList.addElement(commandListener);
	}
	public static void removeCommandListener(CommandListener commandListener) {
		// Only the first matching entry is removed, so a listener that was added twice stays
		// registered once.
		int listenerListIndex = listenerList.indexOf(commandListener);
		if (listenerListIndex > -1)
			listenerList.remove(listenerListIndex);
	}
	public static Enumeration<CommandListener> commandListeners() {
		return ((Vector<CommandListener>) listenerList.clone()).elements();
	}
	
}
