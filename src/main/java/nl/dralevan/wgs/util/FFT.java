/*
 * Wraps a native FFT routine whose library name is read from the FFT_library system property.
 * calcSpectrum runs the native call with a Hanning filter, copies its five result values into
 * fields, and packages them with the input and output arrays into a Spectrum. The public methods
 * are synchronized because every call overwrites those shared fields.
 */
package nl.dralevan.wgs.util;

public class FFT {
	private int errorCode = 0; // returned values of the library
	private int scale = 0;
	private int powerIn = 0;
	private int filteredPowerIn = 0;
	private int powerOut = 0;

	public static final int NO_FILTER = 0; // constant for specifying filter
											// types
	public static final int HANNING = 1;

	static {
		// Runs at class load, so the property must be set before FFT is first used; if it is
		// unset, loadLibrary receives null and throws NullPointerException.
		System.loadLibrary(System.getProperty("FFT_library"));
	}

	public static String getErrorDescription(int errorCode) {
		if (errorCode == 0) {
			return "No errors";
		}
		if (errorCode == 2) {
			return "Array wrong size";
		}
		return "Unknown error";
	}

	private native void calcSpectrum(short[] antenna, int[] fft, int[] intermediates, int overflow, int filter, int divisor);

	public synchronized Spectrum calcSpectrum(short[] antenna, int overflow, int sliceLength) {
		return calcSpectrum(antenna, overflow, sliceLength, sliceLength);
	}

	public synchronized Spectrum calcSpectrum(short[] antenna, int overflow, int sliceLength, int shortsToUse) {
		int[] fft = new int[antenna.length];
		// Slots filled by the native call: 0 error code, 1 scale, 2 input power, 3 output power, 4
		// filtered input power.
		int[] intermediates = new int[5];
		calcSpectrum(antenna, fft, intermediates, overflow, HANNING, shortsToUse);
		errorCode = intermediates[0];
		scale = intermediates[1];
		powerIn = intermediates[2];
		powerOut = intermediates[3];
		filteredPowerIn = intermediates[4];
		// Integer ratio used to rescale the spectrum when fewer samples are used: sliceLength 1024
		// with shortsToUse 256 gives delta 4, so the scale is divided by 4. A shortsToUse larger
		// than sliceLength makes delta 0 and throws ArithmeticException.
		int delta = sliceLength / shortsToUse;
		return new Spectrum(antenna, fft, errorCode, scale / delta, powerIn, powerOut, filteredPowerIn);
	}

}
