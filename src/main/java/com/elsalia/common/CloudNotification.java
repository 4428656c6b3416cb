/*
 * Defines integer codes for cloud notifications and has no behaviour of its own; callers compare a
 * received code with these constants. Codes 1 to 9 cover battery, short, water heater and input
 * alarm events, and codes from 30 upward cover generator conditions. Every value is distinct, so a
 * code matches at most one constant.
 */
package com.elsalia.common;

public class CloudNotification {
	
	public static final int LOW_CHASSIS_BATTERY_VOLTAGE	= 1;
	public static final int LOW_HOUSE_BATTERY_VOLTAGE	= 2;
	
	public static final int SHORT_DETECTED				= 4;
	public static final int INPUT_ALARM_1				= 6;
	public static final int INPUT_ALARM_2				= 7;
	public static final int INPUT_ALARM_3				= 8;
	public static final int INPUT_ALARM_4				= 9;

	/**
	 * Declared out of numeric order: 5 and 3 fill the gaps among 1, 2, 4 and 6 to 9 above.
	 */
	public static final int	LOW_BCM_BATTERY_VOLTAGE		= 5;
	public static final int	CHECK_WATER_HEATER			= 3;
	 
	/**
	 * 30 and 32 sit apart from the block that starts at 40 with UNKNOWN_ERROR.
	 */
	public static final int	CHECK_GENERATOR						= 30;
	public static final int	AUTO_GENERATOR_START_ACTIVATED		= 32;
	public static final int	UNKNOWN_ERROR						= 40;
	/**
	 * From 41 to 71 the fault codes run consecutively, one per constant.
	 */
	public static final int	LOW_OIL_PRESSURE_FAULT				= 41;
	public static final int	SERVICE_FAULT						= 42;
	public static final int	CRANK_EXCEEDED_WITHOUT_ENGINE		= 43;
	
	public static final int	OVER_CRANK_FAULT					= 44;
	public static final int	OVER_VOLTAGE_FAULT					= 45;
	public static final int	UNDER_FREQUENCY_FAULT				= 46;
	public static final int	GOVERNOR_ACTUATOR_FAULT				= 47;
	public static final int	GOVERNOR_ACTUATOR_OVERLOAD_FAULT	= 48;
	
	public static final int	LOW_OIL_PRESSURE_CUTOFF_FAULT		= 49;
	public static final int	VOLTAGE_SENSE_FAULT					= 50;
	public static final int	HIGH_BATTERY_VOLTAGE_FAULT			= 51;
	public static final int	OVERSPEED_FAULT						= 52;
	public static final int	LOW_CRANK_SPEED_FAULT				= 53;
	
	public static final int	CONTROL_CARD_FAILURE_FAULT			= 54;
	public static final int	ENGINE_STOPPED_FAULT				= 55;
	public static final int	INVALID_GENSET_CONFIGURATION		= 56;
	public static final int	OVERR_CURRENT_FAULT					= 57;
	public static final int	GENERATOR_ROTOR_FAULT				= 58;
	
	public static final int	PROCESSOR_FAULT						= 59;
	public static final int	SPEED_SENSE_FAULT					= 60;
	public static final int	IRNITION_FAULT						= 61;
	public static final int	GENERATOR_FIELD_SENSE_FAULT			= 62;
	public static final int	FUEL_INJECTOR_FAULT					= 63;
	
	public static final int	MAT_SENDER_FAULT					= 64;
	public static final int	MAP_SENDER_FAULT					= 65;
	public static final int	OVER_PRIME_FAULT					= 66;
	public static final int	EXHAUST_GAS_TEMP_SHUTDOWN			= 67;
	public static final int	EXHAUST_GAS_TEMP_SENSOR_OPEN		= 68;
	
	public static final int	EXHAUST_GAS_TEMP_SENSOR_SHORT		= 69;
	public static final int	UNDER_VOLTAGE_FAULT					= 70;
	public static final int	OVER_FREQUENCY_FAULT				= 71;
}
