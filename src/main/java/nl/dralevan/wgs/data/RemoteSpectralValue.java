/*
 * Carries a spectrum from a remote source along with the source name and the remote clock reading,
 * next to the local timestamp. getTimeStamp answers with the remote time, while getLocalTimeStamp
 * and toString use the local one. getValueString puts the remote time and name in front of the
 * values.
 */
package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

/**
 * Defines spectral values of a remote source with timestampt
 * 
 * 
 */
public class RemoteSpectralValue extends SpectralValue implements RemoteValue {
	protected String remoteName;
	protected long remoteTimeStamp;

	public RemoteSpectralValue(int type, int radarIndex, float[] values,
			long timeStamp, long remoteTimeStamp, String remoteName) {
		super(type, radarIndex, values, timeStamp);
		this.remoteName = remoteName;
		this.remoteTimeStamp = remoteTimeStamp;
	}
	
	public long getLocalTimeStamp() {
		return timeStamp;
	}	

	/**
	 * Sets both clocks to the same value, as RemoteStorableValue does.
	 */
	public void setTimeStamp(long timeStamp) {
		// The super call updates the StorableData field and the next line updates the field that
		// SpectralValue hides, so all three stamps agree afterwards.
		super.setTimeStamp(timeStamp);
		this.timeStamp = timeStamp;
		this.remoteTimeStamp = timeStamp;
	}

	public long getTimeStamp() {
		return remoteTimeStamp;
	}

	public String getRemoteName() {
		return remoteName;
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("RemoteSpectralValue: from ").append(radarIndex).append(
				" @ ").append(TimeStamper.toString(timeStamp));
			
		s.append("\n    ").append(remoteName);
		for (int i = 0; i < values.length; i++) {
			if (!isValid(values[i])) {
				s.append("\n    ").append(INVALID_STRING);
			} else {
				s.append("\n    ").append(to2Digit(values[i]));
			}
		}
		return s.toString();
	}

	public String getValueString() {
		StringBuffer s = new StringBuffer();
		// Example: remote time 5000, name r1 and values {2, INVALID_VALUE} give
		// "5000,r1,2.00,NaN", with the decimal separator of the default locale.
		s.append(remoteTimeStamp + "," + remoteName + ",");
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
}
