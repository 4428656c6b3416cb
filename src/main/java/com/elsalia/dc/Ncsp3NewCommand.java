/*
 * Wraps a list of Cmd entries, each holding five strings (type, host address, IO address,
 * operator, data) that are set and read through plain accessors.
 */
package com.elsalia.dc;

import java.util.List;

public class Ncsp3NewCommand {
	/**
	 * No code in this class assigns this list; getReceive hands out the list object itself, and
	 * getItemCount and getItem read it directly.
	 */
	private List<Cmd> cmd;
	
	public List<Cmd> getReceive() {
		return cmd;
	}
	
	public int getItemCount() {
		return cmd.size();
	}

	public Cmd getItem(int i) {
		return cmd.get(i);
	}
	
	public static class Cmd {
		private String type;
		private String eqaddress;
		private String ioaddress;
		private String opeator;
		private String data;

		public void setType(String strType) {
			type = strType;
		}

		public String getType() {
			return type;
		}

		public void setHostAddress(String strAddress) {
			eqaddress = strAddress;
		}

		public String getHostAddress() {
			return eqaddress;
		}

		public void setIOAddress(String strAddress) {
			ioaddress = strAddress;
		}

		public String getIOAddress() {
			return ioaddress;
		}

		public void setOpeator(String strOpeate) {
			opeator = strOpeate;
		}

		public String getOpeator() {
			return opeator;
		}

		public void setData(String strData) {
			data = strData;
		}

		public String getData() {
			return data;
		}

	}

}
