/*
 * Mutable holder of seven string fields describing one command, with a getter and a setter for
 * each. Setters store whatever reference they are given, with no checks, so null or any text is
 * accepted.
 */
package com.elsalia.dc;

public class Ncsp3Command {
	private String eq_id;
	private String eq_addr;
	private String ca_id;
	private String io_id;
	private String io_addr;
	private String io_value;
	private String io_data;

	/**
	 * Package-private, so only classes in com.elsalia.dc can build a filled command in one
	 * step.
	 */
	Ncsp3Command(String eq_id, String eq_addr, String ca_id, String io_id,
			String io_addr, String io_value,String io_data) {
		this.eq_id = eq_id;
		this.eq_addr = eq_addr;
		this.ca_id = ca_id;
		this.io_id = io_id;
		this.io_addr = io_addr;
		this.io_value = io_value;
		this.io_data = io_data;
	}
	
	/**
	 * Starts every field at an empty string rather than null, so each getter returns a non-null
	 * value until a setter stores null.
	 */
	public Ncsp3Command() {
		this.eq_id = "";
		this.eq_addr = "";
		this.ca_id = "";
		this.io_id = "";
		this.io_addr = "";
		this.io_value = "";
		this.io_data = "";
	}

	public String getEq_id() {
		return eq_id;
	}

	public void setEq_id(String eq_id) {
		this.eq_id = eq_id;
	}

	public String getIo_value() {
		return io_value;
	}

	public void setIo_value(String io_value) {
		this.io_value = io_value;
	}
	
	public String getEq_addr() {
		return eq_addr;
	}

	public void setEq_addr(String eq_addr) {
		this.eq_addr = eq_addr;
	}

	public String getCa_id() {
		return ca_id;
	}

	public void setCa_id(String ca_id) {
		this.ca_id = ca_id;
	}

	public String getIo_id() {
		return io_id;
	}

	public void setIo_id(String io_id) {
		this.io_id = io_id;
	}

	public String getIo_addr() {
		return io_addr;
	}

	public void setIo_addr(String io_addr) {
		this.io_addr = io_addr;
	}
	
	public String getIo_data() {
		return io_data;
	}

	public void setIo_data(String io_data) {
		this.io_data = io_data;
	}

}
