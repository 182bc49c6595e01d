/*
 * Sends text over a serial port through a SerialDriver, which initialize must set up before
 * transmit or deInitialize use its port. Each string is written after flushing pending received
 * input, and write failures are logged and reported as false.
 */
package nl.dralevan.wgs.distribution;

import java.io.IOException;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.util.SerialDriver;

public class COMTransporter implements Transporter {
	private SerialDriver serialDriver;
	
	public COMTransporter() {
		serialDriver = new SerialDriver();
	}
	/**
	 * configId is the upper-cased distributor address, such as "COM1". An initialisation failure
	 * is logged and rethrown unchecked, and Distributor's configurator-based initialize then wraps
	 * it in a ModuleInitialisationError.
	 */
	public void initialize(String configId) {
		Logger.log("COMTransporter: initializing comport (" + configId + ")");
		try{
			serialDriver.initialize(configId);
		}
		catch(ModuleInitialisationError e){
			Logger.log("COMTransporter: "+e);
			throw new RuntimeException("COMTransporter: ERROR initializing comport.");
		}
		Logger.log("COMTransporter: comport initialized.");
	}

	public boolean transmit(String message) {
		try {
			serialDriver.getComport().rxFlush();
			serialDriver.getComport().putString(message);
			return true;
		} catch (IOException e) {
			Logger.logError(e);
			return false;
		}
	}

	public boolean transmit(String[] message) {
		boolean ret = true;
		for(int idx=0;idx<message.length;idx++) {
			// The && short-circuits, so after the first failed send the remaining strings are not
			// transmitted and the result stays false.
			ret = ret && transmit(message[idx]);
		}
		return ret;
	}

	public void deInitialize() {
		try {
			serialDriver.getComport().close();
		} catch (IOException e) {
			Logger.logError(e);
		}
	}

}
