package nl.dralevan.wgs.radar.driver;

/**
 * Callback contract: newUDPMessage receives one TimeStampedMessage per call.
 */
public interface UDPListener {
	
	public void newUDPMessage ( TimeStampedMessage ts );

}
