/*
 * Collects numeric codes used in device frames: device types for the type field, I/O addresses,
 * operate values for device commands and operator codes for DC requests. The groups share one
 * number space, so a value means something only together with the field it came from; 0x0022, for
 * example, is both DEVICE_TYPE_DOWNLOAD_DATA and OPEATOR_DC_GET_FLOORPLAN_NEW. Both lookup methods
 * return the same text for every input.
 */
package com.elsalia.common;

public class Equip {

	//===============================================================
	// For BCM Device
	public static final int DEVICE_TYPE_DC							= 0x1000;

	
	public static final int Unknown								= 0x0000;
	
	public static final int DEVICE_TYPE_BCM_VERSION				= 0x0010;
	/**
	 * HVACAgent handles frames of type 0x11 and 0x12, the values of DEVICE_TYPE_THERMOSTAT and
	 * DEVICE_TYPE_THERMOSTAT_AMBIENT.
	 */
	public static final int DEVICE_TYPE_THERMOSTAT				= 0x0011;
	public static final int DEVICE_TYPE_THERMOSTAT_AMBIENT		= 0x0012;
	public static final int DEVICE_TYPE_ROOF_FAN				= 0x0013;
	public static final int DEVICE_TYPE_GENERATOR_HOURMETER		= 0x0014;
	public static final int DEVICE_TYPE_GENERATOR_ACTIVE_TYPE	= 0x0015;
	public static final int DEVICE_TYPE_DOWNLOAD_DATA	= 0x0022;
	public static final int DEVICE_TYPE_ATS_AC          = 0x0023;
    public static final int DEVICE_TYPE_CHARGER_AC      = 0x0025;
    public static final int DEVICE_TYPE_CHARGER_BATTERY = 0x0026;
    public static final int DEVICE_TYPE_INFO            = 0x0027;
    /**
     * Listed out of order; its value falls between DEVICE_TYPE_ATS_AC and DEVICE_TYPE_CHARGER_AC.
     */
    public static final int DEVICE_TYPE_INVERTER_AC     = 0x0024;
	
    
	public static final int DEVICE_TYPE_BCM_GENERATOR			= 0x001e;
	public static final int DEVICE_TYPE_BCM_NOTIFICATIONS		= 0x001f;
	//===============================================================
    
	public static final int DEVICE_TYPE_LIGHT					= 0x0003;
	public static final int DEVICE_TYPE_SLIDE					= 0x0004;
	public static final int DEVICE_TYPE_TANK					= 0x0005;
	public static final int DEVICE_TYPE_VOLTAGE 				= 0x0006;
	public static final int DEVICE_TYPE_AWNING					= 0x0007;
	public static final int DEVICE_TYPE_HITCH					= 0x0008;

	/**
	 * Hitch variants, not device types, so these values coincide with DEVICE_IO_TYPE_BCM and
	 * DEVICE_IO_TYPE_OS_INFO.
	 */
	public static final int HITCH_HYDRAULIC						= 0x0001;
	public static final int HITCH_ELECTRIC						= 0x0002;

	public static final int DEVICE_TYPE_WATER_PUMP				= 0x0009;
	public static final int DEVICE_TYPE_WATER_HEATER			= 0x000a;
	public static final int DEVICE_TYPE_TRIGGER					= 0x000b;
	public static final int DEVICE_TYPE_DIGITAL_INPUT			= 0x000c;
	public static final int DEVICE_TYPE_DATE_TIME				= 0x000d;
	public static final int DEVICE_TYPE_GENERATOR				= 0x000e;
	public static final int DEVICE_TYPE_MESSAGE					= 0x000f;

	
	public static final int DEVICE_TYPE_GET_STATUS				= 0x001a;
	public static final int DEVICE_TYPE_DIMMER					= 0x0019;        
	public static final int DEVICE_TYPE_DM_RV					= 0x001c;
	public static final int DEVICE_TYPE_ACK                     = 0x0018;  
	                          
	
	public static final int DEVICE_IO_TYPE_BCM					= 0x0001;
	public static final int DEVICE_IO_TYPE_OS_INFO				= 0x0002;
	public static final int DEVICE_IO_TYPE_AOO_INFO				= 0x0003;
	
	public static final int DEVICE_IO_DIGITAL_INPUT_ALARM		= 0x0001;
	
	public static final int DEVICE_IO_GENERATOR_FAULT_FIRST_CODE	= 0x0005;
	public static final int DEVICE_IO_GENERATOR_FAULT_SECOND_CODE	= 0x0006;
	public static final int DEVICE_IO_GENERATOR_HOURMETER_TIME		= 0x0007;
	public static final int DEVICE_IO_SET_GENERATOR_HOURMETER_TIME	= 0x0008;
	public static final int DEVICE_IO_GENERATOR_ACTIVE_TYPE			= 0x0009;
	public static final int DEVICE_IO_SET_GENERATOR_ACTIVE_TYPE		= 0x000a;
	public static final int DEVICE_IO_ALARM_TO_OCP					= 0x000d;
	
	public static final int DEVICE_IO_GET_BCM_STATUS				= 0x0010;
	
	public static final int DEVICE_IO_TRAVEL_LOCK_STATUS			= 0x0016;
	public static final int DEVICE_IO_TRAVEL_LOCK					= 0x0017;
	/**
	 * Equals DEVICE_IO_TRAVEL_LOCK, and DEVICE_TYPE_DOWNLOAD equals DEVICE_IO_TRAVEL_LOCK_STATUS;
	 * tell them apart by which field is read.
	 */
	public static final int DEVICE_TYPE_RESET						= 0x0017;
	public static final int DEVICE_TYPE_DOWNLOAD					= 0x0016;
	                           
	
	//===============================================================
	// For BCM DM Device
	public static final int OPERATE_ON							= 0x01;
	public static final int OPERATE_OFF							= 0x02;
	public static final int OPERATE_IN							= 0x03;
	public static final int OPERATE_OUT							= 0x04;
	public static final int OPERATE_PLAY						= 0x05;
	public static final int OPERATE_STOP						= 0x06;
	public static final int OPERATE_WATERHEATER_GAS_ON			= 0x07;
	public static final int OPERATE_WATERHEATER_ELECTRIC_ON		= 0x08;
	public static final int OPERATE_WATERHEATER_BOTH_ON			= 0x09;
	public static final int OPERATE_GENERATOR_PRIME_ON			= 0x0A;             
	/**
	 * HVACAgent writes 0x0b, 0x0c and 0x0f as literals for the mode it chooses, and reads 0x0d or
	 * 0x14 from the user to enter its automatic mode.
	 */
	public static final int OPERATE_THERMOSTAT_COOL_ON			= 0x0b;
	public static final int OPERATE_THERMOSTAT_HEAT_ON			= 0x0c;
	public static final int OPERATE_THERMOSTAT_AUTO_ON			= 0x0d;
	public static final int OPERATE_THERMOSTAT_FAN				= 0x0e;
	public static final int OPERATE_THERMOSTAT_AUX_HEAT			= 0x0f;
    public static final int OPERATE_PLAY_AUTO                   = 0x12;
    public static final int OPERATE_THERMOSTAT_AUTO_ON_2         = 0x14; 
    
	//===============================================================
	// For BCM DC Device
    public static final int OPEAROR_DC_ACK                      = 0x0060;
    
	public static final int OPEATOR_DC_GETMACADDRESS			= 0x0001;
	public static final int OPEATOR_DC_SETACCOUNT				= 0x0002;
	public static final int OPEATOR_DC_PASSWORD					= 0x0003;	
	public static final int OPEATOR_DC_LOGIN					= 0x0004;
	public static final int OPEATOR_DC_LOGOUT					= 0x0005;
	public static final int OPEATOR_DC_CONFIRM_CONNECTION		= 0x0009;
	
	public static final int OPEATOR_DC_GET_GENERATOR_SCHDULE	= 0x0010;
	public static final int OPEATOR_DC_SET_GENERATOR_SCHDULE	= 0x0011;
	public static final int OPEATOR_DC_UPDATE_GENERATOR_SCHDULE	= 0x0012;
	
	public static final int OPEATOR_DC_GET_HVAC_SCHDULE			= 0x0014;
	public static final int OPEATOR_DC_SET_HVAC_SCHDULE			= 0x0015;
	public static final int OPEATOR_DC_UPDATE_HVAC_SCHDULE		= 0x0016;
	
	public static final int OPEATOR_DC_GET_FLOORPLAN_GUID		= 0x0020;
	public static final int OPEATOR_DC_GET_FLOORPLAN			= 0x0021;
	public static final int OPEATOR_DC_GET_FLOORPLAN_NEW		= 0x0022;
	
    public static final int OPEATOR_DC_GET_CURRENT_STATE		= 0x0040;
    public static final int OPEATOR_DC_GET_DIMMER_STATE			= 0x0032;
    
	public static final int OPEATOR_DC_UPDATE_NOTIFICATION		= 0x0050;
	public static final int OPEATOR_DC_SET_NOTIFICATION			= 0x0051;
	
    /**
     * The data and its first acknowledgement take adjacent codes 0x0030 and 0x0031, and the second
     * acknowledgement takes 0x0035.
     */
    public static final int OPEATOR_DC_HUGH_DATA                = 0x0030;
    public static final int OPEATOR_DC_HUGH_DATA_ACK            = 0x0031;
    public static final int OPEATOR_DC_HUGH_DATA_ACK2            = 0x0035;
    
    public static final int OPEATOR_DC_SET_DIMMER_LIGHT         = 0x0033;
    
    public static final int OPEATOR_DC_WEIGHT_DATA				= 0x0052;
    //===============================================================
	// For BCM DC Demo Device
	public static final int DEMO_ALEXA							= 0x00001;
	
	/**
	 * Returns "Unknown" for every type, so ReceiveData.getDebugString shows no type name.
	 */
	public static String getDeviceTypeString(short nDeviceType) {
		return "Unknown";
	}
	
	/**
	 * Likewise returns "Unknown" for every operate value.
	 */
	public static String getDeviceOperateString(byte byOperate)	{
		return "Unknown";
	}

}
