/*
 * Reads and replaces the ATS, inverter and charger AC and charger battery records in the
 * deviceStatusRecord inherited from CommandManager. The agents reach that record as a class-level
 * field, so they share the same values. sendData sends nothing out: it builds four fixed
 * RVCDataFormat records and passes each to StatusUpdate, which updates the status record in place.
 */
package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.command.RVCDataFormat;
import com.elsalia.ncspdc.model.InverterInformation;

public class InverterAgent extends CommandManager {

	public InverterAgent() {

	}

	/**
	 * Getters return what the shared record holds now; the setters below replace those values for
	 * every agent reading the record.
	 */
	public InverterInformation getAtsAC() {
		return deviceStatusRecord.getAtsAC();
	}

	public InverterInformation getInverterAC() {
		return deviceStatusRecord.getInverterAC();
	}

	public InverterInformation getChargerAC() {
		return deviceStatusRecord.getChargerAC();
	}

	public InverterInformation getChargerBattery() {
		return deviceStatusRecord.getChargerBattery();
	}

	public void setAtsAC(InverterInformation information) {
		deviceStatusRecord.setAtsAC(information);
	}

	public void setInverterAC(InverterInformation information) {
		deviceStatusRecord.setInverterAC(information);
	}

	public void setChargerAC(InverterInformation information) {
		deviceStatusRecord.setChargerAC(information);
	}

	public void setChargerBattery(InverterInformation information) {
		deviceStatusRecord.setChargerBattery(information);
	}

	public void sendData() {
	    // Device types 0x23 to 0x26 are fed in order, each with I/O address 0 and a fixed payload.
	    RVCDataFormat dataA = new RVCDataFormat();
	    dataA.deviceType = 0x23;
	    dataA.deviceIOAddress = 0x00;
	    dataA.data = new byte[7];
        dataA.data[0] = 0x0A;
        dataA.data[1] = 0x00;
        dataA.data[2] = 0x0A;
        dataA.data[3] = 0x00;
        dataA.data[4] = 0x0A;
        dataA.data[5] = 0x00;
        dataA.data[6] = 0x00;
	    deviceStatusRecord.StatusUpdate(dataA);
	    
	    RVCDataFormat dataB = new RVCDataFormat();
        dataB.deviceType = 0x24;
        dataB.deviceIOAddress = 0x00;
        dataB.data = new byte[7];
        dataB.data[0] = 0x0A;
        dataB.data[1] = 0x00;
        dataB.data[2] = 0x0A;
        dataB.data[3] = 0x00;
        dataB.data[4] = 0x0A;
        dataB.data[5] = 0x00;
        dataB.data[6] = 0x00;
        deviceStatusRecord.StatusUpdate(dataB);
        
        RVCDataFormat dataC = new RVCDataFormat();
        dataC.deviceType = 0x25;
        dataC.deviceIOAddress = 0x00;
        dataC.data = new byte[7];
        dataC.data[0] = 0x0A;
        dataC.data[1] = 0x00;
        dataC.data[2] = 0x0A;
        dataC.data[3] = 0x00;
        dataC.data[4] = 0x0A;
        dataC.data[5] = 0x00;
        dataC.data[6] = 0x00;
        deviceStatusRecord.StatusUpdate(dataC);

        RVCDataFormat dataD = new RVCDataFormat();
        dataD.deviceType = 0x26;
        dataD.deviceIOAddress = 0x00;
        // This record is six bytes long; bytes 4 and 5 stay zero from array initialisation.
        dataD.data = new byte[6];
        dataD.data[0] = 0x0A;
        dataD.data[1] = 0x00;
        dataD.data[2] = 0x0A;
        dataD.data[3] = 0x00;
        deviceStatusRecord.StatusUpdate(dataD);
	}
}
