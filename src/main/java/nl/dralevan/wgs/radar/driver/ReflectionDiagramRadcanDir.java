/*
 * Wraps diagram rows that RadcanDir has already parsed and adds the same six-point filter outline
 * as the RadCan variant: 90 outside the window and the threshold inside it, with steps 0.00001
 * inside each edge. The threshold is used as received, without a dB conversion, and any exception,
 * such as an empty first row, is logged and leaves valid false.
 */
package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;

class ReflectionDiagramRadcanDir extends ReflectionDiagram {

    public ReflectionDiagramRadcanDir(String remoteName, float[][] xData, float[][] yData, float windowMinF,
            float windowMaxF, float diagramThreshold) {
        try {
            radarName = remoteName;
            // Only the first x row is kept, so both y rows are plotted against it, and the outline
            // spans that row's first to last value.
            reflectionXData = xData[0];
            reflectionYData = yData;
            int x = 0;
            calculateFilter(reflectionXData[0], reflectionXData[reflectionXData.length - 1], windowMinF, windowMaxF,
                    diagramThreshold);
            valid = true;
        } catch (Exception e) {
            Logger.log(e);
            valid = false;
        }
    }

    private void calculateFilter(float reflectionMinF, float reflectionMaxF,
            float windowMinF, float windowMaxF,
            float reflectionThreshold) {

        filterXData = new float[6];
        filterYData = new float[6];

        filterXData[0] = reflectionMinF;
        filterYData[0] = 90f;

        filterXData[1] = windowMinF;
        filterYData[1] = 90f;

        filterXData[2] = windowMinF + (float) 0.00001;
        filterYData[2] = reflectionThreshold;

        filterXData[3] = windowMaxF - (float) 0.00001;
        filterYData[3] = reflectionThreshold;

        filterXData[4] = windowMaxF;
        filterYData[4] = 90f;

        filterXData[5] = reflectionMaxF;
        filterYData[5] = 90f;

    }

}
