/*
 * Holds the latest battery voltage with flags for current low power, past low power and whether to
 * notify, plus an optional timer that can be cancelled and cleared.
 */
package com.elsalia.ncspdc.model;

import java.util.Timer;

public class Voltage {

	/**
	 * These two thresholds are not used by the code in this class.
	 */
	public static final float THRESHOLD_1 = 10.8f;
	public static final float THRESHOLD_2 = 11.9f;

	private double currentVoltage;
	private boolean isLowPower = false;
	private boolean hadLowPower;
	/**
	 * Starts true, so notice is enabled until a caller turns it off.
	 */
	private boolean lowPowerNotice = true;
	private Timer alertTimer;

	public Voltage(float voltage) {
		currentVoltage = voltage;
	}

	public void setCurrentVoltage(double currentVoltage) {
		this.currentVoltage = currentVoltage;
	}

	public double getCurrentVoltage() {
		return currentVoltage;
	}

	public void setLowPower(boolean isLowPower) {
		this.isLowPower = isLowPower;
		
	}
	
	public boolean isLowPower() {
		return isLowPower;
	}
	
	public void setHadLowPower(boolean hadLowPower) {
		this.hadLowPower = hadLowPower;
		
	}
	
	public boolean isHadLowPower(){
		return hadLowPower;		
	}

	public void setLowPowerNotice(boolean lowPowerNotice) {
		this.lowPowerNotice = lowPowerNotice;		
	}
	
	public boolean isLowPowerNotice(){
		return lowPowerNotice;
	}

	public void setAlertTimer(Timer timer) {
		this.alertTimer = timer;
	}
	
	public Timer getAlertTimer(){
		return alertTimer;
	}
	
	/**
	 * Clearing the reference after cancelling makes a second call do nothing and leaves room for a
	 * new timer through setAlertTimer.
	 */
	public void cancelAlertTimer(){
		if(alertTimer != null){
			alertTimer.cancel();
			alertTimer = null;
		}
	}
}
