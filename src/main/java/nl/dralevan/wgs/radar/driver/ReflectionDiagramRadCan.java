/*
 * Turns RadCan spectra into reflection diagram data. reflectionXData holds either sample indices
 * or distances (fourierPoint2Distance divided by 100), reflectionYData holds one curve per
 * spectrum, and filterXData/filterYData hold a six-point outline of the window and the signal
 * threshold. One constructor copies raw values; the other two choose a window of Fourier points,
 * fill the curves in dB through calculateReflections and draw the outline through calculateFilter.
 * Those two catch any exception and set valid to false instead of throwing.
 */
package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.util.Spectrum;

class ReflectionDiagramRadCan extends ReflectionDiagram {

	/**
	 * Data is built only when dbValues is set: x is the sample index, and each y row copies a
	 * spectrum's raw values, reading as many values as the first spectrum holds. Otherwise no
	 * arrays are built and valid is false.
	 */
	public ReflectionDiagramRadCan ( RadCan radar, Spectrum[] spectra, boolean dbValues ) {
		if (dbValues) {
			int size = spectra[0].getRaw().length;
			reflectionXData = new float[size];
			reflectionYData = new float[spectra.length][size];

			for (int x = 0; x < size; x++) {
				reflectionXData[x] = x;
				for (int i = 0; i < spectra.length; i++) {
					reflectionYData[i][x] = spectra[i].getRaw()[x];
				}
			}
			valid = true;
		} else {
			valid = false;
		}

	}

	public ReflectionDiagramRadCan ( RadCan radar, Spectrum[] spectra ) {
		try {

			// Only the first half of the raw values count as Fourier points, e.g. 512 raw values
			// give 256.
			int nrOfSamples = spectra[0].getRaw().length / 2;

			int diagramMinFH = 0;
			int diagramMaxFH = nrOfSamples;
			int windowMinFH = diagramMinFH;
			int windowMaxFH = diagramMaxFH;
			float windowMinF = windowMinFH;
			float windowMaxF = windowMaxFH;
			float diagramThreshold = Float.MAX_VALUE;
			int i;

			// Intersects every spectrum's interval and pads the point window by 3 above and 2
			// below. For example, intervals [40.7, 100.2] and [50.3, 90.9] with 256 points give
			// windowMinFH 48 and windowMaxFH 93, while the unpadded bounds stay 50.3 and 90.9.
			for (i = 0; i < spectra.length; i++) {
				if (((int) spectra[i].getIntervalMax()) + 3 < windowMaxFH) {
					windowMaxFH = (int) spectra[i].getIntervalMax() + 3;
				}
				if (((int) spectra[i].getIntervalMin()) - 2 > windowMinFH) {
					windowMinFH = (int) spectra[i].getIntervalMin() - 2;
				}
				if (spectra[i].getIntervalMax() < windowMaxF) {
					windowMaxF = spectra[i].getIntervalMax();
				}
				if (spectra[i].getIntervalMin() > windowMinF) {
					windowMinF = spectra[i].getIntervalMin();
				}
				if (spectra[i].getSignalMinimum() < diagramThreshold) {
					diagramThreshold = spectra[i].getSignalMinimum();
				}
			}
			windowMinF = radar.fourierPoint2Distance(windowMinF) / 100f;
			windowMaxF = radar.fourierPoint2Distance(windowMaxF) / 100f;

			calculateReflections(radar, spectra, windowMinFH, windowMaxFH);
			// An empty window makes these array reads fail; the exception is caught and leaves
			// valid false.
			calculateFilter(reflectionXData[0], reflectionXData[windowMaxFH - windowMinFH - 1], windowMinF, windowMaxF,
			                diagramThreshold);

			valid = true;
		} catch (Exception e) {
			valid = false;
		}
	}

	/**
	 * Fills x with the distances of Fourier points windowMinFH through windowMaxFH - 1, and each
	 * spectrum's y row with its dB value at the same points; the arrays are sized to the window,
	 * not to the spectrum.
	 */
	private void calculateReflections ( RadCan radar, Spectrum[] spectra, int windowMinFH, int windowMaxFH ) {

		reflectionXData = new float[windowMaxFH - windowMinFH];
		reflectionYData = new float[spectra.length][windowMaxFH - windowMinFH];
		Logger.log("Diagramsize:" + (windowMaxFH - windowMinFH));
		Logger.log("nrofspectra:" + spectra.length);

		float min = 0f;
		float max = 0f;

		for (int x = 0; x < windowMaxFH - windowMinFH; x++) {
			reflectionXData[x] = radar.fourierPoint2Distance(x + windowMinFH) / 100f;
			for (int spectraIdx = 0; spectraIdx < spectra.length; spectraIdx++) {
				reflectionYData[spectraIdx][x] = spectra[spectraIdx].getDb(x + windowMinFH);

			}
		}
	}

	public ReflectionDiagramRadCan ( RadCan radar, Spectrum[] spectra, float windowMinF, float windowMaxF ) {

		try {
			int nrOfSamples = spectra[0].getRaw().length / 2;
			// Converts distances to Fourier points, truncating the lower edge and widening the
			// upper edge by one point, then clamps both to [0, nrOfSamples].
			int windowMinFH = (int) radar.distance2FourierPoint(windowMinF);
			int windowMaxFH = (int) radar.distance2FourierPoint(windowMaxF) + 1;
			if (windowMinFH < 0) {
				windowMinFH = 0;
			}
			if (windowMaxFH > nrOfSamples) {
				windowMaxFH = nrOfSamples;
			}
			float diagramMinF = windowMinFH;
			float diagramMaxF = windowMaxFH;
			float diagramThreshold = Float.MAX_VALUE;

			// Narrows the window to the intersection of all spectrum intervals and takes the
			// smallest signal minimum as the threshold.
			for (int i = 0; i < spectra.length; i++) {
				Logger.log("Spectra.getSignalMinimum:" + spectra[i].getSignalMinimum());
				if (spectra[i].getIntervalMax() < diagramMaxF) {
					diagramMaxF = spectra[i].getIntervalMax();
				}
				if (spectra[i].getIntervalMin() > diagramMinF) {
					diagramMinF = spectra[i].getIntervalMin();
				}
				if (spectra[i].getSignalMinimum() < diagramThreshold) {
					diagramThreshold = spectra[i].getSignalMinimum();
				}
			}
			diagramMinF = radar.fourierPoint2Distance(diagramMinF) / 100f;
			diagramMaxF = radar.fourierPoint2Distance(diagramMaxF) / 100f;

			calculateReflections(radar, spectra, windowMinFH, windowMaxFH);
			calculateFilter(reflectionXData[0], reflectionXData[windowMaxFH - windowMinFH - 1], diagramMinF, diagramMaxF,
			                diagramThreshold);
			valid = true;
		} catch (Exception e) {
			valid = false;
		}

	}

	/**
	 * Converts the threshold to dB as 10*log10 (1000 gives 30), then builds the outline: 90 from
	 * the diagram start to the window start, a step down to the threshold 0.00001 inside each
	 * window edge, and a step back to 90 that runs to the diagram end.
	 */
	private void calculateFilter ( float diagramMinF, float diagramMaxF,
	                               float windowMinF, float windowMaxF,
	                               float diagramThreshold ) {

		Logger.log("diagramMin:" + diagramMinF + ", diagramMax:" + diagramMaxF + ", windowMin:" + windowMinF +
		           ", windowMax:" + windowMaxF);
		diagramThreshold = 10.0f * (float) (Math.log(diagramThreshold) / Math.log(10.0f));

		filterXData = new float[6];
		filterYData = new float[6];

		filterXData[0] = diagramMinF;
		filterYData[0] = 90f;

		filterXData[1] = windowMinF;
		filterYData[1] = 90f;

		filterXData[2] = windowMinF + (float) 0.00001;
		filterYData[2] = diagramThreshold;

		filterXData[3] = windowMaxF - (float) 0.00001;
		filterYData[3] = diagramThreshold;

		filterXData[4] = windowMaxF;
		filterYData[4] = 90f;

		filterXData[5] = diagramMaxF;
		filterYData[5] = 90f;

	}

}
