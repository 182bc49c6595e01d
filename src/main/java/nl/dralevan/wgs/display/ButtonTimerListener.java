package nl.dralevan.wgs.display;

/**
 * Interface for Listener for the ButtonTimerModule
 */
public interface ButtonTimerListener  {
    
    /** 
     * Indicate that a button is still pushed.
     * @param id InputButton ID Event
     */
    public void buttonRepeated(int id);
    
    /**
     * Indicate that a button has been pushed and held for a long time.
     * @param id InputButton ID Event
     */
    public void buttonPressedLong(int id);
    
}
