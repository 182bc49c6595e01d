package nl.dralevan.wgs.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.util.TimeStamped;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;

/**
 * Defines the basic features of data that can be stored.
 * 
 * 
 */
public abstract class StorableData implements ConfiguratorStrings, TimeStamped {
	/**
	 * Marks a missing value. isValid also rejects NaN and infinities.
	 */
	public static final float INVALID_VALUE = Float.MAX_VALUE;
	/**
	 * Wildcard radar index: isOfRadar matches it on either side.
	 */
	public static final int ALL_RADARS = Integer.MIN_VALUE;
	public static final int UNDEFINED = -1;
	public static final String INVALID_STRING = "NaN";
	public static final String ALL_DATA_TYPES = "all";
	public static final String ALL_PARAMETER_TYPES = "all_parameters";
	public static final String ALL_SPECTRAL_TYPES = "all_spectra";
	public static final int TYPE_HEAVE = 0;

	private int type = UNDEFINED;
	/**
	 * Indexed by type id and filled by initialize. Ids not defined in the file stay null, and
	 * every lookup below assumes initialize has run and the type exists.
	 */
	private static DataType[] dataTypes;
	private static String[] parameterNames;
	private static String[] spectrumNames;

	protected int radarIndex = UNDEFINED;
	protected long timeStamp;
	private static boolean dataForOneRadar = true;

	public StorableData(int type, int radarIndex, long timeStamp) {
		this.radarIndex = radarIndex;
		this.timeStamp = timeStamp;
		this.type = type;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the timestamp of this data item
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @return the index at which this data for this radar has been stored
	 */
	public int getRadarIndex() {
		return radarIndex;
	}

	/**
	 * Returns a String that contains the values seperated by a ','
	 * 
	 * @return the values as a String.
	 */
	public abstract String getValueString();

	/**
	 * @return true if data is for only one radar
	 */
	public static boolean isDataForOneRadar() {
		return dataForOneRadar;
	}

	/**
	 * @return true if this StorableData has a (at least one) valid value
	 */
	public abstract boolean isValid();

	/**
	 * @param radarNumber
	 *            the number to check
	 * 
	 * @return true if this data item is of the radar with number radarNumer
	 */
	public boolean isOfRadar(int radarNumber) {
		if (radarIndex == radarNumber)
			return true;
		if (radarIndex == ALL_RADARS || radarNumber == ALL_RADARS)
			return true;
		return false;
	}

	/**
	 * static: should be called before a StorableData can be used
	 * 
	 * @param conf
	 *            the configurator that names the data type definition file
	 * 
	 */
	public static void initialize(Configurator conf)
			throws ModuleInitialisationError {
		// The file path comes from the "DataTypes" property. One type per line. Blank lines and
		// lines starting with # are skipped.
		try {
			BufferedReader br = new BufferedReader(new FileReader(conf
					.getProperty("DataTypes")));

			Vector allTypes = new Vector();
			// Names are kept in file order, separately for non-spectral and spectral types.
			Vector params = new Vector(); // non-spectral data
			Vector spectra = new Vector(); // spectral data
			while (true) {
				String line = br.readLine();
				if (line == null)
					break;
				line = line.trim();
				if (line.equals("") || line.startsWith("#"))
					continue; // skip empty or commented lines
				DataType dt = DataType.parse(line);
				if (dt.isSpectral()) {
					spectra.add(dt.getName());
				} else {
					params.add(dt.getName());
				}
				// A second definition with the same id is rejected.
				if (dt.getType() < allTypes.size()
						&& allTypes.elementAt(dt.getType()) != null) {
					throw new ModuleInitialisationError("Two types with same id ("
							+ dt.getType()
							+ ") defined in : "
							+ conf.getProperty("DataTypes"));
				}
				// Pad with nulls so that the id becomes a valid index. Types may be listed in any
				// order.
				while (dt.getType() > allTypes.size()) {
					allTypes.add(null);
				}
				// fill an empty slot, or append at the end
				if (dt.getType() < allTypes.size())
					allTypes.set(dt.getType(), dt);
				else
					allTypes.insertElementAt(dt, dt.getType());
			}
			dataTypes = new DataType[allTypes.size()];
			for (int i = 0; i < allTypes.size(); i++) {
				dataTypes[i] = (DataType) allTypes.elementAt(i); // copy data to
				// array
			}
			parameterNames = new String[params.size()];
			for (int i = 0; i < params.size(); i++) {
				parameterNames[i] = (String) params.elementAt(i);
			}
			spectrumNames = new String[spectra.size()];
			for (int i = 0; i < spectra.size(); i++) {
				spectrumNames[i] = (String) spectra.elementAt(i);
			}
		} catch (Exception e) {
			Logger.logError(e);
			throw new ModuleInitialisationError(
					"Could not initialize Datatypes: " + e);
		}
	}

	/**
	 * @return the type of this data
	 */
	public int getType() {
		return type;
	}

	/**
	 * @return the name of the type of this data
	 */
	public String getName() {
		return dataTypes[type].getName();
	}

	/**
	 * @return domainUnit of this data in this format: "Hz","rad/sec", etc
	 */
	public String getDomainUnit() {
		return dataTypes[type].getDomainUnit();
	}

	/**
	 * @param type
	 *            the type
	 * @return domainUnit of this data in this format: "Hz","rad/sec", etc
	 */
	public static String getDomainUnit(int type) {
		return dataTypes[type].getDomainUnit();
	}

	/**
	 * @param type
	 *            the type
	 * @return rangeUnit of this data in this format: "m","m/s", etc
	 */
	public static String getRangeUnit(int type) {
		return dataTypes[type].getRangeUnit();
	}

	/**
	 * @return rangeUnit of this data in this format: "m","m/s", etc
	 */
	public String getRangeUnit() {
		return dataTypes[type].getRangeUnit();
	}

	/**
	 * @param type
	 *            the type
	 * @return Shortdescription of this data in a textstring
	 */
	public static String getShortDescription(int type) {
		return dataTypes[type].getShortDescription();
	}

	/**
	 * @param type
	 *            the type
	 * @return description of this data in a textstring
	 */
	public static String getDescription(int type) {
		return dataTypes[type].getDescription();
	}

	/**
	 * @param name
	 *            the name of the type
	 * @return Shortdescription of this data in a textstring
	 */
	public static String getShortDescription(String name) {
		return dataTypes[getTypeFromName(name)].getShortDescription();
	}

	/**
	 * @param name
	 *            the name of the type
	 * @return description of this data in a textstring
	 */
	public static String getDescription(String name) {
		return dataTypes[getTypeFromName(name)].getDescription();
	}

	/**
	 * @return Shortdescription of this data in a textstring
	 */
	public String getShortDescription() {
		return dataTypes[type].getShortDescription();
	}

	/**
	 * @return description of this data in a textstring
	 */
	public String getDescription() {
		return dataTypes[type].getDescription();
	}

	/**
	 * @param name
	 *            the name of the data type
	 * 
	 * @return the index (or type) of this data type
	 */
	public static int getTypeFromName(String name) {
		// Linear search, so the first match wins if names repeat. An unknown name throws instead
		// of returning -1.
		for (int i = 0; i < dataTypes.length; i++) {
			if (dataTypes[i] != null) {
				if (((dataTypes[i].getName()).equals(name)))
					return i;
			}
		}
		throw new RuntimeException("Undefined DataType: " + name);
	}

	/**
	 * @return true if this data is of the type measurement
	 */
	public boolean isMeasurement() {
		return dataTypes[type].isMeasurement();
	}

	/**
	 * @param type
	 *            the type to check
	 * @return true if this data is of the type measurement
	 */
	public static boolean isMeasurement(int type) {
		return dataTypes[type].isMeasurement();
	}

	/**
	 * @return true if this data is of the type parameter
	 */
	public boolean isParameter() {
		return dataTypes[type].isParameter();
	}

	/**
	 * @param type
	 *            the type to check
	 * @return true if this data is of the type parameter
	 */
	public static boolean isParameter(int type) {
		return dataTypes[type].isParameter();
	}

	/**
	 * 
	 * @param type
	 *            the type to check
	 * @return true if this data is of type spectral data
	 */
	public static boolean isSpectral(int type) {
		return dataTypes[type].isSpectral();
	}

	/**
	 * 
	 * @return true if this data is of type spectral data
	 */
	public boolean isSpectral() {
		return dataTypes[type].isSpectral();
	}

	/**
	 * 
	 * @param type
	 *            the type to check
	 * @return true if this datatype is for one radar
	 */
	public static boolean isForOneRadar(int type) {
		return dataTypes[type].isForOneRadar();
	}

	/**
	 * 
	 * @return nr of datatypes that are defined
	 */
	public static int getDataTypeCount() {
		return dataTypes.length;
	}

	/**
	 * 
	 * @return returns the name of one type of data
	 */
	public static String getName(int index) {
		return dataTypes[index].getName();
	}

	/**
	 * 
	 * @return the size of one type of data
	 */
	public static int getDataTypeSize(int index) {
		return dataTypes[index].getSize();
	}

	/**
	 * @return array that conatains ALL defined types
	 */
	private static int[] getAllDataIndexArray() {
		// Slot 0 is skipped, so type 0 is never included. The result holds only the ids that are
		// defined, with the gaps removed.
		int[] inxs = new int[dataTypes.length - 1];
		int ix = 0;
		for (int i = 0; i < inxs.length; i++) {
			if (dataTypes[i + 1] != null)
				inxs[ix++] = dataTypes[i + 1].getType();
		}
		int[] ret = new int[ix];
		for (int i = 0; i < ret.length; i++)
			ret[i] = inxs[i];
		return ret;
	}

	/**
	 * @return array that conatains ALL defined parameter types
	 */
	public static int[] getAllParameterIndexArray() {
		int[] inxs = new int[dataTypes.length - 1];
		int ix = 0;
		for (int i = 0; i < inxs.length; i++) {
			if (dataTypes[i + 1] != null && !dataTypes[i + 1].isSpectral())
				inxs[ix++] = dataTypes[i + 1].getType();
		}
		int[] ret = new int[ix];
		for (int i = 0; i < ret.length; i++)
			ret[i] = inxs[i];
		return ret;
	}

	/**
	 * @return array that conatains ALL defined spectral types
	 */
	public static int[] getAllSpectralIndexArray() {
		int[] inxs = new int[dataTypes.length - 1];
		int ix = 0;
		for (int i = 0; i < inxs.length; i++) {
			if (dataTypes[i + 1] != null && (dataTypes[i + 1].isSpectral()))
				inxs[ix++] = dataTypes[i + 1].getType();
		}
		int[] ret = new int[ix];
		for (int i = 0; i < ret.length; i++)
			ret[i] = inxs[i];
		return ret;
	}

	/**
	 * DecimalFormat is not thread-safe, and these instances are shared by every object.
	 */
	private static DecimalFormat FORMAT2DIGIT = new DecimalFormat("0.00");
	private static DecimalFormat FORMAT5DIGIT = new DecimalFormat("0.00000");

	/**
	 * A helper method to convert a float value to a two digit precision float
	 * string (123.456=>123.46)
	 * 
	 * @param value
	 *            the value to convert
	 * 
	 * @return the value with two digit precision
	 */
	protected static String to2Digit(float value) {
		return FORMAT2DIGIT.format(value);
	}

	/**
	 * A helper method to convert a float value to a five digit precision float
	 * string (1.23456789=>1.23457)
	 * 
	 * @param value
	 *            the value to convert
	 * 
	 * @return the value with five digit precision
	 */
	protected static String to5Digit(float value) {
		return FORMAT5DIGIT.format(value);
	}

	/**
	 * A helper method to check if a value is valid.
	 * 
	 * @param value
	 *            the value to check
	 * 
	 * @return true if the value is valid (not NaN, not infinite and not
	 *         INVALID_VALUE)
	 */
	public static boolean isValid(float value) {
		// Also rejects INVALID_VALUE, which is Float.MAX_VALUE, so that exact value can never be
		// stored as real data.
		return !(Float.isNaN(value) || value == INVALID_VALUE || Float.isInfinite(value));
	}

	/**
	 * 
	 * @param types
	 *            String of types like "wave_peak_frequency_1,mrr_rain_fall"
	 * 
	 * @return array of types, like: {0,1}
	 */
	public static int[] toDataIndexArray(String types) {
		if (types == null)
			return null;
		// Names may be separated by commas and/or spaces. Null or blank input returns null.
		StringTokenizer st = new StringTokenizer(types, ", ");
		if (st.countTokens() == 0)
			return null;
		String name = st.nextToken();
		// The keywords all, all_parameters and all_spectra are only recognised as the sole token.
		// Inside a list they are looked up as ordinary names and throw.
		if (st.countTokens() == 0) {
			if (name.equals(ALL_DATA_TYPES))
				return getAllDataIndexArray();
			if (name.equals(ALL_PARAMETER_TYPES))
				return getAllParameterIndexArray();
			if (name.equals(ALL_SPECTRAL_TYPES))
				return getAllSpectralIndexArray();
		}
		// Example: "a,b" with a defined as 3 and b as 7 gives {3,7}. Duplicate names are kept.
		int[] ret = new int[1 + st.countTokens()];
		ret[0] = getTypeFromName(name);
		for (int i = 1; i < ret.length; i++) {
			ret[i] = getTypeFromName(st.nextToken());
		}
		return ret;
	}
}
