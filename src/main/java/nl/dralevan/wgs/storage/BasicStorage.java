/*
 * Keeps stored data in a grid of DataContainer objects, with one slot per radar index and data
 * type. Incoming data is routed to the matching container. Containers are created only by
 * setStorageInterval, so data for a slot that has never been configured is dropped. Every query
 * checks the radar index against the radar module's count, checks the type against the row length
 * and checks for a null container. A failed check returns null, or Long.MAX_VALUE for expected
 * time. initialize must run first because it allocates the grid. The disk and space methods report
 * zero or false and change no state.
 */
package nl.dralevan.wgs.storage;

import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.ValueSeries;

public abstract class BasicStorage extends StorageAndRetrievalModule implements ConfiguratorStrings
{
    /**
     * Indexed as [radarIndex][type], with rows sized to StorableData.getDataTypeCount(). An entry
     * stays null until setStorageInterval fills it.
     */
    protected DataContainer[][] data;

    /**
     * Read from configuration in initialize and used as the default storage time for each
     * container created later.
     */
    int maximumStorageTime;
    int timeFrameDuration;

    @Override
    protected void handleIncommingData(StorableData data)
    {
        storeData(data);
    }

    private void storeData(StorableData data)
    {
        int radarIndex;
        DataContainer container;

        radarIndex = data.getRadarIndex();

        // This indexes the grid directly with the radar index and type carried by the data. A null
        // slot means no interval has been set for that pair, so the value is discarded without
        // logging.
        container = this.data[radarIndex][data.getType()];
        if (container == null)
        {
            return;
        }

        container.addData(data);
    }

    @Override
    public StorableData getValue(int type, int radarIndex, long time)
    {
        // The radar index is compared against the live radar count from the radar module, not
        // against data.length.
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }

        Logger.log("radar:" + radarIndex + "; type:" + type + "; time:" + time + "|" + new Date(time), 4);

        // A type inside the row range can still have no container if setStorageInterval was never
        // called for it or returned early.
        if (this.data[radarIndex][type] == null)
        {
            Logger.log("No data for [" + radarIndex + "][" + type + "]", 1);
            return null;
        }

        return this.data[radarIndex][type].getValue(time);
    }

    @Override
    public StorableData getLastValue(int type, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }
        if (this.data[radarIndex][type] == null)
        {
            return null;
        }

        return this.data[radarIndex][type].getLastValue();

    }

    @Override
    public long getExpectedTime(int type, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            // Long.MAX_VALUE stands for "no expected time" wherever this pair has no container.
            return Long.MAX_VALUE;
        }
        if (type >= data[radarIndex].length)
        {
            return Long.MAX_VALUE;
        }
        if (this.data[radarIndex][type] == null)
        {
            return Long.MAX_VALUE;
        }

        return this.data[radarIndex][type].getExpectedTime();
    }

    @Override
    public SpectralValueSeries getSpectralValueSeries(int type, long startTime, long endTime, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }
        if (this.data[radarIndex][type] == null)
        {
            return null;
        }
        Logger.log("RAMStorage:getSpectralValueSeries: Requesting type " + type + " startTime: " + new Date(startTime) + " endTime: " + new Date(endTime), 4);

        return this.data[radarIndex][type].getSpectralValueSeries(startTime, endTime);
    }

    @Override
    public ValueSeries getValueSeries(int type, long startTime, long endTime, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }
        if (this.data[radarIndex][type] == null)
        {
            return null;
        }
        Logger.log("RAMStorage:getValueSeries: Requesting type " + type + " startTime: " + new Date(startTime) + " endTime: " + new Date(endTime), 4);

        return this.data[radarIndex][type].getValueSeries(startTime, endTime);
    }

    @Override
    public ValueSeries getValueSeries(int type, long span, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }
        if (this.data[radarIndex][type] == null)
        {
            return null;
        }

        // The window ends at the newest stored timestamp, not at the current time. For example, a
        // latest timestamp of 10000 with a span of 3000 asks the range overload for 7000 to 10000,
        // and that overload repeats the same checks.
        long endTime = this.data[radarIndex][type].getLatestAvailableTimeStamp();

        Logger.log("RAMStorage:getValueSeries:  endtime:  " + new Date(endTime), 4);
        Logger.log("RAMStorage:getValueSeries:  starttime:  " + new Date(endTime - span), 4);

        return this.getValueSeries(type, endTime - span, endTime, radarIndex);
    }

    /**
     * This and the following disk, busy and space methods perform nothing and return zero or
     * false.
     */
    @Override
    public long getFreeSpace() throws Exception
    {
        return 0;
    }

    @Override
    public void unMountDisk() throws Exception
    {
        // does nothing here.
    }

    @Override
    public void mountDisk() throws Exception
    {
        // does nothing here.
    }

    @Override
    public boolean isMounted() throws Exception
    {
        return false;
    }

    @Override
    public void setBusy(boolean busy)
    {
        //does nothing

    }

    @Override
    public boolean isBusy()
    {
        //does nothing
        return false;
    }

    @Override
    public boolean isAttached()
    {
        //does nothing
        return false;
    }

    @Override
    public long getUsedSpace()
    {
        //does nothing
        return 0;
    }

    @Override
    public long getTotalSpace()
    {
        // does nothing
        return 0;
    }

    @Override
    public synchronized void initialize(Configurator configurator)
    {
        // The superclass is initialized first, then the grid is built. The radar module must
        // already be available here to supply the row count.
        super.initialize(configurator);
        this.data = new DataContainer[ModuleManager.getRadarModule().getRadarCount()][];
        for (int i = 0; i < this.data.length; i++)
        {
            this.data[i] = new DataContainer[StorableData.getDataTypeCount()];
        }

        // Both keys are read after the grid exists. Containers created later take
        // timeFrameDuration unchanged.
        this.maximumStorageTime = configurator.getIntValue("MaximumStorageTime");
        this.timeFrameDuration = configurator.getIntValue("TimeFrameDuration");
    }

    @Override
    public long[] getAvailableTimeStamps(int type, int radarIndex)
    {
        if (radarIndex >= ModuleManager.getRadarModule().getRadarCount())
        {
            return null;
        }
        if (type >= data[radarIndex].length)
        {
            return null;
        }
        if (this.data[radarIndex][type] == null)
        {
            return null;
        }
        return this.data[radarIndex][type].getAvailableTimeStamps();
    }

    @Override
    public String getDebugString()
    {
        return this.toString();
    }

    @Override
    public void setStorageInterval(int radarIndex, int type, long valuesPerTimeSlice)
    {
        Logger.log("setStorageInterval : " + radarIndex + " , " + type + " , " + valuesPerTimeSlice, 3);

        // An existing container is reused, so repeated calls only update its values per time
        // slice.
        DataContainer container = this.data[radarIndex][type];

        if (container == null)
        {
            int maxStorageTime = this.maximumStorageTime;

            // measurements other than the excluded types get a short storage time; spectral ones get no default container
            if (StorableData.isMeasurement(type) && type != 2 && type != 1020
                    && type != 1021 && type != 1022 && type != 1023)
            {
                if (StorableData.isSpectral(type))
                {
                    return;
                }
                maxStorageTime = 3;
            }

            // Types 2 and 1020 always get a storage time of 3, whatever value maxStorageTime
            // holds.
            if (type != 2 && type != 1020)
            {
                container = new DataContainer(radarIndex, type, maxStorageTime, timeFrameDuration);
            }
            else
            {
                container = new DataContainer(radarIndex, type, 3, timeFrameDuration);
            }
            // The container is stored before the interval is set, so a later call with the same
            // radar and type finds it.
            this.data[radarIndex][type] = container;
        }
        container.setNumberOfValuesPerTimeSlice(valuesPerTimeSlice);
    }
}
