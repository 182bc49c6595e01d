/*
 * Callbacks for display buttons; the driver only passes numbers 1 to 5.
 */
package nl.dralevan.wgs.display;

public interface InputButtonListener {

	public void buttonPressed(int buttonNr);
	public void buttonReleased(int buttonNr);
	public void buttonPressedLong(int buttonNr);
	public void buttonRepeated(int buttonNr);

}
