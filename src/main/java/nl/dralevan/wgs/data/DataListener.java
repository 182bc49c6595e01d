package nl.dralevan.wgs.data;

/**
 * DataListeners are to be attached to DataGenerators they can then listen to
 * all incomming data.
 * 
 * 
 */
public interface DataListener
{
    /**
     * newData is called whenever new data is available
     * 
     * @param data
     *            the new data
     */
    public void newData (StorableData data[]);
}
