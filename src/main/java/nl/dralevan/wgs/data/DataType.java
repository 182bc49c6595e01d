package nl.dralevan.wgs.data;

import java.util.StringTokenizer;

/**
 * DataType holds information on a type of data and is mainly used internally
 * 
 * 
 */

/**
 * note: only used in StorableData!!
 */
public class DataType {
	private String name = "UNKNOWN";
	private String description = "UNKNOWN";
	private String shortDescription = "UNKNOWN";
	private boolean forOneRadar = true;
	private boolean spectral = false;
	private int type = -1;
	private int size = 1;
	private String rangeUnit = "RANGE UNIT";
	private String domainUnit = "DOMAIN UNIT";

	/**
	 * Parses a comma separated data type definition.
	 * 
	 * @param s
	 *            the string to parse
	 */
	public static DataType parse(String s) {
		// Fields are filled in file order: type, name, description, forOneRadar, spectral, size,
		// then the optional rangeUnit, domainUnit and shortDescription.
		DataType dt = new DataType();
		try {
			StringTokenizer st = new StringTokenizer(s, ",");
			dt.type = Integer.parseInt(st.nextToken());
			dt.name = st.nextToken();
			dt.description = st.nextToken();
			// Boolean.valueOf yields false for anything other than "true" in any case, so a
			// misspelt flag does not fail the parse.
			dt.forOneRadar = Boolean.valueOf(st.nextToken());
			dt.spectral = Boolean.valueOf(st.nextToken());
			dt.size = Integer.parseInt(st.nextToken());
			if (st.hasMoreTokens()) {
				dt.rangeUnit = st.nextToken();

				// A single space marks an empty unit, because StringTokenizer skips empty tokens
				// between adjacent commas and would shift the following fields.
				if (dt.rangeUnit.equals(" ")) {
					dt.rangeUnit = "";
				}
			}
			if (st.hasMoreTokens()) {
				dt.domainUnit = st.nextToken();

				if (dt.domainUnit.equals(" ")) {
					dt.domainUnit = "";
				}
			}
			if (st.hasMoreTokens()) {
				dt.shortDescription = st.nextToken();
				// A single space, or a missing short description, falls back to the name.
				if (dt.shortDescription.equals(" ")) {
					dt.shortDescription = dt.name;
				}
			} else {
				dt.shortDescription = dt.name; // default is name of signal
			}
		} catch (Exception e) {
			// Any missing or non-numeric token ends up here. The message shows the fields parsed
			// so far.
			throw new RuntimeException("Error parsing DataType (" + dt + ") "
					+ e);
		}
		// Only spectral types may have more than one value.
		if (!dt.spectral && dt.size != 1) {
			throw new RuntimeException("DataType (" + dt
					+ ") is not spectral but has size != 1");
		}
		return dt;
	}

	public String toString() {
		return type + " " + name + " " + description + " " + forOneRadar + " "
				+ spectral + " " + size;
	}

	/**
	 * 
	 * @return the short description (one line, about 40 characters)
	 */
	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * 
	 * @return gets the long description (one or more paragraphs)
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * 
	 * @return true if this data type is recorded for one radar
	 */
	public boolean isForOneRadar() {
		return forOneRadar;
	}

	/**
	 * 
	 * @return true if this is spectral data
	 */
	public boolean isSpectral() {
		return spectral;
	}

	/**
	 * 
	 * @return true if this type is a measurement (type <5 or >=1000)
	 */
	public boolean isMeasurement() {
		return (type < 5 || type >= 1000);
	}

	/**
	 * 
	 * @return true if this type is a parameter (type >=5 and <1000)
	 */
	public boolean isParameter() {
		return (type >= 5 && type < 1000);
	}

	public static boolean isParameter(int type) {
		return (type >= 5 && type < 1000);
	}

	public static boolean isMeasurement(int type) {
		return (type < 5 || type >= 1000);
	}

	/**
	 * Returns the block period in milliseconds for parameter types and -1 for measurements.
	 * Example: type 147 gives 10 s, unlisted parameters give 20 min.
	 */
	public static long getCalculationBlockPeriod(int type) {
		if (isParameter(type)) {
			long m = 60 * 1000;
			if (type == 144
					|| type == 150
					|| type == 151
					|| type == 153)
				return 10 * m;
			if (type == 148
					|| type == 154
					|| type == 152
					|| type == 155)
				return 1 * m;
			if (type == 147)
				return 10 * 1000;

			return 20 * m; // default
		}
		return -1;
	}

	/**
	 * 
	 * @return name of datatype
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return type of this data
	 */
	public int getType() {
		return type;
	}

	/**
	 * 
	 * @return the size of this data
	 */
	public int getSize() {
		return size;
	}

	public String getDomainUnit() {
		return domainUnit;
	}

	public String getRangeUnit() {
		return rangeUnit;
	}
}
