/*
 * Serves configuration requests from a local web front end over a ZeroMQ reply socket, on a
 * background thread that initialize starts. Each received message is matched by substring against
 * a fixed chain of request keywords and handed to one handler. The handlers read or change the
 * system clock, the network settings files, radar sensor settings, reflection diagrams,
 * distribution subscriptions or the data-log disk state. Every handler returns a flat String map
 * whose values may themselves be map or JSON text, and run turns that map into JSON by textual
 * substitution before sending it as the single reply. The dataType table is filled before the
 * thread starts, and together with the heightData and directionData lists it lets the subscription
 * handlers turn data names into integer codes and sort them into groups.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.distribution.DistributionModule;
import nl.dralevan.wgs.distribution.Distributor;
import nl.dralevan.wgs.radar.Radar;
import nl.dralevan.wgs.radar.RadarModule;
import nl.dralevan.wgs.radar.driver.RadCan;
import nl.dralevan.wgs.radar.driver.RadcanDir;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

import org.zeromq.ZMQ;

public class ConForm implements Runnable,ConfiguratorStrings {
    /**
     * Set to true by initialize; the run loop's exit depends on thread interruption, not on this
     * flag.
     */
    private boolean running = false;
    /**
     * Port text read from the ElementConFormPort property. run appends it to the loopback address
     * when binding, so it must be set before the thread starts, which initialize ensures.
     */
    private String conFormPort;
    /**
     * Name-to-code table filled by loadDataTypes and read by setSubsConf and resetSubsConf. For
     * example, H1/3 is 119, the same code setSubsConf hard-codes for the renamed form H1_3.
     */
    private Map<String, Integer> dataType = new HashMap<String, Integer>();
    /**
     * Names that setSubsConf and resetSubsConf put in the height group in wht and wdi modes, or in
     * the wob group in wob mode. Membership is tested with contains, so repeated entries change
     * nothing. A listed name that has no dataType entry yields a null code.
     */
    private List<String> heightData = Arrays.asList("WTBH", "WTBT", "Czz5","Czz10","Ngd_zP","Hm0","Tm02",
                                            "HTE3","Fp","H0.33", "TH0.33", "H0.10", "H0.02", "T0.33", "GGH",
                                            "GGT", "AG2", "SPGH", "SPGT", "Hmax", "Tmax", "THmax", "HCM",
                                            "Czz10", "WTBH", "WTBT", "H", "H1", "H5", "H10");
    /**
     * Names put in the direction group, and only in wdi mode. Ngd_zP is also in heightData, and
     * because the height test runs first it never reaches this group.
     */
    private List<String> directionData = Arrays.asList("slope", "Ngd_zP", "Th0",  "S0bh", "Th010", "S0bh10", "Th0_B4","S0bh_B4", "Th010","S0bh10");


    /**
     * Loads the code table and reads the port before starting the worker thread, so run never
     * starts without them. Priority 3 is below Java's normal thread priority of 5.
     */
    public void initialize(Configurator config) throws ModuleInitialisationError {

        running = true;
        // Must come before the thread starts, because the subscription handlers on the worker
        // thread look codes up in dataType.
        loadDataTypes();

        conFormPort = config.getProperty("ElementConFormPort");

        //Starts ConForm thread
        Thread conForm = new Thread(this);
        conForm.setPriority(3);
        conForm.start();

    }

    /**
     * Works out the radar mode once, then serves requests until the thread is interrupted. A REP
     * socket needs strict receive/send alternation, so every branch, including handler exceptions
     * and unparsable responses, still sends exactly one reply before the next recv.
     */
    @Override
    public void run() {
        int i = 0;              // Counter

        // The mode defaults to wht. The loop scans RadarID0 to RadarID2, stops at the first
        // missing entry, and later matches overwrite earlier ones. With RadarID0=imu and
        // RadarID1=direction the result is wdi. An ID other than imu, wob or direction leaves the
        // previous mode unchanged.
        String radarmode="wht";
        Configurator conf = ModuleManager.getConfigurator();
        for (i=0;i<3;i++) {
            String ID = conf.getProperty("RadarID"+i);
            if (ID==null)
                break;
            if (ID.equals("imu") || ID.equals("wob")){
                radarmode="wob";
            }
            else if (ID.equals("direction")){
                radarmode="wdi";
            }

            System.out.println("Radar ID " + i + " is assigned to a " + ID);
        }

        //Initialize subscription receiving socket
        ZMQ.Context ctx = ZMQ.context(1);
        ZMQ.Socket sock = ctx.socket(ZMQ.REP);
        // Bound on the loopback address: clock and network settings are for this machine's web front end only.
        sock.bind("tcp://127.0.0.1:" + conFormPort);

        //Initializing Gson
        Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

        //Initializing variables
        String cf;
        String res;
        Map<String, String> confMap;

        // Interruption is checked only between requests, after a reply has been sent.
        while (!Thread.currentThread().isInterrupted()) {
            //Initializing variables
            confMap = new HashMap<String, String>();

            //Receives a message from WebServer
            byte[] bytes = sock.recv();
            System.out.println("Recived config request = " + new String(bytes));
            // The raw text is kept whole; the dispatch below matches substrings anywhere in it and
            // does not parse JSON fields.
            cf = new String(bytes);

            /*
            Searches for a key called 'type' in the incomming message. If the
            key does not exist, it calls noMsgTypKey and returns the response Map
            to be send as a Json message to the WebServer.
            If the key does exist, it processes the request corresponding to
            the value in the 'type' field of the incomming message.
            */
            try {
            // Any message containing the text type anywhere passes this gate. The first keyword in
            // the chain found anywhere in the message wins, so when a message holds more than one
            // keyword, for instance inside a value, the order of the tests decides the route.
            // datLogMnt does not occur inside datLogUnmnt or datLogIsMnt, so testing it first does
            // not capture them.
            if(cf.contains("type")) {
                if (cf.contains("confTimGet"))
                    confMap = getTime();
                else if (cf.contains("confTimSet"))
                    confMap = setTime(cf);
                else if (cf.contains("confNetGet"))
                    confMap = getNet();
                else if (cf.contains("confNetSet"))
                    confMap = setNet(cf);
                else if (cf.contains("confSensGet")) {
                    confMap = getSens(radarmode);
                }
                else if (cf.contains("confSensSet")) {
                    confMap = setSens(cf,radarmode);
                }
                else if (cf.contains("refDiag")) {
                    confMap = getRefDiag(cf);
                }
                else if (cf.contains("subsConfGet")) {
                    confMap = getSubsConf(radarmode);
                }
                else if (cf.contains("subsConfSet")) {
                    confMap = setSubsConf(cf,radarmode);
                }
                else if(cf.contains("datLogMnt")) {
                    confMap = dataLogMnt();
                }
                else if(cf.contains("datLogUnmnt")) {
                    confMap = dataLogUnmnt();
                }
                else if(cf.contains("datLogIsMnt")) {
                    confMap = dataLogIsMnt();
                }
                else{
                    confMap = noMsgTypVal();
                }
            }
            else
                confMap = noMsgTypKey();
            } catch (RuntimeException e) {
                // Handlers can throw unchecked exceptions, for example Gson syntax errors from
                // setNet, setSens or getRefDiag, or index and number-format errors. Catching them
                // here keeps the REP cycle going and answers with status false.
                Logger.logError(e);
                confMap = new HashMap<String, String>();
                confMap.put("status", "false");
            }


            /*
            Converts the response Map into a Json message and sends it back
            through the socket.
             */
            res = confMap.toString().replaceAll("=",":");
            // Map.toString renders {k=v, k2=v2}. Replacing every = with : gives {k:v, k2:v2},
            // which Gson's lenient parsing reads as an object with unquoted names and values.
            // Values that handlers built as map or JSON text become nested objects or arrays. Any
            // = inside a value is also turned into :.
            JsonObject group;
            try {
                group = new JsonParser().parse(res).getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                // A response text that is not a JSON object still gets a minimal reply, so the
                // socket stays in step.
                group = new JsonObject();
                group.addProperty("status", "false");
            }
            System.out.println("Config Response = " + gson.toJson(group));
            // HTML escaping is off, so characters such as < > & in values are sent as they are.
            // serializeNulls keeps null members, such as a null type from noMsgVal, in the reply.
            sock.send(gson.toJson(group).getBytes(), 0);
        }
        // Reached only after interruption. The socket is closed first so that terminating the
        // context does not wait on an open socket.
        sock.close();
        ctx.term();
    }

    /*
    Get the system time and date

    Returns a Map with the current time and date of the system running the program
     */
    public Map<String, String> getTime() {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();
        // The fields are collected in retValues and nested under vals as map text. run's = to :
        // conversion later turns that text into an object, so the client receives vals as an
        // object, not as a string.
        Map<String, String> retValues = new HashMap<String, String>();

        //Get the system time and date
        Calendar cal = GregorianCalendar.getInstance();
        // Calendar.MONTH is zero-based, so the third month of the year is reported as 2.
        int y = cal.get(Calendar.YEAR);
        int m = cal.get(Calendar.MONTH);
        int d = cal.get(Calendar.DATE);
        int h = cal.get(Calendar.HOUR_OF_DAY);
        int minu = cal.get(Calendar.MINUTE);
        int s = cal.get(Calendar.SECOND);
        int ms = cal.get(Calendar.MILLISECOND);

        //Puts system time and date into a Map
        retValues.put("msec", Integer.toString(ms));
        retValues.put("sec", Integer.toString(s));
        retValues.put("min", Integer.toString(minu));
        retValues.put("hour", Integer.toString(h));
        retValues.put("day", Integer.toString(d));
        retValues.put("month", Integer.toString(m));
        retValues.put("year", Integer.toString(y));
        // The short zone name is quoted because names such as GMT+01:00 contain characters that
        // would break an unquoted value after run's conversion. The numeric fields stay unquoted.
        retValues.put("timeZone", "\"" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT) + "\"");

        //Puts value Map and status into a conResp Map, which will be returned
        conResp.put("vals", retValues.toString());
        conResp.put("status", "true");
        conResp.put("type", "confTimGet");
        return conResp;
    }

    /*
    Set the system time and date

    param cf - recieved message from WebServer

    Returns a Map with the status of the request.
     */
    public Map<String, String> setTime(String cf) {
        //Initialize variables
        Gson req = new GsonBuilder().disableHtmlEscaping().create();
        // Parses the request into a flat String map. Both get and set requests must carry the same
        // keys that the getters put under vals.
        Type mType = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> conResp = new HashMap<String, String>();
        Map<String, String> vals;

        // Flattens {"type":..,"vals":{...}} by removing the literal "vals":{ and the first closing
        // brace, which leaves one flat object. The marker must appear with no whitespace between
        // the colon and the brace; otherwise the message is parsed unchanged and the fields are
        // looked for at top level.
        String noVal2 = "";
        //Gets the values map out of the request
        if (cf.contains("vals\":{"))
            noVal2 = cf.replaceFirst("\"vals\"\\:\\{", "").replaceFirst("\\}", "");
        else
            noVal2 = cf;

        try {
            // Malformed text is answered with MessageContainsNoValues under type confTimSet, not
            // through run's generic handler.
            vals = req.fromJson(noVal2, mType);
        } catch (JsonParseException e) {
            conResp.put("status", "MessageContainsNoValues");
            conResp.put("type", "confTimSet");
            return conResp;
        }

        //Checks vals map for missing keys
        if((! vals.containsKey("year")) || (! vals.containsKey("month")) ||
                (! vals.containsKey("day")) || (! vals.containsKey("hour")) ||
                (! vals.containsKey("min")) || (! vals.containsKey("sec")))
            return noMsgVal(vals);
        else {
            //Converts month, day, hour, min and year to a long variable in the date format MMDDhhmmCCYY
            int y = 0, m = 0, d = 0,
                    h = 0, minu = 0;
            // sec must be present but is not parsed, because seconds are not part of the date
            // string. A non-integer or null field returns MessageContainsNoValues through
            // noMsgVal.
            try {
                y = Integer.parseInt(vals.get("year"));
                m = Integer.parseInt(vals.get("month"));
                d = Integer.parseInt(vals.get("day"));
                h = Integer.parseInt(vals.get("hour"));
                minu = Integer.parseInt(vals.get("min"));
            } catch (NumberFormatException e)
            {
                return noMsgVal(vals);
            }
            long CCYYMMDDhhmmss = 0;
            // Packs the fields as MMDDhhmm followed by the four-digit year: month times 10^10, day
            // times 10^8, hour times 10^6, minute times 10^4, with the year in the last four
            // digits. Month 3, day 7, hour 9 and minute 5 give 30709050000 plus the year, an
            // 11-digit number.
            CCYYMMDDhhmmss = y + 10000L * minu + 1000000L * h + 100000000L  * d + 10000000000l * m;
            String dateToSet;
            // A month below 10 gives only 11 digits. One leading zero restores the 12-digit
            // MMDDhhmmCCYY form that date accepts for setting the clock.
            if (CCYYMMDDhhmmss < 100000000000l)
                dateToSet = "0" + CCYYMMDDhhmmss;
            else
                dateToSet = CCYYMMDDhhmmss + "";

            //Sets the new date and hwclock using terminal commands
            Process proc = null;
            try {
                String[] command = new String[2];

                // The command is passed as an array, so no shell interprets the date argument.
                command[0] = "/bin/date";
                command[1] = dateToSet;
                proc = Runtime.getRuntime().exec(command);
                boolean done = false;
                int retval = -1;
                // waitFor is retried until the process exits. An interrupt re-asserts the thread's
                // flag, which makes the next waitFor throw at once, so the loop spins until exit;
                // run then stops after sending this reply.
                while (!done) {
                    try {
                        retval = proc.waitFor();
                        done = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // A non-zero exit from date returns before the hardware clock is touched.
                if (retval != 0) {
                    conResp.put("status", "ErrorCouldNotSetDate(E008)");
                    conResp.put("type", "confTimSet");
                    return conResp;
                }
                Logger.log("date set");

                // Reuses the same array. --systohc copies the system time that was just set to the
                // hardware clock, so it must run after date succeeds.
                command[0] = "/sbin/hwclock";
                command[1] = "--systohc";
                proc = Runtime.getRuntime().exec(command);
                done = false;
                retval = -1;
                while (!done) {
                    try {
                        retval = proc.waitFor();
                        done = true;
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                if (retval != 0) {
                    conResp.put("status", "ErrorCouldNotSetHWClock(E009)");
                    conResp.put("type", "confTimSet");
                    return conResp;
                }
                Logger.log("hwclock set");

            } catch (Exception e) {
                // Reached when exec cannot start either process or when any other exception occurs
                // during the two steps.
                conResp.put("status", "ErrorCouldNotSetClock(E010)");
                conResp.put("type", "confTimSet");
                return conResp;
            }

            //Returns 'true' if time is successfully set
            conResp.put("status", "true");
            conResp.put("type", "confTimSet");
            return conResp;
        }
    }

    /*
    Get the network configuration settings

    Returns a Map that contains the current network configuration settings.
     */
    public Map<String, String> getNet() {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();
        Map<String, String> vals = new HashMap<String, String>();

        //Gets the current network configuration preferencs
        boolean autoOn = !new File("/etc/STATIC").exists();
        // The network mode is stored as the presence of marker files: a missing /etc/STATIC means
        // automatic addressing, and an existing /etc/DHCP_SERVER means the DHCP server is on.
        // setNet writes the same files.
        boolean dhcpOn = new File("/etc/DHCP_SERVER").exists();
        String defIP = "";
        String defMask = "";
        String defGate = "";
        String hostName = "";
        // Each file is read on its own. A missing or unreadable file is logged and leaves its
        // field as an empty string, so one failure does not hide the other settings. The vals map
        // is rendered with Gson as JSON text, which run's conversion turns into a nested object.
        try {defIP = getSetting("/etc/DEFAULT_IP");}
        catch(Exception e) {Logger.log(e);}
        try {defMask = getSetting("/etc/DEFAULT_NM");}
        catch (Exception e) {Logger.log(e);}
        try {defGate = getSetting("/etc/DEFAULT_GW");}
        catch(Exception e) {Logger.log(e);}
        try {hostName = getSetting("/etc/hostname");}
        catch(Exception e) {Logger.log(e);}

        //Puts network configuration settings into a Map
        vals.put("dhcpOn", Boolean.toString(dhcpOn));
        vals.put("defGate", defGate);
        vals.put("defMask", defMask);
        vals.put("defIP", defIP);
        vals.put("autoOn", Boolean.toString(autoOn));
        vals.put("hostName", hostName);

        //Puts value Map and status into a conResp Map, which will be returned
        conResp.put("vals", new Gson().toJson(vals));
        conResp.put("status", "true");
        conResp.put("type", "confNetGet");
        return conResp;
    }

    /*
    Set the network configuration settings with the recieved settings

    param cf - recieved message from WebServer

    returns a Map with the status of the message asigned to a the key value 'status'
    */
    private Map<String, String> setNet(String cf) {
        //Initialize variables
        Gson req = new GsonBuilder().disableHtmlEscaping().create();
        // Writes each supplied address setting to its file and then switches the marker files. A
        // failure on one file sets status to false but does not stop the others, so a partial
        // update is possible and is reported only as false. Unlike setTime, a malformed message is
        // not caught here and ends in run's status false reply.
        Type mType = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> conResp = new HashMap<String, String>();
        Map<String, String> vals;
        String noVal2 = "";

        //Gets the values map out of the request
        if (cf.contains("vals\":{"))
            noVal2 = cf.replaceFirst("\"vals\"\\:\\{", "").replaceFirst("\\}", "");
        else
            noVal2 = cf;
        vals = req.fromJson(noVal2, mType);

        //Checks vals map for missing keys
        if (!vals.containsKey("hostName") || !vals.containsKey("autoOn") ||
                !vals.containsKey("defIP") || !vals.containsKey("defMask") ||
                !vals.containsKey("defGate") || !vals.containsKey("dhcpOn"))
            return noMsgVal(vals);
        else {
            //Gets all variables from values map
            boolean stat = true;
            String Default_IP_FILE = "/etc/DEFAULT_IP";
            String Default_NM_FILE = "/etc/DEFAULT_NM";
            String Default_GW_FILE = "/etc/DEFAULT_GW";
            String Hostname_FILE = "/etc/hostname";
            String STATIC_FILE  = "/etc/STATIC";
            String DHCP_SERVER_FILE  = "/etc/DHCP_SERVER";
            File fsf = new File(STATIC_FILE);
            File fds = new File(DHCP_SERVER_FILE);
            String defIP = (String) vals.get("defIP");
            String defMask = (String) vals.get("defMask");
            String defGate = (String) vals.get("defGate");
            String hostName = (String) vals.get("hostName");
            boolean autoOn = Boolean.parseBoolean(vals.get("autoOn"));
            boolean dhcpOn = Boolean.parseBoolean(vals.get("dhcpOn"));

            //Sets the network configuration settings
            try {
                // A key sent with a JSON null value skips the write, and the file keeps its old
                // content.
                if (defIP != null)
                    storeSetting(Default_IP_FILE,defIP);
            } catch (Exception e) {
                stat = false;
            }
            try {
                if (defMask != null)
                    storeSetting(Default_NM_FILE,defMask);
            } catch (Exception e) {
                stat = false;
            }
            try {
                if (defGate != null)
                    storeSetting(Default_GW_FILE,defGate);
            } catch (Exception e) {
                stat = false;
            }
            try {
                if(hostName != null)
                    storeSetting(Hostname_FILE, hostName);
            } catch (Exception e)
            {
                stat = false;
            }
            // autoOn overrides dhcpOn: both markers are removed, so the DHCP server flag is
            // cleared too. File.delete returns false instead of throwing, so a failed delete does
            // not change stat.
            if (autoOn) {
                fsf.delete();
                fds.delete();
            } else {
                // createNewFile returns false without throwing when the marker already exists,
                // which counts as success.
                try {
                    fsf.createNewFile();
                } catch (Exception e) {
                    stat = false;
                }
                if (dhcpOn) {
                    try {
                        fds.createNewFile();
                    } catch (Exception e) {
                        stat = false;
                    }
                } else
                    fds.delete();
            }

            //Returns whether the network settings were successfully changed
            conResp.put("status", Boolean.toString(stat));
            conResp.put("type", "confNetSet");
            return conResp;
        }
    }

    /*
    Get the recent sensor details

    param type_snr - sensor type

    Returns a map containing the current sensor settings asigned to the key
    value 'vals' and returns the status and sensor type message in the
    conResp map.
    */
    public Map<String, String> getSens(String type_snr) {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();
        // Reads the active radar's current settings and renders them as JSON text under vals. A
        // RadCan driver yields single-sensor fields, and a RadcanDir driver is queried for its
        // three remote sensors A, B and C, with any I/O failure turning status to false. For any
        // other driver type the reply carries only type.
        Map<String, String> vals = new HashMap<String, String>();

        // The radar index is chosen by the same scan as run's mode: the last matching RadarID0..2
        // entry gives 0 for imu or wob and 1 for direction, and otherwise 0 stays.
        int radarID=0;
        int i = 0;
        Configurator conf = ModuleManager.getConfigurator();
        for (i=0;i<3;i++) {
            String ID = conf.getProperty("RadarID"+i);
            if (ID==null)
                break;
            if (ID.equals("imu") || ID.equals("wob")){
                radarID=0;
            }
            else if (ID.equals("direction")){
                radarID=1;
            }
        }
        System.out.println("got ID ");

        RadarModule radarMod = ModuleManager.getRadarModule();
        Radar radar=radarMod.getRadarAt(radarID);
        System.out.println("got radar "+radarID);
        //Checks what kind of radar to send the response map for
        if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadCan")) {
            //Gets the sensor information from the radar and puts it into a Map
            RadCan rc = (RadCan) radar.getDriver();

            // Driver distances are divided by 100 for the client, and setSens multiplies by 100
            // before storing. For example, a stored mounting height of 1250 is shown as 12.5.
            vals.put("radMntH", Float.toString((float) rc.getMountingHeight() / 100.0f));
            Configurator config_ch = ModuleManager.getConfigurator();
            // The angle comes from the configuration, not the driver, keyed by radar index, for
            // example RadarAngle0.
            vals.put("radMntA", Float.toString(config_ch.getFloatValue("RadarAngle" + radarID)));
            vals.put("radRangeMax", Float.toString((float) rc.getMaxDistance() / 100.0f));
            vals.put("radRangeMin", Float.toString((float) rc.getMinDistance() / 100.0f));
            vals.put("radSigMin", Float.toString((float) rc.getMinSignal()));

            if(type_snr != "wob") {
                vals.put("antOffs", Float.toString(config_ch.getFloatValue("RadarCalibration" + radarID)));
                // The period is always read from index 0 and mapped back to the frequencies
                // setSens accepts: 200 to 5, 390 to 2.56, 500 to 2, 780 to 1.28 and 1000 to 1. Any
                // other period leaves measFreq out of the reply.
                long HB = config_ch.getLongValue("RadarHeartbeatPeriod0");
                if (HB == 200.0f)
                    vals.put("measFreq", Float.toString(5.0f));
                else if (HB == 390.0f)
                    vals.put("measFreq", Float.toString(2.56f));
                else if (HB == 500.0f)
                    vals.put("measFreq", Float.toString(2.0f));
                else if (HB == 780.0f)
                    vals.put("measFreq", Float.toString(1.28f));
                else if (HB == 1000.0f)
                    vals.put("measFreq", Float.toString(1.0f));
            }
            //Puts value Map and status into a conResp Map, which will be returned
            Gson genJson = new Gson();
            String noVal = genJson.toJson(vals);
            conResp.put("vals", noVal);
            conResp.put("status", "true");
            // sensType echoes the mode that run passed in.
            conResp.put("sensType",type_snr);
        }
        else if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {

            RadcanDir rc = (RadcanDir) radar.getDriver();
            //Get the sensor information from the rcu
            System.out.println("In radacnDir");
            try{
                // Communication is checked before any read. An IOException here or during the
                // reads skips the values and sets status to false, but sensType and type are still
                // set.
                rc.checkCommunication();
                System.out.println("Comm OK");
                vals.put("radAMntH", Float.toString(rc.getHeight("A")));
                vals.put("radAMntA", Float.toString(rc.getAngle("A")));
                vals.put("radBMntH", Float.toString(rc.getHeight("B")));
                vals.put("radBMntA", Float.toString(rc.getAngle("B")));
                vals.put("radCMntH", Float.toString(rc.getHeight("C")));
                vals.put("radCMntA", Float.toString(rc.getAngle("C")));
                System.out.println("got some set");
                vals.put("distAB", Float.toString(rc.getDistance("AB")));
                vals.put("distAC", Float.toString(rc.getDistance("AC")));
                vals.put("distBC", Float.toString(rc.getDistance("BC")));
                vals.put("angBeta", Float.toString(rc.getOrientation()));
                System.out.println("got more set");

                System.out.println("radar A offset = " +  Float.toString(rc.getRadarOffset("A")));
                System.out.println("radar B offset = " +  Float.toString(rc.getRadarOffset("B")));
                System.out.println("radar C offset = " +  Float.toString(rc.getRadarOffset("C")));

                System.out.println("got even more set");
                vals.put("radAAntOffs", Float.toString(rc.getRadarOffset("A")));
                vals.put("radBAntOffs", Float.toString(rc.getRadarOffset("B")));
                vals.put("radCAntOffs", Float.toString(rc.getRadarOffset("C")));
                // Remote names sensor0, sensor1 and sensor2 are shown to the client as sensor1,
                // sensor2 and sensor3; setSens applies the reverse mapping. Any other remote name
                // leaves the port key out.
                switch(rc.getRemoteName("A")){
                    case "sensor0":
                        vals.put("radAPort", "sensor1");
                        break;
                    case "sensor1":
                        vals.put("radAPort", "sensor2");
                        break;
                    case "sensor2":
                        vals.put("radAPort", "sensor3");
                        break;
                }
                switch(rc.getRemoteName("B")){
                    case "sensor0":
                        vals.put("radBPort", "sensor1");
                        break;
                    case "sensor1":
                        vals.put("radBPort", "sensor2");
                        break;
                    case "sensor2":
                        vals.put("radBPort", "sensor3");
                        break;
                }
                switch(rc.getRemoteName("C")){
                    case "sensor0":
                        vals.put("radCPort", "sensor1");
                        break;
                    case "sensor1":
                        vals.put("radCPort", "sensor2");
                        break;
                    case "sensor2":
                        vals.put("radCPort", "sensor3");
                        break;
                }

                vals.put("radARangeMax", Float.toString(rc.getMaxDistance("A")));
                vals.put("radBRangeMax", Float.toString(rc.getMaxDistance("B")));
                vals.put("radCRangeMax", Float.toString(rc.getMaxDistance("C")));
                vals.put("radARangeMin", Float.toString(rc.getMinDistance("A")));
                vals.put("radBRangeMin", Float.toString(rc.getMinDistance("B")));
                vals.put("radCRangeMin", Float.toString(rc.getMinDistance("C")));
                vals.put("radASigMin", Float.toString(rc.getMinSignal("A")));
                vals.put("radBSigMin", Float.toString(rc.getMinSignal("B")));
                vals.put("radCSigMin", Float.toString(rc.getMinSignal("C")));
                vals.put("heaveSource", rc.getHeaveSource());

                Gson genJson = new Gson();
                String noVal = genJson.toJson(vals);
                conResp.put("vals", noVal);
                conResp.put("status", "true");
                }
            catch(java.io.InterruptedIOException e)
                {

                conResp.put("status", "false");
                }
            catch (IOException ex)
                {
               conResp.put("status", "false");
                System.out.println(ex.getMessage());
                }
            // For this driver sensType is fixed to wdi, whatever mode was passed in.
            conResp.put("sensType","wdi");
        }
        conResp.put("type", "confSensGet");

        return conResp;
    }

    /*
    Set the sensor settings with the recieved settings

    param cf - recieved message from WebServer
    param type_set - sensor type

    returns a Map with the status of the rquest asigned to a the key value 'status'
    */
    public Map<String, String> setSens(String cf, String type_set) {
        //Initialize variables
        Gson req = new GsonBuilder().disableHtmlEscaping().create();
        // Validates the requested settings for the active radar and applies them. RadCan settings,
        // or any request in wob mode, go into the configuration under index 0. RadcanDir settings
        // are written to the three remote sensors, which are then reset. Fields are parsed one at
        // a time, and the first bad field returns its own Invalid status before anything is
        // written. The radar index is chosen as in getSens.
        Type mType = new TypeToken<Map<String, String>>() {}.getType();
        Map<String, String> conResp = new HashMap<String, String>();
        Map<String, String> vals;
        String noVal2 = "";

        int radarID=0;
        int i = 0;
        Configurator conf = ModuleManager.getConfigurator();
        for (i=0;i<3;i++) {
            String ID = conf.getProperty("RadarID"+i);
            if (ID==null)
                break;
            if (ID.equals("imu") || ID.equals("wob")){
                radarID=0;
            }
            else if (ID.equals("direction")){
                radarID=1;
            }
        }

        //Gets the values map out of the request
        if (cf.contains("vals\":{"))
            noVal2 = cf.replaceFirst("\"vals\"\\:\\{", "").replaceFirst("\\}", "");
        else
            noVal2 = cf;
        // Uses the same vals flattening as setTime. Malformed JSON is not caught here and ends in
        // run's status false reply.
        vals = req.fromJson(noVal2, mType);

        RadarModule radarMod = ModuleManager.getRadarModule();
        //Checks what kind of sensor to send the response map for
        Radar radar=radarMod.getRadarAt(radarID);
            if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadCan")||type_set == "wob") {
            //Checks vals map for missing keys
            if (!vals.containsKey("radMntH") || !vals.containsKey("radMntA") ||
                !vals.containsKey("radRangeMax") || !vals.containsKey("radRangeMin") ||
                !vals.containsKey("radSigMin") || ((type_set != "wob") && !vals.containsKey("antOffs") && !vals.containsKey("measFreq"))) {
                // In modes other than wob this test rejects the request only when antOffs and
                // measFreq are both missing. If just one is missing, its parse below fails on null
                // and returns that field's Invalid status instead.
                return noMsgVal(vals);
            } else {
                //Gets all variables from values map
                boolean stat = true;
                // Placeholder values. Each is overwritten by a successful parse before use, except
                // antOffs in wob mode, which is neither parsed nor written.
                float radMntA = -999, radMntH = -999, antOffs = -999;
                int radRangeMax = -999, radRangeMin = -999;
                int radSigMin = 0;
                // These defaults remain when measFreq parses to a number outside the five listed
                // values, which is therefore not treated as an error.
                String measFreq = "200";
                String measFreq2 = "256";

                if(type_set != "wob") {
                    try {
                        antOffs = Float.parseFloat((String) vals.get("antOffs"));
                        // Only two exact calibration values are accepted. Float equality means the
                        // text must parse to exactly the same float: 70.5 and 70.50 pass, 70.49
                        // fails.
                        if (antOffs != 70.5f && antOffs != 98.1655f) {
                            conResp.put("status", "InvalidantOffs");
                            conResp.put("type", "confSensSet");
                            return conResp;
                        }
                    } catch (Exception e) {
                        conResp.put("status", "InvalidantOffs");
                        conResp.put("type", "confSensSet");
                        return conResp;
                    }
                    try {
                        // Each frequency sets a heartbeat period and a second value that comes
                        // first in RadarAdditionalSettings0. 5 gives 200 and 256, and the four
                        // lower frequencies give their own period and 512.
                        float measFreq0 = Float.parseFloat((String) vals.get("measFreq"));
                        if (measFreq0 == 5f) {
                            measFreq = "200";
                            measFreq2 = "256";
                        } else if (measFreq0 == 2.56f) {
                            measFreq = "390";
                            measFreq2 = "512";
                        } else if (measFreq0 == 2f) {
                            measFreq = "500";
                            measFreq2 = "512";
                        } else if (measFreq0 == 1.28f) {
                            measFreq = "780";
                            measFreq2 = "512";
                        } else if (measFreq0 == 1f) {
                            measFreq = "1000";
                            measFreq2 = "512";
                        }
                    } catch (Exception e) {
                        conResp.put("status", "InvalidMeasFreq");
                        conResp.put("type", "confSensSet");
                        return conResp;
                    }
                }

                try {
                    // The input is scaled by 100 and rounded, so 2.5 becomes 250.0, matching
                    // getSens' division by 100.
                    radMntH = Float.parseFloat((String) vals.get("radMntH"));
                    float a = radMntH * 100;
                    radMntH = Math.round(a);
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadMntH");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                try {
                    radMntA = Float.parseFloat((String) vals.get("radMntA"));
                    // The angle is only rounded to a whole number, so 12.6 becomes 13.0.
                    radMntA = Math.round(radMntA);
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadMntA");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                try {
                    // Scaled like the height, so 30.5 becomes 3050.
                    float a = (Float.parseFloat((String) vals.get("radRangeMax")) * 100);
                    radRangeMax = Math.round(a);
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadRangeMax");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                try {
                    float a = (Float.parseFloat((String) vals.get("radRangeMin")) * 100.0f);
                    radRangeMin = Math.round(a);
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadRangeMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                try {
                    // The signal threshold is rounded without scaling, so 9.5 becomes 10.
                    radSigMin = Math.round(Float.parseFloat((String) vals.get("radSigMin")));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadSigMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                //Sets the internal Micro Radar Config (uCRC)
                try {
                    // Every value goes to an index 0 key, whatever radar index was found above.
                    // RadarAdditionalSettings0 packs the second frequency value, the constants 2
                    // and 0, then min range, max range and signal, for example
                    // 256,2,0,300,3050,10. If a later setProperty throws, the earlier calls have
                    // already run.
                    conf.setProperty("RadarHeartbeatPeriod0", measFreq);
                    conf.setProperty("RadarHeight0", Float.toString(radMntH));
                    conf.setProperty("RadarAngle0", Float.toString(radMntA));
                    conf.setProperty("RadarAdditionalSettings0", measFreq2 + ",2,0," + radRangeMin + "," + radRangeMax + "," + radSigMin);
                        if(type_set != "wob")
                            conf.setProperty("RadarCalibration0", Float.toString(antOffs));
                } catch (java.io.InterruptedIOException e) {
                    stat = false;
                    System.out.println(e.getMessage());
                } catch (IOException e) {
                    stat = false;
                    System.out.println(e.getMessage());
                }

                //Returns whether the sensor settings were successfully changed
                conResp.put("status", Boolean.toString(stat));
            }
        } else if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {
            // All 26 keys, covering three sensors, their distances, ports, ranges, signals,
            // offsets, orientation and heave source, must be present; otherwise the request is
            // rejected before any parsing.
            RadcanDir rc = (RadcanDir) radar.getDriver();
            if (!vals.containsKey("radAMntH") || !vals.containsKey("radAMntA") ||
                !vals.containsKey("radBMntH") || !vals.containsKey("radBMntA") ||
                !vals.containsKey("radCMntH") || !vals.containsKey("radCMntA") ||
                !vals.containsKey("distAB") || !vals.containsKey("distAC") ||
                !vals.containsKey("distBC") || !vals.containsKey("angBeta") ||
                !vals.containsKey("radAPort") || !vals.containsKey("radBPort") ||
                !vals.containsKey("radCPort") || !vals.containsKey("radARangeMax") ||
                !vals.containsKey("radBRangeMax") ||!vals.containsKey("radCRangeMax") ||
                !vals.containsKey("radARangeMin") ||!vals.containsKey("radBRangeMin") ||
                !vals.containsKey("radCRangeMin") ||!vals.containsKey("radASigMin") ||
                !vals.containsKey("radBSigMin") ||!vals.containsKey("radCSigMin") ||
                !vals.containsKey("radAAntOffs") ||!vals.containsKey("radBAntOffs") ||
                !vals.containsKey("radCAntOffs") || !vals.containsKey("heaveSource")
                    ){
                return noMsgVal(vals);
                }
            else{
                String portA = "";
                String portB = "";
                String portC = "";

                // Antenna offsets are parsed first and passed on as floats, unlike the other
                // values, which are truncated to int when sent.
                float radAOffset;
                try {
                    radAOffset = Float.parseFloat((String) vals.get("radAAntOffs"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidradAAntOffs");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBOffset;
                try {
                    radBOffset = Float.parseFloat((String) vals.get("radBAntOffs"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidradBAntOffs");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCOffset;
                try {
                    radCOffset = Float.parseFloat((String) vals.get("radCAntOffs"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidradCAntOffs");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                String heaveSource;
                try {
                    heaveSource = (String) vals.get("heaveSource");
                } catch (Exception e) {
                    conResp.put("status", "InvalidHeaveSource");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float dAB;
                try {
                    dAB = Float.parseFloat((String) vals.get("distAB"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidDistanceAB");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float dAC;
                try {
                    dAC = Float.parseFloat((String) vals.get("distAC"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidDistanceAC");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float dBC;
                try {
                    dBC = Float.parseFloat((String) vals.get("distBC"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidDistanceBC");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                //Checks that the three sensor distances can form a triangle
                float projAB = (dAC * dAC + dAB * dAB - dBC * dBC) / (2.0f * dAC);
                if (dAB * dAB - projAB * projAB < 0.0f) {
                    conResp.put("status", "InvalidCombinationOfSensorDistances");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                float angBeta;
                try {
                    angBeta = Float.parseFloat((String) vals.get("angBeta"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidAngBeta");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                // Heights and angles are parsed as floats here and truncated toward zero only when
                // they are sent.
                float radAMntH;
                try {
                    radAMntH = Float.parseFloat((String) vals.get("radAMntH"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadAMntH");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radAMntA;
                try {
                    radAMntA = Float.parseFloat((String) vals.get("radAMntA"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadAMntA");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBMntH;
                try {
                    radBMntH = Float.parseFloat((String) vals.get("radBMntH"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadBMntH");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBMntA;
                try {
                    radBMntA = Float.parseFloat((String) vals.get("radBMntA"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadBMntA");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCMntH;
                try {
                    radCMntH = Float.parseFloat((String) vals.get("radCMntH"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadCMntH");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCMntA;
                try {
                    radCMntA = Float.parseFloat((String) vals.get("radCMntA"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadCMntA");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                //Maps the port names of the web interface onto the remote sensor names
                try {
                    // Client ports sensor1 to sensor3 map back to remote names sensor0 to sensor2,
                    // the reverse of getSens. An unrecognised port leaves an empty name, so two
                    // unrecognised ports compare equal and give InvalidRepeatedPort. A null port
                    // makes the switch throw, which gives InvalidPort.
                    switch ((String) vals.get("radAPort")) {
                        case "sensor1":
                            portA = "sensor0";
                            break;
                        case "sensor2":
                            portA = "sensor1";
                            break;
                        case "sensor3":
                            portA = "sensor2";
                            break;
                    }
                    switch ((String) vals.get("radBPort")) {
                        case "sensor1":
                            portB = "sensor0";
                            break;
                        case "sensor2":
                            portB = "sensor1";
                            break;
                        case "sensor3":
                            portB = "sensor2";
                            break;
                    }
                    switch ((String) vals.get("radCPort")) {
                        case "sensor1":
                            portC = "sensor0";
                            break;
                        case "sensor2":
                            portC = "sensor1";
                            break;
                        case "sensor3":
                            portC = "sensor2";
                            break;
                    }
                    if (portA.equals(portB) || portB.equals(portC) || portC.equals(portA)) {
                        conResp.put("status", "InvalidRepeatedPort");
                        conResp.put("type", "confSensSet");
                        return conResp;
                    }
                } catch (Exception e) {
                    conResp.put("status", "InvalidPort");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                // Ranges and signal thresholds are passed on as entered, without the scaling by
                // 100 used for RadCan.
                float radADistMax;
                try {
                    radADistMax = Float.parseFloat((String) vals.get("radARangeMax"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadARangeMax");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBDistMax;
                try {
                    radBDistMax = Float.parseFloat((String) vals.get("radBRangeMax"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadBRangeMax");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCDistMax;
                try {
                    radCDistMax = Float.parseFloat((String) vals.get("radCRangeMax"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadCRangeMax");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radADistMin;
                try {
                    radADistMin = Float.parseFloat((String) vals.get("radARangeMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadARangeMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBDistMin;
                try {
                    radBDistMin = Float.parseFloat((String) vals.get("radBRangeMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadBRangeMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCDistMin;
                try {
                    radCDistMin = Float.parseFloat((String) vals.get("radCRangeMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadCRangeMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radASigMin;
                try {
                    radASigMin = Float.parseFloat((String) vals.get("radASigMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadASigMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radBSigMin;
                try {
                    radBSigMin = Float.parseFloat((String) vals.get("radBSigMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadBSigMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }
                float radCSigMin;
                try {
                    radCSigMin = Float.parseFloat((String) vals.get("radCSigMin"));
                } catch (Exception e) {
                    conResp.put("status", "InvalidRadCSigMin");
                    conResp.put("type", "confSensSet");
                    return conResp;
                }

                //Writes the settings to the remote radars and resets them
                try {
                    // Communication is checked first, then every setting is sent. The int casts
                    // truncate toward zero, so 12.9 becomes 12.
                    rc.checkCommunication();
                    rc.setHeight("A", (int) radAMntH);
                    rc.setAngle("A", (int) radAMntA);
                    rc.setHeight("B", (int) radBMntH);
                    rc.setAngle("B", (int) radBMntA);
                    rc.setHeight("C", (int) radCMntH);
                    rc.setAngle("C", (int) radCMntA);
                    rc.setDistance("AB", (int) dAB);
                    rc.setDistance("AC", (int) dAC);
                    rc.setDistance("BC", (int) dBC);
                    rc.setHeaveSource(heaveSource);
                    // The heave source also chooses the remote name that the configuration's
                    // driver property points to. Any value other than A or B selects sensor2.
                    if (heaveSource.equals("A")) {
                        conf.setProperty("RadarDriverProperties0", "3201,sensor0");
                    } else if (heaveSource.equals("B")) {
                        conf.setProperty("RadarDriverProperties0", "3201,sensor1");
                    } else {
                        conf.setProperty("RadarDriverProperties0", "3201,sensor2");
                    }
                    rc.setOrientation((int) angBeta);
                    rc.setRemoteName("A", portA);
                    rc.setRemoteName("B", portB);
                    rc.setRemoteName("C", portC);
                    rc.setMaxDistance("A", (int) radADistMax);
                    rc.setMaxDistance("B", (int) radBDistMax);
                    rc.setMaxDistance("C", (int) radCDistMax);
                    rc.setMinDistance("A", (int) radADistMin);
                    rc.setMinDistance("B", (int) radBDistMin);
                    rc.setMinDistance("C", (int) radCDistMin);
                    rc.setMinSignal("A", (int) radASigMin);
                    rc.setMinSignal("B", (int) radBSigMin);
                    rc.setMinSignal("C", (int) radCSigMin);
                    rc.setRadarOffset("A", radAOffset);
                    rc.setRadarOffset("B", radBOffset);
                    rc.setRadarOffset("C", radCOffset);
                    // Each sensor's configuration is written before that sensor is reset, one
                    // sensor at a time in the order A, B, C. An IOException stops the sequence
                    // where it occurs and reports false.
                    rc.writeRemoteConfig("A");
                    rc.resetRemoteRadar("A");
                    rc.writeRemoteConfig("B");
                    rc.resetRemoteRadar("B");
                    rc.writeRemoteConfig("C");
                    rc.resetRemoteRadar("C");
                    conResp.put("status", "true");
                } catch (InterruptedIOException e) {
                    conResp.put("status", "false");
                    System.out.println(e.getMessage());
                } catch (IOException e) {
                    conResp.put("status", "false");
                    System.out.println(e.getMessage());
                }
            }
        }

        // When the driver matches neither branch, the reply carries only this type and no status.
        conResp.put("type", "confSensSet");
        return conResp;
    }

    /**
     * Returns one radar's up and down reflection curves, with its detection window and signal
     * threshold, as point lists under down and up. The request is parsed without the vals
     * flattening, so radar must be a top-level key; if it is missing or empty the reply is
     * MessageContainsNoValues. RadCan diagrams come from the radar module, and RadcanDir diagrams
     * are fetched as text from the remote sensor named by radar and parsed here.
     */
    public Map<String, String> getRefDiag(String cf) {

        Gson req = new GsonBuilder().disableHtmlEscaping().create();
        Type mType = new TypeToken<Map<String, String>>(){}.getType();
        Map<String, String> conResp = new HashMap<String, String>();
        // Malformed text throws here and reaches run's RuntimeException handler.
        Map<String, String> vals = req.fromJson(cf, mType);
        if (!vals.containsKey("radar") || vals.get("radar") == null || vals.get("radar").isEmpty()) {
            return noMsgVal(vals);
        }


        int radarID=0;
        int i = 0;
        Configurator conf = ModuleManager.getConfigurator();
        for (i=0;i<3;i++) {
            String ID = conf.getProperty("RadarID"+i);
            if (ID==null)
                break;
            if (ID.equals("imu") || ID.equals("wob")){
                radarID=0;
            }
            else if (ID.equals("direction")){
                radarID=1;
            }
        }

        // Names the remote sensor for RadcanDir, for example A. The RadCan branch uses it only in
        // the presence check above.
        String radar = (String) vals.get("radar");

        RadarModule radarMod = ModuleManager.getRadarModule();
        Radar radar0=radarMod.getRadarAt(radarID);

        try {
            if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadCan")) {
                RadCan rc = (RadCan) radar0.getDriver();
                // The diagram is fetched anew for the time, the x values and the y values. y[0] is
                // the up curve and y[1] the down curve, and both use the same x values.
                String time = String.valueOf(radarMod.getReflectionDiagram(radarID, false).getTime());
                float[] x = radarMod.getReflectionDiagram(radarID, false).getReflectionXData();
                float[][] y = radarMod.getReflectionDiagram(radarID, false).getReflectionYData();
                if(y== null) {
                    //Returns 'emptyDiagram' to indicate there was no Reflection Diagram
                    conResp.put("status", "emptyDiagram");
                    conResp.put("type", "refDiag");
                    return conResp;
                }
                float[] upY = y[0];
                if(y== null) {
                    //Returns 'emptyDiagram' to indicate there was no Reflection Diagram
                    conResp.put("status", "emptyDiagram");
                    conResp.put("type", "refDiag");
                    return conResp;
                }
                float[] downY = y[1];

                Map<String, String> singlePoint = new HashMap<String, String>();
                List<String> points = new ArrayList<String>();

                //Checks if data is retrieved correctly
                if ((upY != null) && (downY != null) && (x != null)) {
                    // The window limits are divided by 100, matching getSens.
                    float minRange = (float) rc.getMinDistance() / 100;
                    float maxRange = (float) rc.getMaxDistance() / 100;
                    float threshold = (float) rc.getMinSignal();

                    // %.5f%n writes five decimals followed by the platform line separator, so 12.5
                    // becomes 12.50000 and a newline.
                    conResp.put("threshold", String.format(Locale.ROOT, "%.5f%n", threshold));
                    conResp.put("windowMax", String.format(Locale.ROOT, "%.5f%n", maxRange));
                    conResp.put("windowMin", String.format(Locale.ROOT, "%.5f%n", minRange));

                    //Adds all points of the down line of reflection diagram to the conResp Map
                    for (int n = 0; n < downY.length; n++) {
                        singlePoint.put("x", String.format(Locale.ROOT, "%.5f%n", x[n]));
                        singlePoint.put("y", String.format(Locale.ROOT, "%.5f%n", downY[n]));
                        points.add(singlePoint.toString());
                        singlePoint.clear();
                    }
                    // Arrays.toString gives [p1, p2], where each p is map text such as {x=0.50000,
                    // y=...}. run's conversion turns this into an array of objects.
                    conResp.put("down", Arrays.toString(points.toArray()));
                    points.clear();

                    //Adds all points of the upper line of reflection diagram to the conResp Map
                    for (int m = 0; m < upY.length; m++) {
                        singlePoint.put("x", String.format(Locale.ROOT, "%.5f%n", x[m]));
                        singlePoint.put("y", String.format(Locale.ROOT, "%.5f%n", upY[m]));
                        points.add(singlePoint.toString());
                        singlePoint.clear();
                    }
                    conResp.put("up", Arrays.toString(points.toArray()));
                    points.clear();

                    conResp.put("timeStamp", time);
                    conResp.put("status", "true");

                    //Else no data was retrieved correctly and a conResp Map will be returned with the message "emptyDiagram"
                } else {
                    //Returns 'emptyDiagram' to indicate there was no Reflection Diagram
                    conResp.put("status", "emptyDiagram");
                    conResp.put("type", "refDiag");
                    return conResp;
                }
            } else if (radarMod.getRadarAt(radarID).isType("nl.dralevan.wgs.radar.driver.RadcanDir")) {
                RadcanDir rc = (RadcanDir) radar0.getDriver();
                String rdiagnode = "ReflectionDiagram";
                // The diagram arrives as one string of name=value tokens separated by semicolons.
                String rdiag = rc.getRemoteProperty(new String[]{rdiagnode, radar});
                String time = "noTime";

                float[] upX = null;
                float[] upY = null;
                float[] downX = null;
                float[] downY = null;
                StringTokenizer tokenStringer;

                Map<String, String> singlePoint = new HashMap<String, String>();
                List<String> points = new ArrayList<String>();

                // Tokens are read in order. sensor= must match this radar's remote name or the
                // reply is emptyDiagram, and time= sets the timestamp. Diag= is parsed and ends
                // the scan, so sensor and time are checked only if they come before it.
                for (tokenStringer = new StringTokenizer(rdiag, ";"); tokenStringer.hasMoreTokens(); ) {
                    String PropName = tokenStringer.nextToken();
                    if (PropName.startsWith("Diag=")) {
                        int eqPos = PropName.indexOf('=');
                        if (eqPos >= 0) {
                            int humPos = PropName.indexOf('!');
                            // Diag holds the up values, then !, then the down values, optionally
                            // followed by another ! and more text. The up part must be non-empty;
                            // otherwise no curves are built.
                            if  (humPos > eqPos+1) {
                                int eq2Pos = PropName.indexOf('!', humPos+1);
                                String valUp = PropName.substring(eqPos + 1, humPos);
                                String valDown;
                                if (eq2Pos > humPos)
                                    valDown = PropName.substring(humPos + 1, eq2Pos);
                                else
                                    valDown = PropName.substring(humPos + 1);
                                StringTokenizer upSpectrum = new StringTokenizer(valUp, ",");
                                StringTokenizer downSpectrum = new StringTokenizer(valDown, ",");
                                int Usz = upSpectrum.countTokens();
                                int Dsz = downSpectrum.countTokens();
                                upX = new float[Usz];
                                downX = new float[Dsz];
                                // The x spacing is 150 divided by the sweep size. With a sweep
                                // size of 300 each step is 0.5, so three up values get x values 0,
                                // 0.5 and 1.0.
                                float dx = 150.0f / rc.getSweepsize(radar);

                                for (int j = 0; j <Usz; j++)
                                    upX[j] = (float)j * dx;

                                for (int j = 0; j <Dsz; j++)
                                    downX[j] = (float)j * dx;

                                upY = new float[Usz];
                                downY = new float[Dsz];
                                int n = 0;
                                while (upSpectrum.hasMoreTokens())
                                {
                                    float z = Float.parseFloat(upSpectrum.nextToken());
                                    // Each value is converted to decibels as 10 times log10(z), so
                                    // 1, 10 and 100 become 0, 10 and 20. Zero gives negative
                                    // infinity and negative values give NaN. A token that is not a
                                    // number throws, and run answers false.
                                    upY[n++] = 10.0f * (float)(Math.log(z) / Math.log(10));
                                }
                                n = 0;
                                while (downSpectrum.hasMoreTokens())
                                {
                                    float z = Float.parseFloat(downSpectrum.nextToken());
                                    downY[n++] = 10.0f * (float)(Math.log(z) / Math.log(10));
                                }
                            }
                        }
                        //Stops parsing once the diagram has been read
                        break;
                    } else {
                        if (PropName.startsWith("sensor=")) {
                            int eqPos = PropName.indexOf('=');
                            if (eqPos >= 0) {
                                String valSensor = PropName.substring(eqPos + 1);
                                if (!valSensor.equals(rc.getRemoteName(radar))) {
                                    Logger.log("rfd for radar: " + valSensor);
                                    Logger.log("needed: " + rc.getRemoteName(radar));
                                    conResp.put("status", "emptyDiagram");
                                    conResp.put("type", "refDiag");
                                    return conResp;
                                }
                            }
                        }
                        else {
                            if (PropName.startsWith("time=")) {
                                int eqPos = PropName.indexOf('=');
                                if (eqPos >= 0) {
                                    time = PropName.substring(eqPos + 1);
                                }
                            }
                        }
                    }
                }
                // Curves exist only if a Diag token with a non-empty up part was seen. Otherwise
                // the reply is emptyDiagram, carrying whatever time was found.
                if ((upY != null) && (downY != null) && !((upX == null) | (downX == null))) {

                    // Unlike the RadCan branch, the window limits are used as the driver returns
                    // them, without dividing by 100.
                    float minRange = (float) rc.getMinDistance(radar);
                    float maxRange = (float) rc.getMaxDistance(radar);
                    float threshold = (float) rc.getMinSignal(radar);

                    conResp.put("threshold", String.format(Locale.ROOT, "%.5f%n", threshold));
                    conResp.put("windowMax", String.format(Locale.ROOT, "%.5f%n", maxRange));
                    conResp.put("windowMin", String.format(Locale.ROOT, "%.5f%n", minRange));

                    //Adds all points of the down line of reflection diagram to the conResp Map
                    for (int n = 0; n < downY.length; n++) {
                        singlePoint.put("x", String.format(Locale.ROOT, "%.5f%n", downX[n]));
                        singlePoint.put("y", String.format(Locale.ROOT, "%.5f%n", downY[n]));
                        points.add(singlePoint.toString());
                        singlePoint.clear();
                    }
                    conResp.put("down", Arrays.toString(points.toArray()));
                    points.clear();

                    //Adds all points of the upper line of reflection diagram to the conResp Map
                    for (int m = 0; m < upY.length; m++) {
                        singlePoint.put("x", String.format(Locale.ROOT, "%.5f%n", upX[m]));
                        singlePoint.put("y", String.format(Locale.ROOT, "%.5f%n", upY[m]));
                        points.add(singlePoint.toString());
                        singlePoint.clear();
                    }
                    conResp.put("up", Arrays.toString(points.toArray()));
                    points.clear();

                    conResp.put("timeStamp", time);
                    conResp.put("status", "true");

                    //Else no data was retrieved correctly and a conResp Map will be returned with the message "emptyDiagram"
                } else {
                    conResp.put("timeStamp", time);
                    //Returns 'emptyDiagram' to indicate there was no Reflection Diagram
                    conResp.put("status", "emptyDiagram");
                    conResp.put("type", "refDiag");
                    return conResp;
                }
            }
        }
        catch(java.io.InterruptedIOException e)
        {
            conResp.put("status", "false");
            System.out.println(e.getMessage());
        } catch (IOException ex) {
            conResp.put("status", "false");
            System.out.println(ex.getMessage());
        }
        conResp.put("type", "refDiag");
        return conResp;
    }

    /**
     * Describes every current distributor as format, data names and address, and returns them as
     * one list text under allSubs. The encoder class picks the format name, and each data code is
     * named through StorableData, with heave labelled by mode and radar index. setSubsConf reads
     * these names back to codes, so the two methods must stay in step.
     */
    public Map<String, String> getSubsConf(String radarmode) {
        //Initialiting variables
        Map<String, String> conResp = new HashMap<String, String>();
        Map<String, String> subsets =  new HashMap<String, String>();
        List<String> subees = new ArrayList<String>();
        List<String> dataList = new ArrayList<String>();

        //Gets distaributions subscriptions
        DistributionModule DM = ModuleManager.getDistributionModule();
        if (DM == null) {
            //Returns 'NoDistributionModule' to indicate the distribution subscriptions could not be obtained
            conResp.put("status", "NoDistributionModule");
            conResp.put("type", "confSensGet");
            return conResp;
        }
        Vector<Distributor> dists = DM.getDistributors();
        RadarModule radarMod = ModuleManager.getRadarModule();

        //Gets the necessary subscription information and adds it to a single subscription map
        //and subsequently to a list containing all subscriptions. Also does some logging.
        for (int i = 0; i < dists.size(); i++) {
            Distributor dist = (Distributor)dists.get(i);
            dist.getName();
            // Quoted because addresses can contain : and other characters that would break an
            // unquoted value after run's conversion.
            String addr = "\"" + dist.getAddress() + "\"";
            int set = dist.getRadarIndex();

            String temp;
            // An encoder outside the six listed classes is reported as the text null, which
            // becomes a JSON null after run's conversion.
            if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.DralevanEncoder))
                temp = "Dralevan";
            else if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.SESAMEncoder))
                temp = "SESAM";
            else if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.KMAEncoder))
                temp = "KMA";
            else if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.FGTIEncoder))
                temp = "FGTI";
            else if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.AegirEncoder))
                temp = "Aegir";
            else if ((dist.getEncoder() instanceof nl.dralevan.wgs.distribution.SirimEncoder)) {
                temp = "Sirim";
            } else {
                temp = "null";
            }
            String format = temp;
            String data = radarMod.getRadarAt(set).getName();
            // dataList holds the names for one distributor and is cleared after each one, so names
            // do not carry over between distributors.
            for (int a = 0; a <= dist.getDataTypes().length - 1; a++) {
                // This replaces the radar name set just above. The five names containing a slash
                // are then rewritten with an underscore, for example H1/3 to H1_3, and setSubsConf
                // maps those back to codes 119 to 123.
                data = StorableData.getName(dist.getDataTypes()[a]);
                System.out.println("radarIndex = " + dist.getRadarIndex());
                System.out.println("dataType = " + dist.getDataTypes()[a]);
                // In wob mode heave is labelled by radar index: 0 gives heaveRadar, 1 gives
                // heaveIMU, and any other index gives heaveWOB. In wdi mode index 0 gives heave
                // and any other index gives heaveDIR. In wht mode heave reaches the final branch
                // and is listed as heave.
                if ((data.equals("heave")) && (radarmode.equals("wob"))) {
                    if(dist.getRadarIndex() == 0) {
                        dataList.add("heaveRadar");
                        System.out.println("Parameter = heaveRadar");
                    }
                    else if (dist.getRadarIndex() == 1) {
                        dataList.add("heaveIMU");
                        System.out.println("Parameter = heaveIMU");
                    }
                    else {
                        dataList.add("heaveWOB");
                        System.out.println("Parameter = heaveWOB");
                    }
                }
                else if((data.equals("heave")) && (radarmode.equals("wdi"))) {
                    if (dist.getRadarIndex() == 0) {
                        dataList.add("heave");
                        System.out.println("Parameter = heave");
                    }
                    else {
                        dataList.add("heaveDIR");
                        System.out.println("Parameter = heaveDIR");
                    }
                }
                else if (data.equals("H1/3"))
                    dataList.add("H1_3");
                else if (data.equals("TH1/3"))
                    dataList.add("TH1_3");
                else if (data.equals("H1/10"))
                    dataList.add("H1_10");
                else if (data.equals("H1/50"))
                    dataList.add("H1_50");
                else if (data.equals("T1/3"))
                    dataList.add("T1_3");
                else {
                    dataList.add(data);
                    System.out.println("Parameter = " + data);
                }
            }
            subsets.put("format", format);
            subsets.put("data", Arrays.toString(dataList.toArray()));
            subsets.put("addr", addr);

            // The map is rendered to text before it is cleared, so each list entry is a snapshot
            // and the same map can be reused. The list text then has its = signs replaced by :, so
            // the entries nest as objects once run converts the reply.
            subees.add(subsets.toString());
            dataList.clear();
            subsets.clear();
        }
        //Puts list of all subscriptions into a conResp Map, which will be returned
        conResp.put("allSubs", Arrays.toString(subees.toArray()).replaceAll("=", ":"));
        conResp.put("status", "true");
        conResp.put("type", "subsConfGet");
        return conResp;
    }

    /**
     * Replaces all distributors with those described in the request. It takes a snapshot of the
     * current set through getSubsConf, removes every distributor, then creates up to three
     * distributors per requested subscription. On any failure it rebuilds the snapshot with
     * resetSubsConf before answering. N is the radar mode and decides how data names are grouped.
     */
    public Map<String, String> setSubsConf(String cf,String N) {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();
        int i = 0;

        //Check if the DistributionModule can be found
        DistributionModule distMod = ModuleManager.getDistributionModule();
        // Nothing has been removed at this point, so no restore is needed.
        if (distMod == null) {
            //Returns 'NoDistributionModule' to indicate the distribution subscriptions could not be obtained
            conResp.put("status", "NoDistributionModule");
            conResp.put("type", "confSensSet");
            return conResp;
        }

        //Stores the current subscriptions so they can be restored on failure
        String oldSubs = getSubsConf(N).toString().replaceAll("=", ":");

        //Removes all current subscriptions
        Vector<Distributor> dbd = distMod.getDistributors();
        // Distributors are removed before the request is parsed, so every failure path below must
        // call resetSubsConf. The snapshot is the whole getSubsConf map with = turned into :, so
        // allSubs sits at top level, where SubSetReq's allSubs field is filled from.
        while(i < dbd.size())
        {
            distMod.removeDistributor(((Distributor)dbd.get(i)).getName());
            i++;
        }

        //Converts the request message into a list of subscription details
        Gson json = new GsonBuilder().disableHtmlEscaping().create();
        SubSetReq setdSub;
        try
        {
            // Gson fills SubSetReq from the request and ignores members it has no field for, such
            // as type.
            setdSub = json.<SubSetReq>fromJson(cf, new TypeToken<SubSetReq>() {}.getType());
        } catch (Exception ex) {
            resetSubsConf(oldSubs,N);
            System.out.println(ex.getMessage());
            //Returns 'WrongMessageFormat' to indicate the subscription was not properly send
            conResp.put("type", "subsConfSet");
            conResp.put("status", "WrongMessageFormat");
            return conResp;
        }

        //Checks the recieved list for emptyness
        if(!setdSub.hasSubs())
        {
            // An empty request restores the old set instead of leaving no distributors.
            resetSubsConf(oldSubs,N);
            //Returns 'NoSubscriptionsFoundinRequest' to indicate the recieved subscription message was empty
            conResp.put("status", "NoSubscriptionsFoundinRequest");
            conResp.put("type", "subsConfSet");
            return conResp;
        }

        //Goes through all the subscriptions and updates the new Distribution
        List<Subscriptions> allSubs = setdSub.allSubs;
        try
        {
            for (i = 0; i < allSubs.size(); i++)
            {
                System.out.println("addr = " + ((Subscriptions)allSubs.get(i)).addr);
                String add = ((Subscriptions)allSubs.get(i)).addr;
                long startTime = 0L;
                System.out.println("format = " + ((Subscriptions)allSubs.get(i)).format);
                // The format is lower-cased before it reaches the distributor, so a capitalised
                // name from getSubsConf such as SESAM comes back as sesam.
                String format = ((Subscriptions)allSubs.get(i)).format.toLowerCase();

                // Each name is sorted into the height, direction (deg) or wob group. Heave names
                // map to code 0 in a group chosen by the name, and the five underscore names map
                // to codes 119 to 123 in the height group. Other names are looked up in dataType
                // when they appear in heightData, or in directionData in wdi mode. A name matching
                // none of these is dropped without error. A heightData name missing from dataType
                // adds null, which makes the int conversion below throw and ends in
                // ErrorReadingSubscriptionDetails.
                List<Integer> height = new ArrayList();
                List<Integer> deg = new ArrayList();
                List<Integer> wob = new ArrayList();
                for (int a = 0; a < ((Subscriptions)allSubs.get(i)).data.size(); a++) {
                    if((((Subscriptions)allSubs.get(i)).data.get(a).equals("heaveRadar")) || (((Subscriptions)allSubs.get(i)).data.get(a).equals("heave")))
                        height.add(Integer.valueOf(0));
                    else if((((Subscriptions)allSubs.get(i)).data.get(a).equals("heaveIMU")) || (((Subscriptions)allSubs.get(i)).data.get(a).equals("heaveDIR")))
                        deg.add(Integer.valueOf(0));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("heaveWOB"))
                        wob.add(Integer.valueOf(0));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("H1_3"))
                        height.add(Integer.valueOf(119));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("TH1_3"))
                        height.add(Integer.valueOf(120));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("H1_10"))
                        height.add(Integer.valueOf(121));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("H1_50"))
                        height.add(Integer.valueOf(122));
                    else if(((Subscriptions)allSubs.get(i)).data.get(a).equals("T1_3"))
                        height.add(Integer.valueOf(123));

                    else if ((this.heightData.contains(((Subscriptions)allSubs.get(i)).data.get(a))) && (N.equals("wht")))
                        height.add(this.dataType.get(((Subscriptions)allSubs.get(i)).data.get(a)));

                    else if ((this.heightData.contains(((Subscriptions)allSubs.get(i)).data.get(a))) && (N.equals("wob")))
                        wob.add(this.dataType.get(((Subscriptions)allSubs.get(i)).data.get(a)));

                    else if ((this.heightData.contains(((Subscriptions)allSubs.get(i)).data.get(a))) && (N.equals("wdi")))
                        height.add(this.dataType.get(((Subscriptions)allSubs.get(i)).data.get(a)));

                    else if ((this.directionData.contains(((Subscriptions)allSubs.get(i)).data.get(a))) && (N.equals("wdi")))
                        deg.add(this.dataType.get(((Subscriptions)allSubs.get(i)).data.get(a)));

                }
                // Each non-empty group becomes its own distributor for the same address and
                // format, initialised with 0, 1 or 2 as the last argument for height, direction
                // and wob. For example, data [heave, H1_3, Hm0] in wht mode gives one distributor
                // with codes 0, 119 and 102.
                if (!height.isEmpty()) {
                    int[] tempInts = new int[height.size()];
                    for (int a = 0; a < height.size(); a++)
                    {
                        tempInts[a] = ((Integer)height.get(a)).intValue();
                    }
                    try
                    {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 0);
                        distMod.updateDistributor(dist);
                        System.out.println("Updated height Distributer");
                    }
                    catch (Exception ex) {
                        // Distributors already created earlier in this request are dropped again,
                        // because resetSubsConf removes all distributors before rebuilding the
                        // snapshot.
                        resetSubsConf(oldSubs,N);
                        System.out.println(ex.getMessage());
                        //Returns 'ErrorInitializingDistributor' to indicate the subscription could not properly be initialized
                        conResp.put("type", "subsConfSet");
                        conResp.put("status", "ErrorInitializingDistributor");
                        return conResp;
                    }
                }
                if (!deg.isEmpty()) {
                    int[] tempInts = new int[deg.size()];
                    for (int a = 0; a < deg.size(); a++)
                    {
                        tempInts[a] = ((Integer)deg.get(a)).intValue();
                    }
                    try
                    {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 1);
                        distMod.updateDistributor(dist);
                        System.out.println("Updated direction Distributer");
                    }
                    catch (Exception ex) {
                        resetSubsConf(oldSubs,N);
                        System.out.println(ex.getMessage());
                        //Returns 'ErrorInitializingDistributor' to indicate the subscription could not properly be initialized
                        conResp.put("type", "subsConfSet");
                        conResp.put("status", "ErrorInitializingDistributor");
                        return conResp;
                    }
                }
                if (!wob.isEmpty()) {
                    int[] tempInts = new int[wob.size()];
                    for (int a = 0; a < wob.size(); a++)
                    {
                        tempInts[a] = ((Integer)wob.get(a)).intValue();
                    }
                    try
                    {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 2);
                        distMod.updateDistributor(dist);
                    }
                    catch (Exception ex) {
                        resetSubsConf(oldSubs,N);
                        System.out.println(ex.getMessage());
                        //Returns 'ErrorInitializingDistributor' to indicate the subscription could not properly be initialized
                        conResp.put("type", "subsConfSet");
                        conResp.put("status", "ErrorInitializingDistributor");
                        return conResp;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Catches failures outside the per-group tries, such as a null format or data list, or
            // a null code taken from dataType.
            resetSubsConf(oldSubs,N);


            System.out.println(ex.getMessage());

            //Returns 'ErrorReadingSubscriptionDetails' to indicate the subscription could not properly be changed
            conResp.put("type", "subsConfSet");
            conResp.put("status", "ErrorReadingSubscriptionDetails");
            return conResp;
        }
        //Return 'true' to indicate the subscription was changed properly
        conResp.put("type", "subsConfSet");
        conResp.put("status", "true");
        return conResp;
    }

    /**
     * Rebuilds distributors from subscription text in the getSubsConf form, using the same name
     * grouping as setSubsConf. It first removes every current distributor and then parses the
     * text. A parse failure or a missing distribution module throws to the caller. Failures in a
     * single group are only printed, so a partial restore can happen without being reported.
     */
    public void resetSubsConf(String cf, String N) {
        //Initialize variables
        int i = 0;

        DistributionModule distMod = ModuleManager.getDistributionModule();

        //Removes all current subscriptions
        Vector<Distributor> dbd = distMod.getDistributors();
        while(i < dbd.size())
        {
            distMod.removeDistributor(((Distributor)dbd.get(i)).getName());
            i++;
        }

        //Converts the request message into a list of subscription details
        Gson json = new GsonBuilder().disableHtmlEscaping().create();
        SubSetReq setdSub;
        setdSub = json.<SubSetReq>fromJson(cf, new TypeToken<SubSetReq>() {}.getType());

        //Goes through all the subscriptions and updates the new Distribution
        if(setdSub.hasSubs()) {
            List<Subscriptions> allSubs = setdSub.allSubs;

            for (i = 0; i < allSubs.size(); i++) {
                System.out.println("addr = " + ((Subscriptions) allSubs.get(i)).addr);
                String add = ((Subscriptions) allSubs.get(i)).addr;
                long startTime = 0L;
                System.out.println("format = " + ((Subscriptions) allSubs.get(i)).format);
                String format = ((Subscriptions) allSubs.get(i)).format.toLowerCase();

                List<Integer> height = new ArrayList();
                List<Integer> deg = new ArrayList();
                List<Integer> wob = new ArrayList();
                for (int a = 0; a < ((Subscriptions) allSubs.get(i)).data.size(); a++) {
                    if ((((Subscriptions) allSubs.get(i)).data.get(a).equals("heaveRadar")) ||(((Subscriptions) allSubs.get(i)).data.get(a).equals("heave")) )
                        height.add(Integer.valueOf(0));
                    else if ((((Subscriptions) allSubs.get(i)).data.get(a).equals("heaveIMU")) || (((Subscriptions) allSubs.get(i)).data.get(a).equals("heaveDIR")))
                        deg.add(Integer.valueOf(0));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("heaveWOB"))
                        wob.add(Integer.valueOf(0));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("H1_3"))
                        height.add(Integer.valueOf(119));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("TH1_3"))
                        height.add(Integer.valueOf(120));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("H1_10"))
                        height.add(Integer.valueOf(121));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("H1_50"))
                        height.add(Integer.valueOf(122));
                    else if (((Subscriptions) allSubs.get(i)).data.get(a).equals("T1_3"))
                        height.add(Integer.valueOf(123));

                    else if ((this.heightData.contains(((Subscriptions) allSubs.get(i)).data.get(a))) && (N.equals("wht")))
                        height.add(this.dataType.get(((Subscriptions) allSubs.get(i)).data.get(a)));

                    else if ((this.heightData.contains(((Subscriptions) allSubs.get(i)).data.get(a))) && (N.equals("wob")))
                        wob.add(this.dataType.get(((Subscriptions) allSubs.get(i)).data.get(a)));

                    else if ((this.heightData.contains(((Subscriptions) allSubs.get(i)).data.get(a))) && (N.equals("wdi")))
                        height.add(this.dataType.get(((Subscriptions) allSubs.get(i)).data.get(a)));

                    else if ((this.directionData.contains(((Subscriptions) allSubs.get(i)).data.get(a))) && (N.equals("wdi")))
                        deg.add(this.dataType.get(((Subscriptions) allSubs.get(i)).data.get(a)));

                }
                if (!height.isEmpty()) {
                    int[] tempInts = new int[height.size()];
                    for (int a = 0; a < height.size(); a++) {
                        tempInts[a] = ((Integer) height.get(a)).intValue();
                    }
                    try {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 0);
                        distMod.updateDistributor(dist);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
                if (!deg.isEmpty()) {
                    int[] tempInts = new int[deg.size()];
                    for (int a = 0; a < deg.size(); a++) {
                        tempInts[a] = ((Integer) deg.get(a)).intValue();
                    }
                    try {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 1);
                        distMod.updateDistributor(dist);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
                if (!wob.isEmpty()) {
                    int[] tempInts = new int[wob.size()];
                    for (int a = 0; a < wob.size(); a++) {
                        tempInts[a] = ((Integer) wob.get(a)).intValue();
                    }
                    try {
                        Distributor dist100mhz = null;
                        Distributor dist = distMod.createDistributor();
                        dist.initialize(add, tempInts, format, startTime, 2);
                        distMod.updateDistributor(dist);
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Mounts the data-log disk. It reports mounted with the free space, unmounted if the disk is
     * not mounted afterwards, or error if mounting or reading the state throws.
     */
    public Map<String, String> dataLogMnt() {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();

        //Calls mountDisk to mount a storage disk
        StorageAndRetrievalModule StorAndRetModul = ModuleManager.getStorageAndRetrievalModule();
        try {
            StorAndRetModul.mountDisk();

        } catch (Exception e) {
            //Returns 'error' if mounting goes wrong
            conResp.put("type", "datLogMnt");
            conResp.put("status", "error");
            return conResp;
        }

        //checks if disk is succesfully mounted
        String space;
        try {
            if (!StorAndRetModul.isMounted()) {
                //Returns the message 'unmounted' to indicate the disk could not be mounted
                conResp.put("type", "datLogMnt");
                conResp.put("status", "unmounted");
                return conResp;
            }
            //Gets the availabel free space on the disk
            long free = StorAndRetModul.getFreeSpace();
            // Below 10000 the raw number is labelled kB. Below 10,000,000 it is divided by 1000
            // and labelled MB, otherwise divided by 1,000,000 and labelled GB. Integer division
            // truncates, so 2,500,000 gives 2500MB and 12,345,678 gives 12GB.
            if (free < 10000l)
                space = Long.toString(free) + "kB";
            else if (free < 10000000l)
                space = Long.toString(free / 1000l) + "MB";
            else
                space = Long.toString(free / 1000000l) + "GB";
        } catch (Exception e) {
            //Returns 'error' if the disk state could not be read
            conResp.put("type", "datLogMnt");
            conResp.put("status", "error");
            return conResp;
        }

        //Returns the message 'mounted'  and the free space on the storage disk to indicate the disk is mounted
        conResp.put("type", "datLogMnt");
        conResp.put("status", "mounted");
        conResp.put("freeSpace",space);
        return conResp;
    }

    /**
     * Any exception from unMountDisk is reported as error, otherwise unmounted; the disk state is
     * not checked afterwards.
     */
    public Map<String, String> dataLogUnmnt() {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();

        //Attempts to safely unmounts the storage disk
        StorageAndRetrievalModule StorAndRetModul = ModuleManager.getStorageAndRetrievalModule();
        try {
            StorAndRetModul.unMountDisk();
        }
        catch(Exception e) {
            conResp.put("type", "datLogUnmnt");
            conResp.put("status", "error");
            System.out.println("Disk issue = " + e.getMessage());
            return conResp;
        }

        //Returns the message 'unmounted' to indicate the disk has been safely unmounted
        conResp.put("type", "datLogUnmnt");
        conResp.put("status", "unmounted");
        return conResp;
    }

    /**
     * Reports mounted with free space, unmounted when a disk is attached but not mounted, or
     * diskNotDetected when neither holds or when a check throws. Free space uses the same units as
     * dataLogMnt.
     */
    public Map<String, String> dataLogIsMnt() {
        //Initialize variables
        Map<String, String> conResp = new HashMap<String, String>();

        //Asks the module if there is a disk present, and calculates the left free space on the disk
        StorageAndRetrievalModule StorAndRetModul = ModuleManager.getStorageAndRetrievalModule();
        try {
            if (StorAndRetModul.isMounted()) {
                String space = "00000";
                long free = 0;
                free = StorAndRetModul.getFreeSpace();
                if (free < 10000l)
                    space = Long.toString(free) + "kB";
                else if (free < 10000000l)
                    space = Long.toString(free / 1000l) + "MB";
                else
                   space = Long.toString(free / 1000000l) + "GB";

                //Returns the message 'mounted' and the available free space to indicate the disk is properly mounted with a certain free space
                conResp.put("type", "datLogIsMnt");
                conResp.put("status", "mounted");
                conResp.put("freeSpace", space);
                return conResp;
            } else if (StorAndRetModul.isAttached()) {
                //Returns the message 'unmounted' to indicate the disk is properly unmounted
                conResp.put("type", "datLogIsMnt");
                conResp.put("status", "unmounted");
                return conResp;
            } else {
                conResp.put("type", "datLogIsMnt");
                conResp.put("status", "diskNotDetected");
            }
        } catch (Exception e) {
            //Returns the message 'diskNotDetected' to indicate there is no disk
            conResp.put("type", "datLogIsMnt");
            conResp.put("status", "diskNotDetected");
            System.out.println("exception");
            return conResp;
        }
        //Returns the message 'diskNotDetected' to indicate there is no disk
        conResp.put("type", "datLogIsMnt");
        // Reached only from the diskNotDetected branch above, which already set the same values.
        conResp.put("status", "diskNotDetected");
        System.out.println("no Exception");
        return conResp;
    }

    /*
    Gets called when no message type key is found in a request.

    Returns an error message
     */
    public Map<String, String> noMsgTypKey() {
        Map<String, String> conResp = new HashMap<String, String>();
        conResp.put("status", "MissingMessageType");
        return conResp;
    }

    /*
    Gets called when no message type value is found in a request.

    Returns an error message
     */
    public Map<String, String> noMsgTypVal() {
        Map<String, String> conResp = new HashMap<String, String>();
        conResp.put("status", "InvalidMessageTypeValue");
        return conResp;
    }

    /*
    Gets called when no values are found in a request.

    param vals - map containing al request values

    Returns an error message
     */
    public Map<String, String> noMsgVal(Map<String, String> vals) {
        // Echoes the request's type so the client can match the error. If the request had no type
        // key, the reply's type is null, which HashMap accepts.
        Map<String, String> conResp = new HashMap<String, String>();
        conResp.put("type", vals.get("type"));
        conResp.put("status", "MessageContainsNoValues");
        return conResp;
    }

    /*
    Reads the first line of a settings file

    param file - storage file location

    Returns the read line
     */
    private String getSetting(String file) throws FileNotFoundException, IOException {
        // readLine returns null for an empty file, so callers can receive null rather than an
        // empty string.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String value = reader.readLine();
        reader.close();
        return value;
    }

    /*
    Stores a setting in a settings file, replacing its contents

    param file - storage file location
    param value - Settings

    Returns nothing
     */
    private void storeSetting(String file,String value) throws IOException {
        // Opening with append set to false truncates the file, so afterwards it holds only the new
        // value, with no trailing newline.
        BufferedWriter writer = new BufferedWriter(new FileWriter(file, false));
        writer.write(value);
        writer.close();
    }

    public String generateResponse(String request) {
        //not applicable
        return "test";
    }

    public String getDebugString() {
        return this.toString();
    }

    public boolean isOK() {
        return true;
    }

    public void stop() {
        //not applicable
    }
    /**
     * Returns true as soon as one value is neither Float.MAX_VALUE nor NaN. An empty array, or one
     * holding only those markers, gives false. For example, [NaN, MAX_VALUE, 1.2] gives true at
     * index 2.
     */
    public boolean hasValidData(SpectralValue val) {
        boolean ret = false;
        float [] data = val.getValues();
        for (int i = 0; i < data.length; i++) {
            if (data[i] != Float.MAX_VALUE && !Float.isNaN(data[i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }
    /**
     * Fixed name-to-code table used by setSubsConf and resetSubsConf; both Heave and heave map to
     * 0. Codes 119 to 123 belong to the slash names that getSubsConf rewrites with an underscore,
     * which is why setSubsConf hard-codes those five codes. Calling this again only rewrites the
     * same entries.
     */
    public void loadDataTypes() {
        dataType.put("Heave", 0);
        dataType.put("heave", 0);
        dataType.put("heave3", 1);
        dataType.put("slope", 2);
        dataType.put("heavexy", 3);
        dataType.put("hslope", 4);
        dataType.put("Czz5", 5);
        dataType.put("WTBH", 6);
        dataType.put("WTBT", 7);
        dataType.put("AG", 8);
        dataType.put("A1", 9);
        dataType.put("B1", 10);
        dataType.put("A2", 11);
        dataType.put("B2", 12);
        dataType.put("Czz10", 101);
        dataType.put("Hm0", 102);
        dataType.put("M0", 103);
        dataType.put("M0_M", 104);
        dataType.put("Hm0_M", 105);
        dataType.put("Tm02", 106);
        dataType.put("Tm02_M", 107);
        dataType.put("TE0", 108);
        dataType.put("TE1", 109);
        dataType.put("TE1_M", 110);
        dataType.put("TE2", 111);
        dataType.put("HTE3", 112);
        dataType.put("Fp", 113);
        dataType.put("Fp_M", 114);
        dataType.put("AV10_H", 115);
        dataType.put("HS7", 116);
        dataType.put("Tm0_1", 117);
        dataType.put("Tm0_1_M", 118);
        dataType.put("H1/3", 119);
        dataType.put("TH1/3", 120);
        dataType.put("H1/10", 121);
        dataType.put("H1/50", 122);
        dataType.put("T1/3", 123);
        dataType.put("GGH", 124);
        dataType.put("GGT", 125);
        dataType.put("AG2", 126);
        dataType.put("SPGH", 127);
        dataType.put("SPGT", 128);
        dataType.put("Hmax", 129);
        dataType.put("Tmax", 130);
        dataType.put("THmax", 131);
        dataType.put("HCM", 132);
        dataType.put("Nwt_zP", 133);
        dataType.put("M0_C", 134);
        dataType.put("Hm0_C", 135);
        dataType.put("M0_S", 136);
        dataType.put("Hm0_S", 137);
        dataType.put("Ndlr_H", 138);
        dataType.put("Ngd_zP", 139);
        dataType.put("Nu_z", 140);
        dataType.put("Nv_z", 141);
        dataType.put("Nd_z", 142);
        dataType.put("Ni_z", 143);
        dataType.put("H10", 144);
        dataType.put("Lat", 145);
        dataType.put("Lon", 146);
        dataType.put("H", 147);
        dataType.put("H1", 148);
        dataType.put("H5", 149);
        dataType.put("H10b", 150);
        dataType.put("Ws10", 151);
        dataType.put("Ws1", 152);
        dataType.put("Wd10", 153);
        dataType.put("Wd1", 154);
        dataType.put("Wsg1", 155);
        dataType.put("Wdg1", 156);
        dataType.put("Tp", 157);
        dataType.put("Wsg10", 158);
        dataType.put("Wdg10", 159);
        dataType.put("H15", 160);
        dataType.put("Tout1", 161);
        dataType.put("Tgap1", 162);


        dataType.put("Th0", 163);
        dataType.put("S0bh", 164);
        dataType.put("Th010", 165);
        dataType.put("S0bh10", 166);
        dataType.put("Th0_B1", 167);
        dataType.put("S0bh_B1", 168);
        dataType.put("Th0_B2", 169);
        dataType.put("S0bh_B2", 170);
        dataType.put("Th0_B3", 171);
        dataType.put("S0bh_B3", 172);
        dataType.put("Th0_B4", 173);
        dataType.put("S0bh_B4", 174);
        dataType.put("HTE1", 175);
        dataType.put("HTE2", 176);

        dataType.put("Ws", 1001);
        dataType.put("Wd", 1002);
        dataType.put("Vheave", 1003);
        dataType.put("Dup", 1004);
        dataType.put("Ddown", 1005);
        dataType.put("Eup", 1006);
        dataType.put("Edown", 1007);
        dataType.put("Epup", 1008);
        dataType.put("Epdown", 1009);
        dataType.put("Radcan", 1010);
        dataType.put("RDgr1", 1011);
        dataType.put("RDgr2", 1012);
        dataType.put("Raw1", 1013);
        dataType.put("Raw2", 1014);
        dataType.put("Temp", 1015);
        dataType.put("Pressure", 1016);
        dataType.put("Tmeasurement", 1017);
        dataType.put("Error", 1018);
        dataType.put("Delay", 1019);
    }

}
