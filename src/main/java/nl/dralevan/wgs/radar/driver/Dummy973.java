package nl.dralevan.wgs.radar.driver;

import java.util.Random;

import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableValue;

/**
 * 
 * This class generate a sine wave with a period of 60 seconds and an amplitude
 * of 50cm. It also overrides the initialize() method to not communicate with the
 * sensor.
 * 
 *
 */
public class Dummy973 extends Enraf973
{
	private int[] defaultMeasurementTypes = { 0 };
	private Random random;
	
	public Dummy973()
	{
		// Replaces the parent's measurement types so only type 0 is produced.
		this.measurementTypes = defaultMeasurementTypes;
		random = new Random();
	}

	@Override
	/**
	 * Ovewrite initialize, as we really don't need to communicate with the sensor to
	 * initialize.
	 */
	public void initialize(Configurator conf) throws ModuleInitialisationError
	{
	}		
	
	@Override
	protected StorableValue getNewMeasurement()
	{
		final int T = 30; //half period in seconds
		// The whole-second division makes the value step once per second; with T = 30 the sine
		// repeats every 60 s, e.g. at 15 s past a period start it reads 50.
		float sin = (float) (50 * Math.sin(Math.PI * (System.currentTimeMillis()/1000) / (double)T));
		
		return new StorableValue(0, sin, radarIndex,
				TimeStamper.getTimeStamp());
	}


	@Override
	protected String receiveAnswer(byte[] dispatchMsgEx)
	{
		// No sensor is attached, so every command gets an empty answer.
		return "";
	}
}
