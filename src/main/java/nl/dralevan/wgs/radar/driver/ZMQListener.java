package nl.dralevan.wgs.radar.driver;

/**
 * <p>
 * The ZMQListener interface defines the methods that Listeners should implement.
 * 
 */
public interface ZMQListener {
	/**
	 * Notification method for received ZMQ messages
	 */
	void newZMQMessage(TimeStampedMessage	message);

	/**
	 * Notification method for time-outs
	 */
	void handleTimeOut(long elapsedTime);
}
