/*
 * No-op PreProcessor that PreProcessorFactory returns when no class is configured. Its expected
 * range runs from negative to positive infinity, so every finite value lies inside it, and
 * processSample and initialize ignore their input.
 */
package nl.dralevan.wgs.dataprocessor;

import nl.dralevan.wgs.data.StorableData;

public class DefaultPreProcessor implements PreProcessor {
      
    /**
     * Protected, so it is created through the factory in this package.
     */
    protected DefaultPreProcessor() {
    }
    
    //------------------------------------------------------------------------------------------------------
    public float getExpectedMinimum(long time) {
        return Float.NEGATIVE_INFINITY;
    }    
    
    //------------------------------------------------------------------------------------------------------
    public float getExpectedMaximum(long time) {
        return Float.POSITIVE_INFINITY;
    }    
    
    //------------------------------------------------------------------------------------------------------
    public void processSample(StorableData theData) {
        // no processing of samples
    }    
    
    
    //------------------------------------------------------------------------------------------------------
    public void initialize(String params) {
    }
    
}
