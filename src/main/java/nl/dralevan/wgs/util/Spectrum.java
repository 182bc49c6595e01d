/*
 * Holds one FFT result and finds its dominant peak. getPeak and getPeakPos take the largest bin in
 * the interval, refine it with a five-point centroid in curveFit, and set peakQuality bit flags
 * along the way. If the refined peak falls outside the interval, they retry once on a range
 * narrowed by one bin at each end. Power values are normalised by dividing by scale and by loss,
 * which is output power over input power.
 */
package nl.dralevan.wgs.util;

public class Spectrum {
	private int errorCode = 0;
	private int scale = 0;
	private int pin = 0;
	private int pout = 0;
	private int fpin = 0;
	private int[] data;
	private short[] raw;
	private float intervalMin = 0.0f;
	/**
	 * Float.MAX_VALUE here and as the return value of curveFit stand for no bound and no valid
	 * peak.
	 */
	private float intervalMax = Float.MAX_VALUE;
	private float signalMinimum = 100.0f;
	private int firstUsablePoint = 3;
	private float loss;
	private float[] fdata = null;

	public static final int PEAK_OK = 0; // constants for peak quality
	public static final int PEAK_SECONDARY = 1;
	public static final int PEAK_LOW_INTENSITY = 2;
	public static final int PEAK_OUTSIDE_LIMITS = 4;
	public static final int PEAK_NO_PEAK = 8;
	public static final int PEAK_ERROR = 128;

	private int peakQuality = 0;

	private static final String moduleName = "Spectrum";

	public Spectrum(short[] raw, int[] data, int errorCode, int scale, int pin, int pout, int fpin) {
		this.errorCode = errorCode;
		this.scale = scale;
		this.data = data;
		this.raw = raw;
		this.pin = pin;
		this.pout = pout;
		this.fpin = fpin;
		// Float division, so a zero pin gives infinity or NaN rather than an exception.
		loss = (float) this.pout / this.pin;
	}

	public int getPeakQuality() {
		return peakQuality;
	}

	public float getDb(int pos) {
		// Example: data 2000, scale 10 and loss 2 give v 100, which returns 20 dB; zero or
		// negative power maps to -Float.MAX_VALUE.
		float v = (float) data[pos] / scale / loss;
		if (v <= 0) {
			return -Float.MAX_VALUE;
		}
		return 10 * (float) (Math.log(v) / Math.log(10));
	}

	private float curveFit(int pos) {
		// Flags are reset on every fit and then ORed in, so several can be set at once, such as
		// low intensity plus secondary.
		peakQuality = PEAK_OK;
		if (hasLowIntensity(pos)) {
			peakQuality |= PEAK_LOW_INTENSITY;
		}
		if (!hasMaximum(pos)) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Peak is not a (local) maximum");
			peakQuality |= PEAK_NO_PEAK;
			return Float.MAX_VALUE;
		}
		if (!hasAbsoluteMaximum(pos)) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Peak is a maximum, but not the highest maximum");
			peakQuality |= PEAK_SECONDARY;
		}
		// Weighted centroid over five bins: values 0,1,4,3,0 around pos give (3-1)/8, so the peak
		// moves to pos+0.25, while symmetric values leave it at pos. Bins pos-2 to pos+2 must
		// exist, which findMaxPos's clamping ensures.
		float p = pos
				+ (2.0f * data[pos + 2] + data[pos + 1] - data[pos - 1] - 2.0f * data[pos - 2])
				/ ((float) data[pos + 2] + data[pos + 1] + data[pos] + data[pos - 1] + data[pos - 2]);
		if (p >= intervalMin && p <= intervalMax) {
			return p;
		}
		peakQuality |= PEAK_OUTSIDE_LIMITS;
		return Float.MAX_VALUE;
	}

	private boolean hasLowIntensity(int pos) {
		float v = data[pos] / scale / loss;
		if (v < signalMinimum) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Low signal level:" + v, 3);
		}
		return v < signalMinimum;
	}

	private boolean hasAbsoluteMaximum(int pos) {
		int maxGet = data[pos];
		// The scan runs from just above intervalMin up to Nyquist and stops at the first larger
		// bin; reaching n means no bin beats data[pos].
		int i = 1 + (int) intervalMin;
		int n = data.length / 2;
		for (; i < n; i++) {
			if (data[i] > maxGet) {
				break;
			}
		}
		if (i != n) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Maximum is NOT an absolute maximum, index is: " + pos + " max index:"
					+ i, 3);
		}
		return (i == n);
	}

	private boolean hasMaximum(int pos) {
		if (data[pos] >= data[pos - 1] && data[pos] >= data[pos + 1]) {
			return true;
		}
		nl.dralevan.wgs.core.Logger.log(moduleName + ": Maximum is not a (local) maximum, index is: " + pos, 3);
		nl.dralevan.wgs.core.Logger.log(data[pos - 1]);
		nl.dralevan.wgs.core.Logger.log(data[pos]);
		nl.dralevan.wgs.core.Logger.log(data[pos + 1]);
		return false;
	}

	private int findMaxPos(int mm, int mx) {
		int n = data.length / 2; // Nyquist
		if (mm < 2) {
			// The clamps keep at least two bins on each side for the five-point fit: with 64 bins,
			// n is 32, mm ends in 2..30 and mx in 2..29.
			mm = 2; // minimum usable point is 3
		}
		if (mm > n - 2) {
			mm = n - 2; // at least two to spare
		}
		if (mx < 2) {
			mx = 2;
		}
		if (mx > n - 3) {
			mx = n - 3;
		}
		int pos = mm;
		// Starting at 0 means that if no bin is positive, mm itself is returned.
		int max = 0;
		for (int i = mm; i <= mx; i++) {
			if (data[i] > max) {
				max = data[i];
				pos = i;
			}
		}
		return pos;
	}

	public float getIntervalMin() {
		return intervalMin;
	}

	public float getSignalMinimum() {
		return signalMinimum;
	}

	public float getIntervalMax() {
		return intervalMax;
	}

	public void setSignalMinimum(float signalMinimum) {
		// The argument is in dB and is stored as linear power, so 20 becomes 100, which equals the
		// default.
		this.signalMinimum = (float) Math.pow(10, signalMinimum / 10);
		// Marks the current quality as stale until the next peak search runs curveFit.
		peakQuality = PEAK_ERROR;
	}

	public void setIntervalMax(float intervalMax) {
		this.intervalMax = intervalMax;
		peakQuality = PEAK_ERROR;
	}

	public void setIntervalMin(float intervalMin) {
		this.intervalMin = intervalMin;
		peakQuality = PEAK_ERROR;
	}

	public float[] getPeak() {
		int mn = (int) intervalMin;
		int mx = (int) (intervalMax + 1);
		int pos = findMaxPos(mn, mx);
		float f = curveFit(pos);
		if ((peakQuality & PEAK_OUTSIDE_LIMITS) == PEAK_OUTSIDE_LIMITS) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Peak was outside limits", 3);
			// One retry on a range one bin narrower at each end; its result is returned even if it
			// is again out of limits.
			pos = findMaxPos(mn + 1, mx - 1);
			f = curveFit(pos);
		}

		// Layout: [0] refined frequency bin or Float.MAX_VALUE, [1] normalised power at the chosen
		// bin, [2] input power.
		float[] ret = new float[3];
		ret[0] = f; // frequency
		ret[1] = data[pos] / scale / loss; // power as function of frequency
		ret[2] = pin; // average power
		return ret;
	}

	public float getPeakPos() {
		int mn = (int) intervalMin;
		int mx = (int) (intervalMax + 1);
		int pos = findMaxPos(mn, mx);
		float f = curveFit(pos);
		if ((peakQuality & PEAK_OUTSIDE_LIMITS) == PEAK_OUTSIDE_LIMITS) {
			nl.dralevan.wgs.core.Logger.log(moduleName + ": Peak was outside limits", 3);
			pos = findMaxPos(mn + 1, mx - 1);
			f = curveFit(pos);
		}
		return f; // frequency
	}

	public boolean isValid() {
		return errorCode == 0;
	}

	public int getOutputPower() {
		return pout;
	}

	public int getInputPower() {
		return pin;
	}

	public int getFilteredInputPower() {
		return fpin;
	}

	public int getScale() {
		return scale;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return FFT.getErrorDescription(errorCode);
	}

	public float[] getFFT() {
		// Computed on first call and cached, so later calls return the same array.
		if (fdata == null) {
			fdata = new float[data.length];
			for (int i = 0; i < data.length; i++) {
				fdata[i] = (float) data[i] / scale / loss;
			}
		}
		return fdata;
	}

	public short[] getRaw() {
		return raw;
	}
}
