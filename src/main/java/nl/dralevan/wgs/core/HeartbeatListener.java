package nl.dralevan.wgs.core;

/**
 * Interface to use for all classes that listen to heartbeat pulses
 */
public interface HeartbeatListener
{
/**
 * @param v the time of the pulse
 */
	void pulse(long v);

}
