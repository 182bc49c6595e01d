/*
 * Collects spectra in the order they are added into a fixed array whose capacity is set once in
 * the constructor and capped at MAX_NUMBER_OF_VALUES. add fills the next slot, and the accessors
 * read by position. They expect an index below size(), since unfilled slots hold null.
 */
package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;

/**
 * A class that represents a series of SpectralValues
 * 
 * 
 */

public class SpectralValueSeries
{
	public static final int MAX_NUMBER_OF_VALUES = 8640;
	private SpectralValue[] values;
	private int index;
	
	public SpectralValueSeries(int numberOfValues)
	{
		int num2 = numberOfValues;
		// A request for 10000 yields 8640 slots and a warning both in the log and on standard
		// output.
		if (numberOfValues > MAX_NUMBER_OF_VALUES)
		{
			Logger.log("SpectralValueSeries: Warning:  requested " + numberOfValues
							+ "; created " + MAX_NUMBER_OF_VALUES);
			System.out
					.println("SpectralValueSeries: Warning:  requested " + numberOfValues
							+ "; created " + MAX_NUMBER_OF_VALUES);
			num2 = MAX_NUMBER_OF_VALUES;
		}
		// Slots start as null and are filled in order by add. size() reports the number of
		// values added so far, so getMiddleTime and toString only see filled slots.
		values = new SpectralValue[num2];
		index = 0;
	}
	
	public int size()
	{
		return index;
	}
	
	public SpectralValue valueAt(int i)
	{
		return values[i];
	}
	
	public long getMiddleTime()
	{
		if (size() == 0)
			return 0;
		else
			return (values[0].getTimeStamp() + values[size()-1].getTimeStamp())/2;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		s.append("SpectralValueSeries: ").append(size());
		for (int i = 0; i < size(); i++)
		{
			s.append('\n');
			s.append(TimeStamper.toString(values[i].getTimeStamp()));
			s.append(':');
			s.append(values[i].getValueString());
		}
		return s.toString();
	}

	public long getTimeStampAt(int i)
	{
		return values[i].getTimeStamp();
	}

	public float[] getValuesAt(int i)
	{
		return values[i].getValues();
	}
	
	public boolean isValueValidAt(int i)
	{
		return values[i].isValid();
	}

	public void add(SpectralValue spectralValue)
	{
		if (index < values.length)
		{
			values[index] = spectralValue;
			index++;
		}
		else
		{
			// Once full, the series keeps its contents: with capacity 3, a fourth add is only
			// reported and size stays 3.
			Logger.log("SpectralValueSeries: index too large:"
					+ index + "; max is:" + values.length);
			System.out.println("SpectralValueSeries: index too large:"
					+ index + "; max is:" + values.length);
		}
	}
}
