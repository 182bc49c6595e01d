/*
 * Writes completed slices nowhere; processTimeSlice only logs, and only at log level 4 or higher.
 */
package nl.dralevan.wgs.storage;

import nl.dralevan.wgs.core.Logger;

public class RAMStorage extends BasicStorage {

    @Override
    protected void processTimeSlice(DataTimeSlice d) {
        if (Logger.getLogLevel() >= 4) {
            Logger.log("RAMStorage: Processing TimeSlice");
        }
    }
}
