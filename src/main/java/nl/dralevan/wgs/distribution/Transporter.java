/*
 * Sends encoded strings: initialize from an entry, transmit, then deInitialize.
 */
package nl.dralevan.wgs.distribution;

public interface Transporter {
	public void initialize(String entry);
	public boolean transmit(String data);
	public void deInitialize();
}
