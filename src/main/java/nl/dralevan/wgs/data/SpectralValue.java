package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

/**
 * Defines the (measured) values of a spectrum The values are put in an array of
 * floats.
 * 
 * 
 */
public class SpectralValue extends StorableData {
	protected float[] values;
	/**
	 * Hides StorableData.timeStamp. Both fields are set in the constructor; the inherited
	 * setTimeStamp updates only the parent's field, so getTimeStamp and toString read that field.
	 */
	protected long timeStamp;

	public SpectralValue(int type, int radarIndex, float[] values,
			long timeStamp) {
		super(type, radarIndex, timeStamp);
		this.values = values;
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the values in the format: value1,value2,value3,....
	 */
	public String getValueString() {
		StringBuffer s = new StringBuffer();
		// All values except the last are followed by a comma, and the last is appended after the
		// loop. An empty values array throws.
		for (int i = 0; i < values.length - 1; i++) {
			if (!isValid(values[i])) {
				s.append(INVALID_STRING);
			} else {
				s.append(to2Digit(values[i]));
			}
			s.append(',');
		}
		if (!isValid(values[values.length - 1])) {
			s.append(INVALID_STRING);
		} else {
			s.append(to2Digit(values[values.length - 1]));
		}

		return s.toString();
	}

	public long getTimeStamp() {
		return super.timeStamp;
	}

	/**
	 * @return the values in the spectrum
	 */
	public float[] getValues() {
		return values;
	}

	/**
	 * Valid if at least one entry is valid. An empty array gives false.
	 */
	public boolean isValid() {
		for (int i = 0; i < values.length; i++) {
			if (isValid(i))
				return true; // at least one is valid
		}
		return false;
	}

	public boolean isValid(int index) {
		return (isValid(values[index]));
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("SpectralValue: from ").append(radarIndex).append(
				" @ ").append(TimeStamper.toString(super.timeStamp));
		for (int i = 0; i < values.length; i++) {
			if (!isValid(values[i])) {
				s.append('\n').append(INVALID_STRING);
			} else {
				s.append('\n').append(to2Digit(values[i]));
			}
		}

		return s.toString();
	}
}
