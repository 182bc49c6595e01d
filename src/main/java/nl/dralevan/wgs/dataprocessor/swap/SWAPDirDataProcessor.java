/*
 * Processes directional samples of type 2, each a SpectralValue whose first three values are used
 * as height, x and y. prepareData fills the extra xs and ys arrays alongside the inherited time
 * and height arrays. calculateParameters passes all of them, with orientation, to a second native
 * routine under the shared lock, then stamps and converts the result as the parent does. Boundary
 * detection, threading and publishing are inherited unchanged. The static getCoordinates helpers
 * compute planar positions of three sonics from their pairwise distances, optionally rotated.
 */
package nl.dralevan.wgs.dataprocessor.swap;

import java.util.Date;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;

public class SWAPDirDataProcessor extends SWAPDataProcessor
{
    /**
     * Shadows the parent's private field, so isForUs below must be overridden to read this value.
     */
    private int ourType = 2;
    private float[] xs;
    private float[] ys;
    private float[] coordinates;
    private float orientation;

    public SWAPDirDataProcessor()
    {
        Logger.log("Creating SWAPDirDataProcessor");
    }

    public boolean isForUs(StorableData aData)
    {
        return aData.getType() == ourType;
    }

    /**
     * Directional counterpart of the parent's native call; its results use the same slot layout
     * read by swapResultToStorableDataArray.
     */
    private native int swapGetHDLevelFromSamples(int[] aSampleTimes, float[] aSampleHeights, float[] aSampleX, float[] aSampleY, float aOrientation,
            int aSonicCount, int[] aParameterIds, float[] aResults);

    
    protected StorableData[] calculateParameters()
    {
        StorableData[] storableDataResults;

        synchronized (SWAP_LOCK)
        {
            swapGetHDLevelFromSamples(this.milliSeconds, this.zs, this.xs, this.ys, this.orientation, MAX_AG_COUNT, availableData, SWAPResult);

            // Same boundary and mid-window stamp as in SWAPDataProcessor.calculateParameters.
            long T = calculationInterval - (lastTimeStamp % calculationInterval);
            long calculationPeriodTimestamp = lastTimeStamp + T - dataPeriod/2;
            Logger.log("SWAPDirDataProcessor: lastTimeStamp:" + new Date(lastTimeStamp), 4);
            Logger.log("SWAPDirDataProcessor: Timestamp SWAP processing: " + new Date(calculationPeriodTimestamp) + " (" + calculationPeriodTimestamp
                    + ")  Radar: " + currentRadarIndex, 4);

            Logger.log("SWAPDirDataProcessor: Timestamp SWAP processing: " + new Date(calculationPeriodTimestamp) + " (" + calculationPeriodTimestamp
                    + ")  Radar: " + currentRadarIndex, 4);

            storableDataResults = swapResultToStorableDataArray(SWAPResult, currentRadarIndex, calculationPeriodTimestamp);
        }
        return storableDataResults;
    }

    /*
     * Calculate sonic coordinates from 3 sonic distances + rotation
     */
    public static float[] getCoordinates(float distanceA, float distanceB, float distanceC, float rotation)
    {
        // The first point stays at the origin, so only the other two are rotated below.
        float[] coordinates = getCoordinates(distanceA, distanceB, distanceC);
        // Display result before transformation

        Logger.log("Before transformation:");
        Logger.log(coordinates[0] + " " + coordinates[1]);
        Logger.log(coordinates[2] + " " + coordinates[3]);
        Logger.log(coordinates[4] + " " + coordinates[5]);

        // Rotation is in degrees; the formulas below turn each point clockwise in standard axes,
        // e.g. 90 degrees maps (2.4, 1.8) to (1.8, -2.4).
        double cosRotation = Math.cos(Math.toRadians(rotation));
        double sinRotation = Math.sin(Math.toRadians(rotation));

        // Rotate coordinates without offset
        double coord2X = coordinates[2] * cosRotation + coordinates[3] * sinRotation;
        double coord2Y = -coordinates[2] * sinRotation + coordinates[3] * cosRotation;
        double coord3X = coordinates[4] * cosRotation + coordinates[5] * sinRotation;
        double coord3Y = -coordinates[4] * sinRotation + coordinates[5] * cosRotation;

        // Write results
        coordinates[2] = (float) coord2X;
        coordinates[3] = (float) coord2Y;

        coordinates[4] = (float) coord3X;
        coordinates[5] = (float) coord3Y;

        // Display result after transformation
        Logger.log(rotation + ":" + sinRotation + " " + cosRotation);
        Logger.log(coordinates[0] + " " + coordinates[1] + " " + coordinates[2] + " " + coordinates[3] + " " + coordinates[4] + " " + coordinates[5]);
        Logger.log("After transformation:");
        Logger.log(coordinates[0] + " " + coordinates[1]);
        Logger.log(coordinates[2] + " " + coordinates[3]);
        Logger.log(coordinates[4] + " " + coordinates[5]);
        return coordinates;
    }

    /*
     * Calculate sonic coordinates from 3 sonic distances
     */
    public static float[] getCoordinates(float distanceA, float distanceB, float distanceC)
    {

        // Holds x,y pairs for three points: the second is distanceA from the origin and distanceC
        // from the third, which lies distanceB up the y axis.
        float[] coordinates = new float[6];

        // Sonic A is in origin
        coordinates[0] = 0F;
        coordinates[1] = 0F;

        // Law of cosines gives the second point's y, e.g. distances 3, 5 and 4 give (25+9-16)/10 =
        // 1.8.
        coordinates[3] = (distanceB * distanceB + distanceA * distanceA - distanceC * distanceC) / (2 * distanceB);

        // Negative when no triangle has these sides; the square root below would then yield NaN.
        if ((distanceA * distanceA - coordinates[3] * coordinates[3]) < 0)
        {
            throw new ArithmeticException("<br>" + " Error in distances: impossible configuration." + "<br>"
                    + " The largest of the 3 distances must be smaller than the sum of the 2 smallest.");
        }
        // The positive root is used, so the second point lies on the positive x side; with 3, 5
        // and 4 this gives sqrt(9-3.24) = 2.4.
        coordinates[2] = (float) Math.sqrt((distanceA * distanceA - coordinates[3] * coordinates[3]));

        // Sonic C lies on the y axis at distanceB
        coordinates[4] = (float) 0.0;
        coordinates[5] = distanceB;

        return coordinates;
    }
    
    /**
     * Same steps as the parent's prepareData plus xs and ys; every queued sample must be a
     * SpectralValue with at least three values, or the cast or indexing below throws.
     */
    protected void prepareData()
    {
        lastTimeStamp = 0;
        currentRadarIndex = 0;

        currentRadarIndex = measurements.peek().getRadarIndex();
        lastTimeStamp = (measurements.peekLast()).getTimeStamp();
        trimMeasurementsToCalculationPeriode();

        int nrOfMeasurementValues = measurements.size();
        milliSeconds = new int[nrOfMeasurementValues];
        zs = new float[nrOfMeasurementValues];
        xs = new float[nrOfMeasurementValues];
        ys = new float[nrOfMeasurementValues];

        if (measurements.size() > 0)
        {
            long firstTimestamp = measurements.peek().getTimeStamp();
            currentRadarIndex = measurements.peek().getRadarIndex();

            for (int i = 0; i < measurements.size(); i++)
            {
                SpectralValue t = (SpectralValue) measurements.peek(i);
                milliSeconds[i] = 200 + (int) (t.getTimeStamp() - firstTimestamp);
                zs[i] = t.getValues()[0];
                xs[i] = t.getValues()[1];
                ys[i] = t.getValues()[2];
            }
        }
        if (SWAPResult == null)
        {
            SWAPResult = new float[getResultSize(availableData)];
        }
    }      
}
