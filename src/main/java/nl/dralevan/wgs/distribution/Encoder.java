/*
 * Contract for turning data into outgoing text: an array of strings for a batch, one string for an
 * item, and the protocol name saved in configuration.
 */
package nl.dralevan.wgs.distribution;

import nl.dralevan.wgs.data.StorableData;

public interface Encoder {
	public abstract String[] encode(StorableData[] internalData);

	public abstract String encode(StorableData StorableData);
	
	public String getEncoderName();
}
