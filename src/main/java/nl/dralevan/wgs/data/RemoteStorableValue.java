/*
 * Carries a single value from a remote source with the source name, the remote clock reading and
 * the local timestamp. A flag, true by default and switched by useLocalTime and useRemoteTime,
 * decides which clock getTimeStamp reports. getRemoteTimeStamp and getValueString always use the
 * remote one.
 */
package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

/**
 * Defines measurement values with timestampt
 * 
 * 
 */
public class RemoteStorableValue extends StorableValue implements RemoteValue
{
	protected String remoteName;
	protected long remoteTimeStamp;
	private boolean useRemoteTime = true;

	public RemoteStorableValue(int type, float value, int radarIndex,
			long timeStamp, long remoteTimeStamp, String remoteName)
	{
		super(type, value, radarIndex, timeStamp);
		this.remoteName = remoteName;
		this.remoteTimeStamp = remoteTimeStamp;
	}

	public long getLocalTimeStamp()
	{
		return timeStamp;
	}

	/**
	 * Writes both clocks, so after this call the useRemoteTime flag no longer changes what
	 * getTimeStamp returns.
	 */
	public void setTimeStamp(long timeStamp)
	{
		this.remoteTimeStamp = timeStamp;
		this.timeStamp = timeStamp;
	}
	public long getTimeStamp()
	{
		if (useRemoteTime)
			return remoteTimeStamp;
		else
			return timeStamp;
	}

	public long getRemoteTimeStamp()
	{
		return remoteTimeStamp;
	}
	
	public String getRemoteName()
	{
		return remoteName;
	}
	
	public void useLocalTime()
	{
		useRemoteTime = false;
	}
	
	public void useRemoteTime()
	{
		useRemoteTime = true;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("RemoteStorableValue: from ").append(radarIndex).append(" @ ")
				.append(TimeStamper.toString(timeStamp));
		s.append("\n    ").append(remoteName);
		if (!isValid(value))
		{
			s.append("\n    ").append(INVALID_STRING);
		} else
		{
			s.append("\n    ").append(to2Digit(value));
		}
		// Local minus remote time, with no separator: local 10500 and remote 10000 append "Delta
		// T500".
		s.append("\n    Delta T").append("" + (timeStamp - remoteTimeStamp));
		return s.toString();
	}

	public String getValueString()
	{
		StringBuffer s = new StringBuffer();
		s.append(remoteTimeStamp + "," + remoteName + ",");
		if (!isValid(value))
		{
			s.append(INVALID_STRING);
		} else
		{
			s.append(to2Digit(value));
		}
		return s.toString();
	}
}
