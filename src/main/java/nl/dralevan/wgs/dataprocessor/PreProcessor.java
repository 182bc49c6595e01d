/*
 * Contract for sample preprocessors: initialize from a parameter string, take in samples, and
 * report the expected value range for a time.
 */
package nl.dralevan.wgs.dataprocessor;

import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.StorableData;

public interface PreProcessor {

    public float getExpectedMinimum(long time);

    public float getExpectedMaximum(long time);

    public void processSample(StorableData theData);

    public void initialize(String params)  throws ModuleInitialisationError;
}
