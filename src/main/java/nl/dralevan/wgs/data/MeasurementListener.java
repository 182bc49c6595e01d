package nl.dralevan.wgs.data;

/**
 * MeasurementListeners are to be attached to the generators of the wgs
 * they can then listen to all incomming measurements and parameters
 * 
 * 
 */
public interface MeasurementListener
{
    /**
     * newMeasurement is called whenever new measurements or parameters are available
     * 
     * @param storableData
     *            the new measurement or parameter
     */
    public void newMeasurement (StorableData storableData);
}
