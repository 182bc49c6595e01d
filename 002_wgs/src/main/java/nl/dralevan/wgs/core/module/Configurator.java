/*
 * Keeps the application settings in a Properties set loaded from the file named by the
 * wgs.properties system property, which is read as a URL such as a file: URL. The getters return
 * trimmed values and parse them into numbers or booleans. setProperty changes one key and then
 * rewrites the whole file through a temporary copy, keeping comments, blank lines and the original
 * key order. changeRadarName renames a radar identifier wherever it appears and saves after each
 * key it changes.
 */
package nl.dralevan.wgs.core.module;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;

public class Configurator {

	/**
	 * Created afresh in loadProperties before the file is opened, so after a failed load it stays
	 * an empty set and the getters report every key as undefined.
	 */
	private Properties props; // the properties set
	private URL tmpPropertiesUrl;
	private URL propertiesUrl;
	
	private static final String PROPERTIES_FILE = System.getProperty("wgs.properties");
	
	private static final int PROPERTIES_FILE_NOT_FOUND = 1;
	private static final int PROPERTIES_FILE_ERROR = 2;

	public Configurator(){
		// read the properties
		
		try {
			// The temporary file sits next to the real one with ".tmp" appended; both are turned
			// into local paths through URL.getFile().
			tmpPropertiesUrl = new URL(PROPERTIES_FILE + ".tmp");
			propertiesUrl = new URL(PROPERTIES_FILE);
		} catch (MalformedURLException e) {
			// Logged at SILENT so it passes the level check at every named log level, even QUIET.
			Logger.log("Error: " + e, Logger.SILENT);
		}
		
		loadProperties();
		
			
	}

	private void loadProperties() {
		try {
			props = new Properties();

			InputStream in = new FileInputStream(new File(propertiesUrl.getFile()));

			// load the properties
			props.load(in);

			// clean-up
			in.close();
		} catch (FileNotFoundException e) { // the properties file does not exist
			// Load failures are only logged; construction still completes, with an empty set.
			Logger.log("Cannot find properties file " + PROPERTIES_FILE, Logger.SILENT);
			Logger.log("Application stopped");			
		} catch (IOException e) {
			// could not read the content
			Logger.log("Error reading properties file " + PROPERTIES_FILE, Logger.SILENT);
			Logger.log("Application stopped");			
		}		
	}	
	
	/**
	* Writes all properties to the properties file on disk
	*/
	private void saveProperties() throws IOException   {
		// Copies the current file into the temporary file line by line, putting in the current
		// values, then renames the copy over the original. Example: the lines "# radar" and
		// "LogLevel=3", after setProperty("LogLevel", "4"), become "# radar" and "LogLevel = 4".
		try {
		BufferedWriter bw = new BufferedWriter(new FileWriter(new File(tmpPropertiesUrl.getFile())));
		BufferedReader br = new BufferedReader(new FileReader(new File(propertiesUrl.getFile())));
		String line = "";
		Vector<String> checked = new Vector<String>();
		String key = null;
		while ( (line = br.readLine()) != null) {
			if (line.startsWith("#") || line.equals("")) {
				// nothing to update, comment or empty line
				bw.write(line); bw.newLine();
			} else {
				// The key is the text before the first "=", trimmed; a line without "=" is taken
				// whole as the key.
				StringTokenizer stker = new StringTokenizer(line, "=");
				if (stker.hasMoreTokens()) {					
					key = stker.nextToken().trim();
					// A key whose current value is empty is left out of the new file.
					if (!getProperty(key).equals("")) {
						bw.write(key + " = " + getProperty(key));
						bw.newLine();
						// Remembered so the second pass does not write this key again.
						checked.addElement(key);
					}
					else
						continue;
				}					
			}					
		}	
		
		// Appends keys that were set but are not in the file; their order follows the Hashtable
		// enumeration, not the order in which they were added.
		Enumeration e = props.keys();
		while (e.hasMoreElements()) {
			key = (String)e.nextElement();
			if (checked.contains(key))
				continue;
			if (getProperty(key).equals(""))
				continue;
			bw.write(key + " = " + getProperty(key));
			bw.newLine();
		}

		bw.close(); br.close(); 
		// replace the properties file with the new file
		(new File(tmpPropertiesUrl.getFile())).renameTo(new File(propertiesUrl.getFile()));
		}catch (IOException ioe) {
			throw ioe;
		}
	}
	
	
	// ============== Various methods to get the values of specific elements ======
	
	public void changeRadarName(int radar_id, String old_value, String new_value) throws IOException{
	
	Enumeration e = props.propertyNames();
	String key;
	String value;
	
	while (e.hasMoreElements()) {		
		key = (String)e.nextElement();		
		// Single-value keys are the ID key for this radar number, for example "RadarID2" when
		// radar_id is 2, and every key that begins with "DistributorRadar"; the value is replaced
		// only when the trimmed value matches exactly.
		if (key.equals(ConfiguratorStrings.PROPERTY_RADAR_ID+radar_id) || key.startsWith(ConfiguratorStrings.PROPERTY_DISTRIBUTOR_RADAR)) { // single radar 
			Logger.log("Single radar entry:");
			Logger.log(key);
			value = getProperty(key);
			Logger.log(value);
			if (value.equals(old_value)) {
				Logger.log("Changed");
				Logger.log(new_value);
				setProperty(key, new_value);				
			}				
		}
		// List keys hold comma-separated radar names; each name is trimmed and compared, so "r1,
		// r2 ,r3" with old "r2" and new "rX" becomes "r1,rX,r3".
		if (key.startsWith(ConfiguratorStrings.PROPERTY_PROCESSOR_RADARS) || 
				key.startsWith("DisplayRadar")	) { // multi radars 
			Logger.log("Multi radar entry:");
			Logger.log(key);
			value = getProperty(key);
			StringBuffer sb = new StringBuffer();
			StringTokenizer stk = new StringTokenizer(value,",");
			boolean changed = false;
			while (stk.hasMoreTokens()) {
				String token = stk.nextToken().trim();
				if (token.equals(old_value)) {					
					sb.append(new_value);
					changed = true;
				}
				else
					sb.append(token);
				// countTokens counts the tokens still ahead, so a comma follows every name except
				// the last.
				if (stk.countTokens() > 0)
					sb.append(',');
				
			}
			Logger.log(value);
			if (changed) {
				Logger.log("Changed");
				Logger.log(sb.toString());
				// Each change calls saveProperties, so the file is rewritten once for every
				// changed key.
				setProperty(key, sb.toString());
			}
			
		}
		
		
		}	
	}
	
	/**
	 * Returns null, with a log line, for an undefined key; defined values come back trimmed, which
	 * the typed getters below rely on.
	 */
	public String getProperty(String key) {
		String value = props.getProperty(key);
		if (value == null)
			Logger.log("Property not defined: " + key);
		else
			value = value.trim();
		return value;
	}

	/**
	 * Unlike the one-argument form, this neither trims the value nor logs a missing key.
	 */
	public String getProperty(String key, String def) {
		return props.getProperty(key, def);
	}
	
	public void setProperty(String key,String value) throws IOException{
		// set the property value
		props.setProperty(key,value);			
		// save the properties
		saveProperties();
	}
		
	/**
	 * Falls back to def only when the key is undefined; a value that is present but not numeric
	 * throws NumberFormatException.
	 */
	public int getIntValue(String key, int def) {
		if (getProperty(key) != null)
			return Integer.parseInt(getProperty(key));
		else return def;
	}
	
	/**
	 * An undefined key passes null to parseInt, which throws NumberFormatException.
	 */
	public int getIntValue(String key) {
		return Integer.parseInt(getProperty(key));
	}
	
	public double getDoubleValue(String key) {
		return Double.parseDouble(getProperty(key));
	}
	
	public float getFloatValue(String key) {
		return Float.parseFloat(getProperty(key));
	}
	
	/**
	 * True only for "true" in any letter case; an undefined or any other value gives false.
	 */
	public boolean getBooleanValue(String key) {		
		return Boolean.valueOf(getProperty(key)).booleanValue();
	}
	
	public long getLongValue(String key) {
		return Long.parseLong(getProperty(key));
	}
	
	// ============ Other methods

	public static String getSystemProperty(String key) {
		return System.getProperty(key);
	}
}
