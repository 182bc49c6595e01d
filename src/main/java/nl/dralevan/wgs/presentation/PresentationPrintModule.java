/*
 * Prints measurements from the radar module and processed data from the data-processing module to
 * standard output, after initialize registers it as a listener with both. newData prints only the
 * entries the type iterator passes through the filter. start launches a thread that, while the
 * running flag is set, sleeps and calls printLastMinuteData; stop clears that flag to end the
 * loop.
 */
package nl.dralevan.wgs.presentation;

import java.util.Vector;

import nl.dralevan.wgs.core.TimeStamper;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.TypeIterator;

public class PresentationPrintModule extends PresentationModule implements MeasurementListener, DataListener {

	
	private Vector dataTypes;
	/**
	 * Type codes handed to TypeIterator in newData to choose which entries get printed.
	 */
	private int[] filter = { 102 };
	
	
	@Override
	public void newMeasurement(StorableData data) {
		System.out.println(data);
	}

	@Override
	public void newData(StorableData[] datas) {
		TypeIterator iterator = new TypeIterator(datas, filter);
		while (iterator.hasMoreData()) {
			System.out.println(iterator.nextData());
		}
	}

	private void print(String[] lines){
		for (int i = 0; i < lines.length; i++) {
			
		}
	}

	
	
	public Vector getDataTypes() {
		return dataTypes;
	}

	@Override
	public void start() {
		running = true;
		new Thread() {

			public void run() {
				while (running) {
					TimeStamper.sleep(5);
					// Rechecks the flag after sleeping, so a stop during the sleep skips the
					// print.
					if (running) {
						printLastMinuteData();
					}
				}
			}
			
		}.start();
	}


	private void printLastMinuteData() {
		// TODO not implemented

	} 

	private boolean running = false;
	@Override
	public void stop() {
		running = false;
	}


	@Override
	public void initialize(Configurator configurator) {
		ModuleManager.getRadarModule().addMeasurementListener(this);
		ModuleManager.getDataProcessingModule().addDataListener(this);
	}


	@Override
	public boolean isOK() {
		return true;
	}
	
	
	private static String floatToLengthString(float value){
		StringBuffer sb = new StringBuffer();
		int i;
		for (i = -50; i < value; i+=3) {
			sb.append(' ');
		}
		sb.append('*');
		return sb.toString();
	}
	
	@Override
	public String getDebugString(){
		return this.toString();
	}
	

}
