/*
 * Builds a PreProcessor from a class name by reflection and initializes it with the given
 * parameter string; a null class name gives a DefaultPreProcessor, and the parameters are then
 * ignored.
 */
package nl.dralevan.wgs.dataprocessor;

import nl.dralevan.wgs.core.Logger;

public final class PreProcessorFactory {  
    
//------------------------------------------------------------------------------------------------------
    public static PreProcessor createPreProcessor(
                                    String dataProcessorClass,
                                    String dataProcessorParams) throws Exception {                                        
        if( dataProcessorClass != null ) {
            // The class needs an accessible no-argument constructor. Failures in loading, casting
            // or initialize propagate to the caller.
            PreProcessor dataProcessor = (PreProcessor)Class.forName( dataProcessorClass ).newInstance();
            dataProcessor.initialize(dataProcessorParams);
            Logger.log("CONSTRUCTED: PreProcessor ("+dataProcessorClass+")");      
            return dataProcessor;
        } else {
            DefaultPreProcessor preProc = new DefaultPreProcessor();
            Logger.log("CONSTRUCTED: DefaultPreProcessor");            
            return preProc;
        }
    }    
    
}
