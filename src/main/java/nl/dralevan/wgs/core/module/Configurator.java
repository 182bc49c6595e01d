/*
 * Holds the program's settings, fetched at construction as JSON from a local configuration service
 * over a ZeroMQ request socket, and writes changes back to that service. The constructor's order
 * matters. loadProperties creates the table from the service's "wgs" properties,
 * loadSystemProperties adds systemType to it, and loadRadcanProperties reads systemType to pick
 * which publisher ports to add. Each exchange is one send followed by a blocking receive. A reply
 * that lacks the success marker is logged and leaves the table unchanged. Typed getters parse
 * values from the table, while setProperty and saveProperty update both the table and the service.
 */
package nl.dralevan.wgs.core.module;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import nl.dralevan.wgs.core.Logger;

import org.zeromq.ZMQ;

/**
 * This is the Configurator class used to define and keep track of properties in the WGS Controller application
 * 
 */

public class Configurator implements ConfiguratorStrings {
	/**
	 * Created only by loadProperties when its reply succeeds; the other loaders add entries to it,
	 * so they depend on this table existing.
	 */
	private Properties properties;
	/**
	 * Kept apart from the loaded settings and never sent to the service; it is read through
	 * getVolatileProperty.
	 */
	private Properties volatileProperties = new Properties();
	
	private static final int CONFIGURATOR_NOT_FOUND = 1;
    private static final int PROPERTIES_ERROR = 2;
	
	private org.zeromq.ZMQ.Context context = ZMQ.context(1);
	/**
	 * A REQ socket permits only strict send-then-receive alternation, so every method below pairs
	 * each send with a recv(0) that blocks until the service answers.
	 */
	private ZMQ.Socket configurations = context.socket(ZMQ.REQ);
	private String defaultConfiguratorPort ="5010";

	public Configurator() {
		try {
			// The port comes from the configurator_port system property, else 5010. A connect
			// failure is only logged, and the loaders below still run.
			configurations.connect("tcp://localhost:" + System.getProperty("configurator_port", defaultConfiguratorPort));
		} catch (Exception e) {
			Logger.log("Configurator Exception: " + e.getMessage(), 0);
			e.printStackTrace();
		}
		
		loadProperties();
		loadSystemProperties();
		loadRadcanProperties();
		
	}

	private void loadProperties() {
		String message1 = "{\"get\":{\"wgs\":{\"properties\":\"\"}}}";
        configurations.send(message1.getBytes(), 0);
        byte[] reply = configurations.recv(0);
        String wgsReply = new String(reply);
        
        // Success is judged by a plain substring test, so the reply must have exactly this spacing
        // around the colon; the JSON is parsed only after the test passes.
        if (wgsReply.contains("success\" : {")) {
        	JsonParser parser = new JsonParser();
			JsonObject parsedReply = parser.parse(wgsReply).getAsJsonObject();
			JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
			JsonObject wgsObject = jsonObject.get("wgs").getAsJsonObject();
			
			
			JsonObject propertiesJson = wgsObject.getAsJsonObject("properties");
			Set<Map.Entry<String, JsonElement>> entrySet = propertiesJson.entrySet();
			
			properties = new Properties();
			
			// Each value is read with getAsString and stored as text under its own key.
			for (Map.Entry<String, JsonElement> entry : entrySet) {
				String keyString = entry.getKey();
				String valueString = entry.getValue().getAsString();
				Logger.log(keyString + " = " + valueString, 4);
				properties.put(keyString, valueString);
			}
        } else Logger.log("WGS configurator get: fail " + wgsReply, 0);
	}

	private void loadRadcanProperties(){
		// systemType comes from loadSystemProperties, which must already have run; when it is
		// absent, the default "wwl" selects the last branch. "wdi" and "do2" also load the heave
		// source settings through loadMemProperties, whose failure is logged without stopping the
		// publisher request.
		String systemType = getProperty("systemType", "wwl");
		if(Objects.equals(systemType, "wdi")){
			try{
				loadMemProperties();
			} catch (Exception e) {
				Logger.log("loadMemProperties Exception: " + e.getMessage(), 0);
				e.printStackTrace();
			}
			String message1 = "{\"get\":{\"radcan-dir\":{\"publishers\":\"\"}}}";
        	configurations.send(message1.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String radcanDirReply = new String(reply);

			if (radcanDirReply.contains("success\" : {")) {
				JsonParser parser = new JsonParser();
				JsonObject parsedReply = parser.parse(radcanDirReply).getAsJsonObject();
				JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
				JsonObject radcanDirObject = jsonObject.get("radcan-dir").getAsJsonObject();

				JsonObject propertiesJson = radcanDirObject.getAsJsonObject("publishers");
				Set<Map.Entry<String, JsonElement>> entrySet = propertiesJson.entrySet();

				for (Map.Entry<String, JsonElement> entry : entrySet) {
					// Publisher names get a prefix, so a publisher "x" with port 6000 is stored as
					// radcanDirPort_x = 6000 next to the wgs keys.
					String keyString = "radcanDirPort_" + entry.getKey();
					String valueString = entry.getValue().getAsString();
					Logger.log(keyString + " = " + valueString, 4);
					properties.put(keyString, valueString);
				}

        } else Logger.log("WGS configurator get: fail " + radcanDirReply, 0);
		}
		else if(Objects.equals(systemType, "do2")){
			try{
				loadMemProperties();
			} catch (Exception e) {
				Logger.log("loadMemProperties Exception: " + e.getMessage(), 0);
				e.printStackTrace();
			}
			String message1 = "{\"get\":{\"hslope-corrector\":{\"publishers\":\"\"}}}";
        	configurations.send(message1.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String hslopeCorrReply = new String(reply);

			if (hslopeCorrReply.contains("success\" : {")) {
				JsonParser parser = new JsonParser();
				JsonObject parsedReply = parser.parse(hslopeCorrReply).getAsJsonObject();
				JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
				JsonObject radcanDirObject = jsonObject.get("hslope-corrector").getAsJsonObject();

				JsonObject propertiesJson = radcanDirObject.getAsJsonObject("publishers");
				Set<Map.Entry<String, JsonElement>> entrySet = propertiesJson.entrySet();

				for (Map.Entry<String, JsonElement> entry : entrySet) {
					// Same pattern as the wdi branch, but with the hslopeCorrPort_ prefix and the
					// hslope-corrector section.
					String keyString = "hslopeCorrPort_" + entry.getKey();
					String valueString = entry.getValue().getAsString();
					Logger.log(keyString + " = " + valueString, 4);
					properties.put(keyString, valueString);
				}

        } else Logger.log("WGS configurator get: fail " + hslopeCorrReply, 0);
		} else {
			String message1 = "{\"get\":{\"radcan\":{\"publishers\":\"\"}}}";
        	configurations.send(message1.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String radcanReply = new String(reply);

			if (radcanReply.contains("success\" : {")) {
				JsonParser parser = new JsonParser();
				JsonObject parsedReply = parser.parse(radcanReply).getAsJsonObject();
				JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
				JsonObject radcanObject = jsonObject.get("radcan").getAsJsonObject();

				JsonObject propertiesJson = radcanObject.getAsJsonObject("publishers");
				Set<Map.Entry<String, JsonElement>> entrySet = propertiesJson.entrySet();

				for (Map.Entry<String, JsonElement> entry : entrySet) {
					// The radcanPort_ prefix applies to every system type other than wdi and do2,
					// including the default.
					String keyString = "radcanPort_" + entry.getKey();
					String valueString = entry.getValue().getAsString();
					Logger.log(keyString + " = " + valueString, 4);
					properties.put(keyString, valueString);
				}

			} else Logger.log("WGS configurator get: fail " + radcanReply, 0); 
		}
	
	}

	private void loadSystemProperties(){
		String message1 = "{\"get\":{\"initializationDashboard\":\"\"}}";
        configurations.send(message1.getBytes(), 0);
        byte[] reply = configurations.recv(0);
        String wgsReplySystem = new String(reply);

		if (wgsReplySystem.contains("success\" : {")) {
			JsonParser parser = new JsonParser();
			JsonObject parsedReply = parser.parse(wgsReplySystem).getAsJsonObject();
			JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
			JsonObject initializationDashboardObject = jsonObject.getAsJsonObject("initializationDashboard");

			Logger.log(" value ==== " + initializationDashboardObject.get("systemType").getAsString(), 4);
			// Only the systemType field of the initializationDashboard reply is kept.
			properties.put("systemType", initializationDashboardObject.get("systemType").getAsString());
		} else Logger.log("WGS configurator get: fail " + wgsReplySystem, 0); 
	}

	private void loadMemProperties() {

		// Resolves the heave source's IP address in three hops. Configuration.HeaveSource names
		// another Configuration key, that key's value is a serial number, and Radars maps that
		// serial to an object holding ipv4. For example, HeaveSource "radarA" and Configuration
		// "radarA" = "1234" lead to Radars "1234".ipv4, which is stored as heaveSourceIP.
		JsonObject radarsObject = new JsonObject();		
		JsonObject configurationObject = new JsonObject();
		
		// Uses the getmem command rather than get for the radar list.
		String radars = "{\"getmem\":{\"Radars\":\"\"}}";
		configurations.send(radars.getBytes(), 0);
        byte[] reply = configurations.recv(0);
        String radarsReply = new String(reply);

		if (radarsReply.contains("success\" : {")) {
			JsonParser parser = new JsonParser();
			JsonObject parsedReply = parser.parse(radarsReply).getAsJsonObject();
			JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
			radarsObject = jsonObject.getAsJsonObject("Radars");
		} else Logger.log("fail to load mem conf", 0);

		String message1 = "{\"get\":{\"radcan-dir\":\"\"}}";
        configurations.send(message1.getBytes(), 0);
        reply = configurations.recv(0);
        String radcanDirReply = new String(reply);
        Logger.log("Configurator Dir reply = " + radcanDirReply, 4);

		if (radcanDirReply.contains("success\" : {")) {
			JsonParser parser = new JsonParser();
			JsonObject parsedReply = parser.parse(radcanDirReply).getAsJsonObject();
			JsonObject jsonObject = parsedReply.get("success").getAsJsonObject();
			JsonObject radcanDirObject = jsonObject.get("radcan-dir").getAsJsonObject();
			configurationObject = radcanDirObject.getAsJsonObject("Configuration");
		} else Logger.log("fail to load mem conf", 0);

		// If either request failed, the empty objects created above lack these members and the
		// lookups throw; both callers catch and log that.
		String heaveSource = configurationObject.get("HeaveSource").getAsString();
		properties.put("heaveSource", heaveSource);

		String serialNumber = configurationObject.get(heaveSource).getAsString();
		properties.put("heaveSourceSerialNr", serialNumber);

		String heaveIP = radarsObject.get(serialNumber).getAsJsonObject().get("ipv4").getAsString();

		properties.put("heaveSourceIP", heaveIP);

	}

	public void changeRadarName(int id, String oldName, String newName)
			throws IOException {
		// The loop changes only values, never keys, while it walks the names.
		Enumeration keys = properties.propertyNames();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			// Single-valued entries are the RadarID key for this exact id and every key starting
			// with DistributorRadar. The value is replaced only when it equals oldName in full
			// after trimming.
			if (key.equals(PROPERTY_RADAR_ID + id) || key.startsWith(PROPERTY_DISTRIBUTOR_RADAR)) {
				Logger.log("Single radar entry:", 4);
				Logger.log(key, 4);
				String property = getProperty(key);
				Logger.log(property);
				if (property.equals(oldName)) {
					Logger.log("Changed", 4);
					Logger.log(newName, 4);
					setProperty(key, newName);
				}
			}
			// Multi-valued entries hold comma-separated names; each token is trimmed and the list
			// rebuilt. For example, "a, b ,c" with oldName "b" and newName "d" becomes "a,d,c". A
			// comma is appended only while countTokens shows more tokens remain, so no trailing
			// comma results.
			if (key.startsWith(PROPERTY_PROCESSOR_RADARS) || key.startsWith(PROPERTY_DISPLAY_RADAR)) {
				Logger.log("Multi radar entry:", 4);
				Logger.log(key, 4);
				String property = getProperty(key);
				StringBuffer newValue = new StringBuffer();
				StringTokenizer st = new StringTokenizer(property, ",");
				boolean changed = false;
				while (st.hasMoreTokens()) {
					String token = st.nextToken().trim();
					if (token.equals(oldName)) {
						newValue.append(newName);
						changed = true;
					} else
						newValue.append(token);
					if (st.countTokens() > 0)
						newValue.append(',');
				}
				Logger.log(property, 4);
				// Writes back only when a token matched, so lists without oldName keep their
				// original spacing.
				if (changed) {
					Logger.log("Changed", 4);
					Logger.log(newValue.toString(), 4);
					setProperty(key, newValue.toString());
				}
			}
		}

	}

	/**
	 * Logs undefined names at level 1 and returns defined values with surrounding whitespace
	 * trimmed.
	 */
	public String getProperty(String name) {
		String value = properties.getProperty(name);
		if (value == null) {
			Logger.log("Property not defined: " + name, 1);
			return (null);
		} else
			return value.trim();
	}

	/**
	 * Unlike the one-argument form, this neither trims nor logs.
	 */
	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}
	
	public String getVolatileProperty(String name, String defaultValue) {
	    return volatileProperties.getProperty(name, defaultValue);
	}

	public void setProperty(String name, String value) throws IOException {
		// An empty value asks the service to delete the key instead of storing it.
		if (value == null || value.isEmpty()) {
            properties.setProperty(name, value);
			String message = "{\"delete\":{\"wgs\":{\"properties\":{\"" + name + "\":\"\"}}}}";
        	configurations.send(message.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String setReply = new String(reply);
        	// Any reply containing the character "1" counts as success.
        	if (!setReply.contains("1")) {
        		Logger.log("WGS configurator set: fail " + setReply, 0);
        	}

		} else {
            properties.setProperty(name, value);
			String message = "{\"set\":{\"wgs\":{\"properties\":{\"" + name + "\":\"" + value + "\"}}}}";
        	configurations.send(message.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String setReply = new String(reply);
        	if (!setReply.contains("1")) {
        		Logger.log("WGS configurator set: fail" + setReply, 0);
        	}

		}
	}
	
	/**
	 * Same as setProperty, except that the service request uses "write" instead of "set".
	 */
	public void saveProperty(String name, String value) throws IOException {
        if (value == null || value.isEmpty()) {
			properties.setProperty(name, value);
			String message = "{\"delete\":{\"wgs\":{\"properties\":{\"" + name + "\":\"\"}}}}";
        	configurations.send(message.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String setReply = new String(reply);
        	if (!setReply.contains("1")) {
        		Logger.log("WGS configurator write: fail " + setReply, 0);
        	}
		} else {
			properties.setProperty(name, value);
			String message = "{\"write\":{\"wgs\":{\"properties\":{\"" + name + "\":\"" + value + "\"}}}}";
        	configurations.send(message.getBytes(), 0);
        	byte[] reply = configurations.recv(0);
        	String setReply = new String(reply);
        	if (!setReply.contains("1")) {
        		Logger.log("WGS configurator write: fail" + setReply, 0);
        	}
		}
	}

	public void saveProperties() throws IOException {
		// Asks the service to persist its settings; the local table is not touched.
		String message = "{\"write\":\"1\"}";
        configurations.send(message.getBytes(), 0);
        byte[] reply = configurations.recv(0);
        String writeReply = new String(reply);
        if (!writeReply.contains("1")) {
        	Logger.log("WGS configurator write: fail " + writeReply, 0);
        }
	}

	public int getIntValue(String name, int defaultvalue) {
		// Falls back to defaultvalue only when the property is undefined; a defined but
		// non-numeric value throws NumberFormatException.
		if (getProperty(name) != null) {
			return Integer.parseInt(getProperty(name));
		} else {
			return defaultvalue;
		}
	}

	public int getIntValue(String name) {
		// An undefined property reaches parseInt as null and throws NumberFormatException.
		return Integer.parseInt(getProperty(name));
	}

	public double getDoubleValue(String name) {
		// Double.parseDouble, like Float.parseFloat below, throws NullPointerException when the
		// property is undefined.
		return Double.parseDouble(getProperty(name));
	}

	public float getFloatValue(String name) {
		return Float.parseFloat(getProperty(name));
	}

	public boolean getBooleanValue(String name) {
		// Yields true only for "true" in any letter case; undefined or other text gives false.
		return Boolean.valueOf(getProperty(name)).booleanValue();
	}

	public long getLongValue(String name) {
		Logger.log("get Value Of = " + name, 4);
		Logger.log("Value string = " + getProperty(name), 4);
		return Long.parseLong(getProperty(name));
	}

	public static String getSystemProperty(String name) {
		// Reads JVM system properties, not the service-backed table.
		return System.getProperty(name);
	}

}
