/*
 * Runs a background ZeroMQ reply service that answers graph-data requests from stored measurement
 * series. `initialize` must run first: it fills the parameter-name table, reads the system type
 * and port, and starts the thread that executes `run`. Each request is a JSON object mapping
 * parameter names to the last time stamp the caller already holds. Each valid entry is routed to a
 * spectral or scalar storage query, using `getTimeSpan` and `getSensorIndex` (both keyed on the
 * system type). The points are rendered as small `{t=..., v=...}` or `{t=..., d=[...]}` maps and
 * returned as one JSON reply with a `missingData` flag, and `isOK` reports whether the last reply
 * took under five seconds.
 */
package nl.dralevan.wgs.frontend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValueSeries;
import nl.dralevan.wgs.data.ValueSeries;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;

import org.zeromq.ZMQ;

/**
 * This module is responsible for generating the response to a graph request
 * 
 */
public class Graph implements Runnable, ConfiguratorStrings {

  /**
   * Limit in milliseconds that `isOK` compares against the handling time of the most recent
   * request.
   */
  private final int timeout = 5 * 1000; // 5 seconds

  /**
   * Handling time of the last request (receive to send), written by the worker thread after every
   * reply and read by `isOK`.
   */
  private long elapsed = 0;
  private long timeRec = 0;
  private long timeSent = 0;

  /**
   * Look-back windows in milliseconds that `getTimeSpan` returns when the caller sends a time
   * stamp of zero or less.
   */
  private long oneMin = 1000 * 60;
  private long twoMin = 1000 * 160;
  private long tenMin = 1000 * 60 * 10;
  private long twentyMin = 1000 * 60 * 20;
  private long oneDay = 1000 * 60 * 60 * 24;

  /**
   * Maps each accepted parameter name to its storage type code; filled by `loadDataTypes`. It
   * doubles as the whitelist in `isValidRequest`, so a name absent here (other than a slope name)
   * is silently skipped.
   */
  private Map<String, Integer> dataType = new HashMap<>();

  /**
   * The three slope names share the single storage type "slope" and differ only in which column of
   * each stored row is read.
   */
  private final List<String> slopeData = Arrays.asList("slopeX", "slopeY",
      "heaveAvg");

  private final List<String> imuData = Arrays.asList("heaveIMU", "roll",
      "pitch", "yaw");

  /**
   * Membership in this list or `directionSpectData` sends a request down the spectral branch of
   * `run`. Czz5 and Czz10 also appear in `heightData`, but the spectral branch is checked first,
   * so that list only matters for sensor routing.
   */
  private final List<String> heightSpectData = Arrays.asList("WTBH", "WTBT",
      "Czz5", "Czz10");

  private final List<String> directionSpectData = Arrays.asList("Th010",
      "S0bh10");

  private final List<String> heightData = Arrays.asList("Czz5", "WTBH", "WTBT",
      "Czz10", "Hm0", "M0", "M0_M", "Hm0_M", "Tm02", "Tm02_M", "TE0", "TE1",
      "TE1_M", "TE2", "HTE3", "Fp", "Fp_M", "AV10_H", "HS7", "Tm0_1",
      "Tm0_1_M", "H1_3", "TH1_3", "H1_10", "H1_50", "T1_3", "GGH", "GGT",
      "AG2", "SPGH", "SPGT", "Hmax", "Tmax", "THmax", "HCM", "Nwt_zP",
      "Ndlr_H", "Ngd_zP", "Nu_z", "Nv_z", "Nd_z", "Ni_z", "H", "H1", "H5",
      "H10");

  private final List<String> directionData = Arrays.asList("Th010", "S0bh10",
      "Th0", "S0bh", "Th0_B1", "Th0_B2", "Th0_B3", "Th0_B4", "S0bh_B1",
      "S0bh_B2", "S0bh_B3", "S0bh_B4");

  /**
   * Both fields are overwritten per request entry before use; `xFactor` scales a spectrum bin
   * index into its x coordinate.
   */
  private int xFactor = 1;
  private int maxNumberOfTimeStamps = 1;
  /**
   * Cap on the number of points returned for one scalar parameter.
   */
  private final int messageSize = 1000;

  /**
   * Sensor indices passed to storage; `lIMUIndex` and `lDIRIndex` share the value 1, so which name
   * applies depends on the system type.
   */
  private final int lRadarIndex = 0;
  private final int lIMUIndex = 1;
  private final int lWB2Index = 2;
  private final int lDIRIndex = 1;
  private final int lDO2Index = 3;

  private String graphPort;
  private String systemType;

  /**
   * Must be called once before any request is served, because `run` and the routing helpers read
   * `dataType`, `systemType` and `graphPort`.
   */
  public void initialize(Configurator zConfig)
      throws ModuleInitialisationError {

    loadDataTypes();

    systemType = zConfig.getProperty("systemType", systemType);
    graphPort = zConfig.getProperty("ElementGraphPort");
    // The service thread is started here, so the fields above must be assigned before this point.
    Thread zThread = new Thread(this);
    zThread.setPriority(Thread.MAX_PRIORITY);
    zThread.start();
  }

  @Override
  public void run() {

    // A REP socket must strictly alternate receive and send, so every loop iteration below ends
    // with exactly one reply, even for an empty or unparseable request.
    ZMQ.Context context = ZMQ.context(1);
    ZMQ.Socket requester = context.socket(ZMQ.REP);
    requester.bind("tcp://*:" + graphPort);

    final StorageAndRetrievalModule storageAndRetrievalModule = ModuleManager
        .getStorageAndRetrievalModule();

    Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    String json;
    byte[] job;
    Type type = new TypeToken<Map<String, String>>() {
    }.getType();

    // These collections are reused across requests and entries and are cleared after each use;
    // `responseToJson` is not cleared, but both of its keys are overwritten on every iteration.
    Map<String, String> mapToJson = new HashMap<>();
    List<String> valuesList = new ArrayList<>();
    Map<String, String> dataToJson = new HashMap<>();
    List<String> dataToJson2 = new ArrayList<>();
    Map<String, String> vals = new HashMap<>();
    Map<String, String> responseToJson = new HashMap<>();
    // Set when any parameter in the request was cut off at its point limit, so one flag covers the
    // whole reply.
    Boolean missingData = false;
    while (!Thread.currentThread().isInterrupted()) {

      mapToJson.clear();
      vals.clear();
      valuesList.clear();
      missingData = false;

      job = requester.recv();
      timeRec = System.currentTimeMillis();

      Map<String, String> incoming;
      try {
        // Bytes are decoded with the platform default charset before Gson parses them into a flat
        // string-to-string map.
        incoming = gson.fromJson(new String(job), type);
      } catch (JsonParseException e) {
        incoming = null;
      }
      // Malformed JSON or input that parses to null becomes an empty map, which yields a reply
      // with empty `vals` and `missingData` false.
      if (incoming == null) {
        incoming = new HashMap<>();
      }
      for (Map.Entry<String, String> ent : incoming.entrySet()) {

        // Guarantees that the key is a known name and that the value parses as a base-10 long, so
        // the `parseLong` calls below cannot throw.
        if (!isValidRequest(ent)) {
          continue;
        }

        // Slope
        if (slopeData.contains(ent.getKey())) {
          // Allows at most 77 slope rows per parameter in one reply.
          maxNumberOfTimeStamps = 77;
          SpectralValueSeries spectralValueSeries = null;
          // A positive value is the last time stamp the caller holds, so only newer data is
          // fetched, from value+1 ms up to now; for example "5000" queries 5001..now. Zero or a
          // negative value requests the full default window for the parameter.
          if (Long.parseLong(ent.getValue(), 10) > 0) {
            spectralValueSeries = storageAndRetrievalModule.getSpectralValueSeries(
                dataType.get("slope"), Long.parseLong(ent.getValue(), 10) + 1,
                System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          } else {
            spectralValueSeries = storageAndRetrievalModule.getSpectralValueSeries(
                dataType.get("slope"),
                System.currentTimeMillis() - getTimeSpan(ent.getKey()),
                System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          }
          if (spectralValueSeries != null && spectralValueSeries.size() != 0) {
            for (int i = 0; i < spectralValueSeries.size(); i++) {

              if (valuesList.size() >= maxNumberOfTimeStamps) {
                missingData = true;
                break;
              }

              mapToJson.put("t",
                  String.format("%d%n", spectralValueSeries.getTimeStampAt(i)));
              float[] values = spectralValueSeries.getValuesAt(i);
              int index = 0;
              // Picks the column in each stored row: slopeX reads column 1, slopeY column 2, and
              // heaveAvg keeps column 0.
              if (ent.getKey().equals("slopeX")) {
                index = 1;
              } else if (ent.getKey().equals("slopeY")) {
                index = 2;
              }
              // `Float.MAX_VALUE` marks a missing sample in storage and is sent as NaN.
              if (values[index] == Float.MAX_VALUE) {
                mapToJson.put("v", "NaN");
              } else {
                mapToJson
                    .put("v", String.format(Locale.ROOT, "%.3f%n", values[index]));
              }
              valuesList.add(mapToJson.toString());
              mapToJson.clear();
            }
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            valuesList.clear();
          } else {
            // When nothing is stored in the window, the reply still carries one placeholder point
            // so the caller receives an entry for every valid key.
            mapToJson.put("t", "NaN");
            mapToJson.put("v", "NaN");
            valuesList.add(mapToJson.toString());
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            mapToJson.clear();
            valuesList.clear();
          }

          // Spectral height and direction series
        } else if (heightSpectData.contains(ent.getKey())
            || directionSpectData.contains(ent.getKey())) {
          // Placeholder limit; every key that reaches this branch resets it to 2 below once data
          // is found.
          maxNumberOfTimeStamps = 1;
          SpectralValueSeries spectralValueSeries = null;
          if (Long.parseLong(ent.getValue(), 10) > 0) {
            spectralValueSeries = storageAndRetrievalModule
                .getSpectralValueSeries(dataType.get(ent.getKey()),
                    Long.parseLong(ent.getValue(), 10) + 1,
                    System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          } else {
            spectralValueSeries = storageAndRetrievalModule
                .getSpectralValueSeries(dataType.get(ent.getKey()),
                    System.currentTimeMillis() - getTimeSpan(ent.getKey()),
                    System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          }
          if (spectralValueSeries != null && spectralValueSeries.size() != 0) {

            // Parameter specific maximum number of time stamps
            if (ent.getKey().equals("Czz5")) {
              // Bin j is plotted at x = j*xFactor, so bin 3 of Czz5 maps to x=15; for the
              // WTBH/WTBT spectra the factor -1 gives x = -j.
              xFactor = 5;
              maxNumberOfTimeStamps = 2;
            } else if (ent.getKey().equals("Czz10") || ent.getKey().equals("Th010")
                || ent.getKey().equals("S0bh10")) {
              xFactor = 10;
              maxNumberOfTimeStamps = 2;
            } else if (ent.getKey().equals("WTBH") || ent.getKey().equals("WTBT")) {
              xFactor = -1;
              maxNumberOfTimeStamps = 2;
            }

            // Send all timeStamps for all spectra except WT
            for (int i = 0; i < spectralValueSeries.size(); i++) {
              // Jumps straight to the last stored spectrum, so only the newest WTBH/WTBT spectrum
              // is considered.
              if (ent.getKey().equals("WTBH") || ent.getKey().equals("WTBT")) {
                i = spectralValueSeries.size() - 1;
              }
              // Only timeStamps that are later than the already received timeStamp
              if (Long.parseLong(ent.getValue(), 10) < spectralValueSeries
                  .getTimeStampAt(i)) {
                if (valuesList.size() >= maxNumberOfTimeStamps) {
                  missingData = true;
                  break;
                }
                float[] values = spectralValueSeries.getValuesAt(i);
                if (values != null && values.length != 0) {
                  for (int j = 0; j < values.length; j++) {
                    dataToJson.put("x", Integer.toString(j * xFactor));
                    if (values[j] == Float.MAX_VALUE) {
                      dataToJson.put("y", "NaN");
                    } else {
                      dataToJson
                          .put("y", String.format(Locale.ROOT, "%.2f%n", values[j]));
                    }
                    dataToJson2.add(dataToJson.toString());
                    dataToJson.clear();

                    // Send at most the first 400 elements for WTBH and WTBT spectra
                    if (ent.getKey().equals("WTBH")
                        || ent.getKey().equals("WTBT")) {
                      // Caps WTBH/WTBT at 400 bins (j = 0..399) per spectrum.
                      if (j == 399) {
                        break;
                      }
                    }
                  }
                  // Each spectrum becomes one entry holding its time stamp and its bins as a list
                  // of `{x=..., y=...}` strings.
                  mapToJson.put("t", String.format("%d%n",
                      spectralValueSeries.getTimeStampAt(i)));
                  mapToJson.put("d",
                      Arrays.toString(dataToJson2.toArray()));
                  dataToJson2.clear();
                } else {
                  mapToJson.put("t", String.format("%d%n",
                      spectralValueSeries.getTimeStampAt(i)));
                  mapToJson.put("d", "NaN");
                }
                valuesList.add(mapToJson.toString());
                mapToJson.clear();
              }
            }
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            valuesList.clear();
          } else {
            mapToJson.put("t", "NaN");
            mapToJson.put("d", "NaN");
            valuesList.add(mapToJson.toString());
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            mapToJson.clear();
            valuesList.clear();
          }

        } else {
          // Every other whitelisted name is a scalar series; `dataType.get` cannot return null
          // here because `isValidRequest` admitted only `dataType` keys, besides slope names that
          // were handled above.
          ValueSeries valueSeries = null;
          if (Long.parseLong(ent.getValue(), 10) > 0) {
            valueSeries = storageAndRetrievalModule.getValueSeries(
                dataType.get(ent.getKey()),
                Long.parseLong(ent.getValue(), 10) + 1,
                System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          } else {
            valueSeries = storageAndRetrievalModule.getValueSeries(
                dataType.get(ent.getKey()),
                System.currentTimeMillis() - getTimeSpan(ent.getKey()),
                System.currentTimeMillis(), getSensorIndex(ent.getKey()));
          }

          if (valueSeries != null && valueSeries.size() != 0) {
            for (int i = 0; i < valueSeries.size(); i++) {

              // Caps a scalar parameter at `messageSize` (1000) points and flags the truncation.
              if (valuesList.size() >= messageSize) {
                missingData = true;
                break;
              }

              mapToJson.put("t",
                  String.format("%d%n", valueSeries.getTimeStampAt(i)));
              if (valueSeries.valueAt(i) == Float.MAX_VALUE) {
                mapToJson.put("v", "NaN");
              } else {
                mapToJson.put("v",
                    String.format(Locale.ROOT, "%.3f%n", valueSeries.valueAt(i)));
              }
              valuesList.add(mapToJson.toString());
              mapToJson.clear();
            }
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            valuesList.clear();
          } else {
            mapToJson.put("t", "NaN");
            mapToJson.put("v", "NaN");
            valuesList.add(mapToJson.toString());
            vals.put(ent.getKey(), Arrays.toString(valuesList.toArray()));
            mapToJson.clear();
            valuesList.clear();
          }
        }
      }

      // All values are stored as strings built with `Map.toString`/`Arrays.toString`, so the
      // assembled text is not strict JSON yet.
      responseToJson.put("missingData", String.valueOf(missingData));

      responseToJson.put("vals", vals.toString());

      json = responseToJson.toString();

      // Gson's `JsonParser` parses that text leniently into a JSON tree, and `gson` serialises the
      // tree back into proper JSON for the reply.
      String reformattedStr = gson.toJson(new JsonParser().parse(json)
          .getAsJsonObject());

      // Send the JSON String to the server
      requester.send(reformattedStr.getBytes(), 0);
      // The time from receiving to sending is stored in `elapsed`, which `isOK` reads.
      timeSent = System.currentTimeMillis();

      elapsed = timeSent - timeRec;
    }

    // Reached only after the loop ends because the thread was interrupted.
    requester.close();
    context.term();
  }

  /**
   * Checks that a requested parameter is known and that its time stamp is a
   * number.
   * 
   * @param ent
   *          The requested parameter and its last received time stamp
   * @return True if the request can be handled
   */
  private boolean isValidRequest(Map.Entry<String, String> ent) {
    // Slope names are accepted separately because they are not keys of `dataType`; a null key is
    // rejected before any list lookup.
    if (ent.getKey() == null || (!slopeData.contains(ent.getKey())
        && !dataType.containsKey(ent.getKey()))) {
      return false;
    }
    try {
      Long.parseLong(ent.getValue(), 10);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * This method puts a backslash before every forward slash that is not
   * already preceded by one and wraps the result in quotation marks.
   * 
   * @param input
   *          Unedited string
   * @return Escaped string
   */
  private String createEscapedString(String input) {
    // Walks the input from one '/' to the next, copying the text in between, and inserts a
    // backslash unless the character just before that '/' is already a backslash. For example,
    // "/x" becomes "\/x", "a/b" becomes "a\/b", and "a\/b" is left as it is; the result is then
    // wrapped in double quotes.
    StringBuilder strToJson = new StringBuilder();
    int index = input.indexOf('/');

    int oldIndex = 0;

    while (index >= 0) {
      strToJson.append(input.substring(oldIndex, index));

      if (!(index - 1 >= 0)) {
        strToJson.append('\\');
      } else {
        if (!input.substring(index - 1, index).equals("\\")) {
          strToJson.append('\\');
        } else if (index == 0) {
          strToJson.append('\\');
        }
      }
      // `oldIndex` points at the '/' itself, so the slash is copied with the next segment after
      // the inserted backslash.
      oldIndex = index;
      index = input.indexOf('/', index + 1);
    }
    strToJson.append(input.substring(oldIndex, input.length()));

    StringBuilder returnStr = new StringBuilder();
    returnStr.append("\"");
    returnStr.append(strToJson.toString());
    returnStr.append("\"");
    return returnStr.toString();
  }

  /**
   * This method returns the time span that needs to be requested.
   * 
   * @param parameter
   *          The parameter for which the time span is requested.
   * @return The time span in milliseconds.
   */
  public long getTimeSpan(String parameter) {

    // One min time spam
    if (slopeData.contains(parameter) && systemType.equals("wdi")) {
      // Order matters: a slope name on a system other than "wdi" or "do2" matches none of the
      // later branches and gets the one-day window.
      return oneMin;

      // Two min time spam
    } else if (slopeData.contains(parameter) && systemType.equals("do2")) {
      return twoMin;

      // 10 min time spam
    } else if (imuData.contains(parameter) || parameter.equals("Heave")
        || parameter.equals("heave") || parameter.equals("heaveRadar")
        || parameter.equals("heaveWOB") || parameter.equals("heaveDIR")) {
      return tenMin;

      // 20 min time span
    } else if (heightSpectData.contains(parameter)
        || directionSpectData.contains(parameter)) {
      return twentyMin;

      // 1 day time span
    } else {
      return oneDay;
    }
  }

  /**
   * Determines the index of the sensor that takes care of the requested
   * parameter.
   * 
   * @param parameter
   *          The parameter that is requested.
   * @return The index of the sensor that takes care of the requested index.
   */
  public int getSensorIndex(String parameter) {
    // On "wwl" and "wht" systems every parameter comes from the radar sensor (index 0).
    if (systemType.equals("wwl") || systemType.equals("wht")) {
      return lRadarIndex;
    } else if (systemType.equals("wb2")) {
      // On "wb2", radar height and heave names go to index 0, IMU names to index 1, and everything
      // else to index 2; for example, "roll" returns 1.
      if (parameter.equals("H") || parameter.equals("H1") || parameter.equals("H5")
          || parameter.equals("H10") || parameter.equals("Heave")
          || parameter.equals("heave") || parameter.equals("heaveRadar")) {
        return lRadarIndex;
      }
      else if (imuData.contains(parameter)) {
        return lIMUIndex;
      } else {
        return lWB2Index;
      }
    } else if (systemType.equals("wdi")) {
      if (slopeData.contains(parameter) || directionSpectData.contains(parameter)
          || directionData.contains(parameter) || parameter.equals("heaveDIR")) {
        return lDIRIndex;
      } else {
        return lRadarIndex;
      }
    } else if (systemType.equals("do2")) {
      // On "do2", direction and slope names go to index 3, radar names to 0, height names and
      // "heaveWOB" to 2, and IMU names to 1.
      if (slopeData.contains(parameter) || directionSpectData.contains(parameter)
          || directionData.contains(parameter) || parameter.equals("heaveDIR")) {
        return lDO2Index;
      } else if (parameter.equals("H") || parameter.equals("H1") || parameter.equals("H5")
          || parameter.equals("H10") || parameter.equals("Heave")
          || parameter.equals("heave") || parameter.equals("heaveRadar")) {
        return lRadarIndex;
      } else if (heightData.contains(parameter) || heightSpectData.contains(parameter)
          || parameter.equals("heaveWOB")) {
        return lWB2Index;
      } else if (imuData.contains(parameter)) {
        return lIMUIndex;
      }
    }
    // Reached by an unrecognised system type and by a "do2" parameter that matches none of its
    // lists; both log this message and fall back to index 0.
    System.out.println("Frontend Graph Error: SystemType UNKNOWN - parameter " + parameter);
    return lRadarIndex;
  }

  public String generateResponse(String request) {
    return "test";
  }

  public String getDebugString() {
    return this.toString();
  }

  /**
   * Reflects only the most recently completed request: false once a single reply took 5000 ms or
   * more, true again after a faster one.
   */
  public boolean isOK() {
    if (elapsed >= timeout) {
      return false;
    } else {
      return true;
    }
  }

  public void stop() {
  }

  /**
   * This method loads the ints to represent the string for each data type.
   */
  public void loadDataTypes() {
    // All heave aliases share type code 0; storage can tell them apart only through the sensor
    // index from `getSensorIndex`.
    dataType.put("Heave", 0);
    dataType.put("heave", 0);
    dataType.put("heaveRadar", 0);
    dataType.put("heaveWOB", 0);
    dataType.put("heaveDIR", 0);
    dataType.put("heave3", 1);
    // Storage type for every slope parameter; `run` looks it up by this key rather than by the
    // requested name.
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
    dataType.put("H1_3", 119);
    dataType.put("TH1_3", 120);
    dataType.put("H1_10", 121);
    dataType.put("H1_50", 122);
    dataType.put("T1_3", 123);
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

    // Codes from 1001 upward; the IMU names at the end are also routed by `imuData` in the sensor
    // and time-span helpers.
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
    dataType.put("heaveIMU", 1020);
    dataType.put("roll", 1021);
    dataType.put("pitch", 1022);
    dataType.put("yaw", 1023);
  }
}
