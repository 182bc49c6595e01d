/*
 * Exposes a remote value's source name and its local timestamp.
 */
package nl.dralevan.wgs.data;

public interface RemoteValue {
	public String getRemoteName();

	public long getLocalTimeStamp();	
}
