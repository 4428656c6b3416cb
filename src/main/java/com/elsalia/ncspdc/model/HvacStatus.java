/*
 * Holds the state of one climate unit: mode, heater source, vent settings, schedule, setpoints,
 * raw temperature quantities and a separate fan setting for each mode. getHvacFanType and
 * setHvacFanType choose their field from the current hvacMode, and in heater mode also from
 * source, so set mode and source before reading or writing the fan type. Static helpers pack a
 * group number and element code into a view id and take an integer log2 of a flag byte. Source
 * names come from two maps: a default one built in the constructor, and one passed to
 * setFpSourceNameTable, which must be set before getSourceNameFromFp is called.
 */
package com.elsalia.ncspdc.model;

import java.util.HashMap;

/**
 * Hvac object during a RV trip.
 * 
 */
public class HvacStatus {
	
	public static final String HEATER_SOURCE_ELECTRIC_NAME = "Electric";
	public static final String HEATER_SOURCE_GAS_NAME = "Gas";
	public static final String HEATER_SOURCE_NON_NAME = "No";
	
	public static final byte HEATER_SOURCE_ELECTRIC_COMMAND = 0x02;
	public static final byte HEATER_SOURCE_GAS_COMMAND = 0x01;
	public static final byte HEATER_SOURCE_NO_COMMAND = 0x00;
	
	public static final int FLOW_IN = 0x01;
	public static final int FLOW_OUT = 0x02;
	public static final int VENT_ON = 0x02;

	/**
	 * The setpoint bounds are not applied by the setters here; the default setpoints of 78 lie
	 * inside 55 to 90.
	 */
	final public static int MAX_TEMPERATURE = 90;
	final public static int MIN_TEMPERATURE = 55;
	final public static int MAX_TEMPERATURE_QUALITY = 9760;
	final public static int MIN_TEMPERATURE_QUALITY = 9120;

	/**
	 * Each mode is a single distinct bit, so calculateLog_2 turns the modes into 0 to 4; for
	 * example HEATER_MODE 0x08 gives 3.
	 */
	public static final byte OFF_MODE = 0x01;
	public static final byte FAN_MODE = 0x02;
	public static final byte COOLER_MODE = 0x04;
	public static final byte HEATER_MODE = 0x08;
	public static final byte AUTO_MODE = 0x10;

	public static final byte VENT_FAN_OFF = 0x01;
	public static final byte VENT_FAN_LOW = 0x02;
	public static final byte VENT_FAN_MEDIUM = 0x04;
	public static final byte VENT_FAN_HIGH = 0x08;

	/**
	 * Element codes 0 to 5 fit in the low four bits that generateViewId leaves free below the
	 * group number.
	 */
	public static final byte AC_MODE_ELEMENT = 0x00;
	public static final byte AC_SOURCE_ELEMENT = 0x01;
	public static final byte AC_FAN_ELEMENT = 0x02;
	public static final byte VENT_MODE_ELEMENT = 0x03;
	public static final byte VENT_FAN_ELEMENT = 0x04;
	public static final byte VENT_FLOW_ELEMENT = 0x05;

	private byte hvacMode;
	private byte source;
	private byte vent;
	private byte ventFlow;
	private int scheduleId;
	private int coolerTemperature = 78;
	private int heaterTemperature = 78;
	private boolean scheduleOn;
	/**
	 * Starts true in the constructor and is read and written only through the synchronized
	 * accessors.
	 */
	private boolean mutable;
	private boolean ventEnable;
	private boolean ventFlowEnable;

	private byte[] sourceCommandTable;

	/**
	 * One fan setting per mode, chosen by getHvacFanType and setHvacFanType; heater mode keeps
	 * separate gas and electric values.
	 */
	private byte offModeType;
	private byte fanModeType;
	private byte coolModeType;
	private byte heatElectricModeType;
	private byte heatGasModeType;
	private byte autoModeType;
	/**
	 * -1 means no reading has been stored yet.
	 */
	private int environmentTemperatureQuantity = -1;
	private int coolerTemperatureQuantity = -1;
	private int heaterTemperatureQuantity = -1;
	/**
	 * Stays null until setFpSourceNameTable is called, and getSourceNameFromFp dereferences it
	 * without a check.
	 */
	private HashMap<Byte, String> fpSourceNameTable;
	private HashMap<Byte, String> defaultSourceNameTable;

	private byte ventFan;

	private int ventEnvironmentTemperatureQuantity = -1;
	private int ventSetpointTemperatureQuantity = -1;
	
	
	public HvacStatus(byte mode, byte source, byte vent, byte ventflow, boolean scheduleOn, int scheduleId, boolean ventEnable, boolean ventFlowEanble) {
		hvacMode = mode;
		this.source = source;
		this.vent = vent;
		this.ventFlow = ventflow;
		this.scheduleId = scheduleId;
		this.scheduleOn = scheduleOn;
		mutable = true;
		this.ventEnable = ventEnable;
		this.ventFlowEnable = ventFlowEanble;

		// Default fan settings: 0x08 for off, 0x02 for fan, and 0x01 for cool, both heat sources
		// and auto.
		offModeType = 0x08;
		fanModeType = 0x02;
		coolModeType = 0x01;
		heatElectricModeType = 0x01;
		heatGasModeType = 0x01;
		autoModeType = 0x01;

		// Only electric and gas get entries, so getDefaultSourceName returns an empty string for
		// HEATER_SOURCE_NO_COMMAND.
		defaultSourceNameTable = new HashMap<Byte, String>();
		defaultSourceNameTable.put(HvacStatus.HEATER_SOURCE_ELECTRIC_COMMAND, HvacStatus.HEATER_SOURCE_ELECTRIC_NAME);
		defaultSourceNameTable.put(HvacStatus.HEATER_SOURCE_GAS_COMMAND, HvacStatus.HEATER_SOURCE_GAS_NAME);

		ventFan = HvacStatus.VENT_FAN_OFF;
		
	}

	/**
	 * @return the hvacMode
	 */
	public byte getHvacMode() {
		return hvacMode;
	}

	/**
	 * @return the source
	 */
	public byte getSource() {
		return source;
	}

	/**
	 * @return the vent
	 */
	public byte getVent() {
		return vent;
	}

	/**
	 * @return the scheduleId
	 */
	public int getScheduleId() {
		return scheduleId;
	}

	/**
	 * @return the coolerTemperature
	 */
	public int getCoolerTemperature() {
		return coolerTemperature;
	}

	/**
	 * @return the heaterTemperature
	 */
	public int getHeaterTemperature() {
		return heaterTemperature;
	}

	public byte getVentFan() {
		return ventFan;
	}
	
	public byte getVentFlow() {
		return ventFlow;
	}

	/**
	 * @return the fan speed
	 */
	public byte getHvacFanType() {
		// Any mode other than off, cooler, heater or fan, including AUTO_MODE and unknown values,
		// falls through to autoModeType.
		if (hvacMode == HvacStatus.OFF_MODE)
			return offModeType;
		else if (hvacMode == HvacStatus.COOLER_MODE)
			return coolModeType;
		else if (hvacMode == HvacStatus.HEATER_MODE) {
			// Only the gas command selects the gas value; electric 0x02 and no-source 0x00 both
			// read heatElectricModeType.
			if (source == HvacStatus.HEATER_SOURCE_GAS_COMMAND)
				return heatGasModeType;
			else
				return heatElectricModeType;
		} else if (hvacMode == HvacStatus.FAN_MODE) {
			return fanModeType;
		} else {
			return autoModeType;
		}
	}

	/**
	 * @param hvacMode
	 *            the hvacMode to set
	 */
	public void setHvacMode(byte hvacMode) {
		this.hvacMode = hvacMode;
	}

	/**
	 * @param source
	 *            the source to set
	 */
	public void setSource(byte source) {
		this.source = source;
	}

	/**
	 * @param vent
	 *            the vent to set
	 */
	public void setVent(byte vent) {
		this.vent = vent;
	}

	/**
	 * @param scheduleId
	 *            the scheduleId to set
	 */
	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	/**
	 * @param coolerTemperature
	 *            the coolerTemperature to set
	 */
	public void setCoolerTemperature(int coolerTemperature) {
		this.coolerTemperature = coolerTemperature;
	}

	/**
	 * @param heaterTemperature
	 *            the heaterTemperature to set
	 */
	public void setHeaterTemperature(int heaterTemperature) {
		this.heaterTemperature = heaterTemperature;
	}

	public void setVentFan(byte ventFan) {
		this.ventFan = ventFan;
	}
	
	public void setVentFlow(byte ventFlow) {
		this.ventFlow = ventFlow;
	}

	/**
	 * @param type
	 *            the fan type to set for the current mode
	 */
	public void setHvacFanType(byte type) {
		// Uses the same branches as getHvacFanType, so a value written here is read back only
		// while mode and source stay the same.
		if (hvacMode == HvacStatus.OFF_MODE) {
			offModeType = type;
		} else if (hvacMode == HvacStatus.COOLER_MODE) {
			coolModeType = type;
		} else if (hvacMode == HvacStatus.HEATER_MODE) {
			if (source == HvacStatus.HEATER_SOURCE_GAS_COMMAND) {
				heatGasModeType = type;
			} else {
				heatElectricModeType = type;
			}
		} else if (hvacMode == HvacStatus.FAN_MODE) {
			fanModeType = type;
		} else {
			autoModeType = type;
		}

	}
	
	public void setVentEnable(boolean b) {
		ventEnable = b;
	}
	
	public void setVentFlowEnable(boolean b) {
		ventFlowEnable = b;		
	}

	/**
	 * Calculates the integer part of Log2 of a positive value by counting
	 * right shifts.
	 */
	static public int calculateLog_2(byte target) {

		// Zero and negative values are rejected, and because Java bytes are signed, 0x80 to 0xFF
		// are rejected as well.
		if (target <= 0) {
			throw new IllegalArgumentException(target + " <= 0");
		}
		// Counts halvings until zero: for 0x08 remain goes 8, 4, 2, 1, 0 and count goes -1, 0, 1,
		// 2, 3, so it returns 3; for 6 it returns 2.
		int remain = target;
		int count = -1;
		while (remain > 0) {
			count++;
			remain = (remain >> 1);
		}

		return count;

	}

	public int getEnvironmentTemperatureQuantity() {
		return environmentTemperatureQuantity;
	}

	public int getCoolerTemperatureQuantity() {
		return coolerTemperatureQuantity;
	}

	public int getHeaterTemperatureQuantity() {
		return heaterTemperatureQuantity;
	}

	public void setEnvironmentTemperatureQuantity(int environmentTemperatureQuantity) {
		this.environmentTemperatureQuantity = environmentTemperatureQuantity;
	}

	public void setCoolerTemperatureQuantity(int coolerTemperatureQuantity) {
		this.coolerTemperatureQuantity = coolerTemperatureQuantity;
	}

	public void setHeaterTemperatureQuantity(int heaterTemperatureQuantity) {
		this.heaterTemperatureQuantity = heaterTemperatureQuantity;
	}

	public int getVentEnvironmentTemperatureQuantity() {
		return ventEnvironmentTemperatureQuantity;
	}

	public int getVentSetpointTemperatureQuantity() {
		return ventSetpointTemperatureQuantity;
	}

	public void setVentEnvironmentTemperatureQuantity(int ventEnvironmentTemperatureQuantity) {
		this.ventEnvironmentTemperatureQuantity = ventEnvironmentTemperatureQuantity;
	}

	public void setVentSetpointTemperatureQuantity(int ventSetpointTemperatureQuantity) {
		this.ventSetpointTemperatureQuantity = ventSetpointTemperatureQuantity;
	}

	public static int generateViewId(int groupNum, int element) {

		// The group takes the bits above the low four, so only 0 to 15 stay clear of them; for
		// example group 3 with VENT_FAN_ELEMENT gives 0x34, which is 52.
		if (groupNum >= 16) {
			throw new RuntimeException("Hvac - group id error");
		}

		byte groupId = (byte) groupNum;

		// An element code outside 0 to 5 returns -1 instead of an id.
		if (element == HvacStatus.AC_MODE_ELEMENT)
			return ((groupId << 4) | HvacStatus.AC_MODE_ELEMENT);
		else if (element == HvacStatus.AC_SOURCE_ELEMENT)
			return ((groupId << 4) | HvacStatus.AC_SOURCE_ELEMENT);
		else if (element == HvacStatus.AC_FAN_ELEMENT)
			return ((groupId << 4) | HvacStatus.AC_FAN_ELEMENT);
		else if (element == HvacStatus.VENT_MODE_ELEMENT)
			return ((groupId << 4) | HvacStatus.VENT_MODE_ELEMENT);
		else if (element == HvacStatus.VENT_FAN_ELEMENT)
			return ((groupId << 4) | HvacStatus.VENT_FAN_ELEMENT);
		else if (element == HvacStatus.VENT_FLOW_ELEMENT)
			return ((groupId << 4) | HvacStatus.VENT_FLOW_ELEMENT);

		else
			return -1;

	}

	public boolean isScheduleOn() {
		return scheduleOn;
	}

	public void setScheduleOn(boolean scheduleOn) {
		this.scheduleOn = scheduleOn;
	}

	/**
	 * These accessors are synchronized, so a change made on one thread is seen by readers on
	 * another; the other fields have no such guard.
	 */
	synchronized public boolean isMutable() {
		return mutable;
	}

	synchronized public void setMutable(boolean hvacMutable) {
		this.mutable = hvacMutable;
	}

	public boolean isVentEnable() {
		return ventEnable;
	}

	public boolean isVentFlowEnable() {
		return ventFlowEnable;
	}

	public byte[] getSourceCommandTable() {
		return sourceCommandTable;
	}

	public void setSourceCommandTable(byte[] sourceCommandTable) {
		this.sourceCommandTable = sourceCommandTable;
	}

	public void setFpSourceNameTable(HashMap<Byte, String> fpSourceNameTable) {
		this.fpSourceNameTable = fpSourceNameTable;
	}

	public String getSourceNameFromFp(byte key) {
		String iconName = "";
		// A key missing from the table gives an empty string rather than null.
		if (fpSourceNameTable.get(key) != null)
			iconName = fpSourceNameTable.get(key);

		return iconName;
	}

	public String getDefaultSourceName(byte key) {
		String iconName = "";
		if (defaultSourceNameTable.get(key) != null)
			iconName = defaultSourceNameTable.get(key);

		return iconName;
	}

	public boolean hasSource() {
		// True only after setSourceCommandTable has been given a non-null array.
		return sourceCommandTable != null;
	}

}
