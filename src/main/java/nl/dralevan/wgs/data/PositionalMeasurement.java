package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

/**
 * A class that represents a measurement at a certain Latitude and Longitude Can
 * for instance be used for AIS records.
 * 
 * 
 */

public class PositionalMeasurement extends StorableValue {
	/**
	 * Float.MAX_VALUE equals StorableData.INVALID_VALUE and marks an unset position.
	 */
	private float latitude = Float.MAX_VALUE;
	private float longitude = Float.MAX_VALUE;

	/**
	 * The arguments are taken as longitude then latitude, and the type is always 0.
	 */
	public PositionalMeasurement(float measurement, float longitude,
			float latitude, int radarID, long timeStamp) {
		super(0, measurement, radarID,
				timeStamp);

		this.longitude = longitude;
		this.latitude = latitude;
	}

	public String toString() {
		if (isValid()) {
			// Prints latitude before longitude, the reverse of the constructor order.
			return "Positional Measurement: " + to2Digit(value) + "," + latitude
					+ "," + longitude + " from " + radarIndex + " @ "
					+ TimeStamper.toString(timeStamp);
		} else {
			return "Positional Measurement: " + INVALID_STRING + " from "
					+ radarIndex + " @ " + TimeStamper.toString(timeStamp);
		}
	}

	public float getLatitude() {
		return latitude;
	}

	public float getLongitude() {
		return longitude;
	}
}
