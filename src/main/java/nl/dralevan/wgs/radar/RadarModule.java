/*
 * Builds the list of radars from numbered "RadarID" configuration properties, then passes
 * lifecycle calls, listener registration, measurement-name queries, reflection diagrams and host
 * commands on to the Radar objects by array index. initialize must run first, because every other
 * method reads the radars array that loadRadars fills, and before that the array is null. Each
 * Radar is created with an index equal to its array position. Indices passed to the per-radar
 * methods and indices returned by getRadarIndexByName therefore name the same radars. The list of
 * measurement names is computed once and cached.
 */
package nl.dralevan.wgs.radar;

import java.util.Arrays;
import java.util.Vector;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.radar.driver.ReflectionDiagram;

/***************************************************************************
* A <CODE>Module</CODE> that manages the configured set of radars.
***************************************************************************/
public abstract class RadarModule implements Module, ConfiguratorStrings {
  //**************************************************************************
  //* CLASS DATA MEMBERS
  //**************************************************************************
  protected Radar[] radars;
  /**
   * Cache for getAvailableMeasurementNames; null means not yet computed, and nothing shown resets
   * it, so later changes in the radars' measurement names are not reflected.
   */
  private String[] availableMeasurementNames = null;
  
  //**************************************************************************
  //* CLASS METHODS
  //**************************************************************************
  public void initialize(Configurator configurator) throws ModuleInitialisationError  {
    loadRadars(configurator);
  }
  
  public void start() {
    // Starts radars in array order; an exception from one radar ends the loop and leaves the later
    // radars unstarted.
    for (int i = 0; i < radars.length; i++) {
      radars[i].start();
    }
  }
  
  public void stop() {
    for (int i = 0; i < radars.length; i++) {
      radars[i].stop();
    }
  }
  
  /**
   * Registers the same listener on every radar through the per-index overload, so both paths use
   * the same monitor.
   */
  public synchronized void addMeasurementListener(MeasurementListener listener) {
    for (int i = 0; i < radars.length; i++) {
      addMeasurementListener(i, listener);
    }
  }
  
  /**
   * radarIndex must lie in 0..getRadarCount()-1, otherwise the array access throws
   * ArrayIndexOutOfBoundsException.
   */
  public synchronized void addMeasurementListener(int radarIndex, MeasurementListener listener) {
    radars[radarIndex].addMeasurementListener(listener);
  }
  
  /**
   * Mirror of the all-radar add: removes the listener from each radar in turn through the
   * per-index overload.
   */
  public synchronized void removeMeasurementListener(MeasurementListener listener) {
    for (int i = 0; i < radars.length; i++) {
      removeMeasurementListener(i, listener);
    }
  }
  
  public synchronized void removeMeasurementListener(int radarIndex, MeasurementListener listener) {
    radars[radarIndex].removeMeasurementListener(listener);
  }
  
  public int getRadarCount() {
    return radars.length;
  }
  
  public Radar getRadarAt(int radarIndex) {
    return radars[radarIndex];
  }

  //*************************************************************************************************
  public void updateRadar(Radar radar) {
  }

  //*************************************************************************************************
  public void addRadar(Radar radar) { 
  }

  //*************************************************************************************************
  public void removeRadar(Radar radarToRemove) {
  }

  //*************************************************************************************************
  /**
   * Loads radars
   *
   * @param properties Instrument configuration information
   */
  private void loadRadars(Configurator properties) throws ModuleInitialisationError {
    // Add a radar as long as a property RadarID<i> exists

    Vector<Radar> vector = new Vector<Radar>();

    // Reads RadarID0, RadarID1, ... and stops at the first missing number; with RadarID0, RadarID1
    // and RadarID3 set, only two radars load and RadarID3 is ignored.
    for (int i = 0; properties.getProperty("RadarID" + i) != null; i++) {
      String radarName = properties.getProperty("RadarID" + i);

      // The loop counter becomes the radar's index and matches its position in the array built
      // below.
      vector.addElement(new Radar(radarName, i));
    }

    // Without RadarID0 the array is empty, and start, stop and the listener loops then do nothing.
    radars = new Radar[vector.size()];
    vector.toArray(radars); // all radars exist before any driver's background initialize() looks them up

    for (int i = 0; i < radars.length; i++) {
      radars[i] = (Radar) vector.elementAt(i);
      // Each radar is initialised only after the whole array has been filled and assigned to
      // radars, and reads its own settings from the same Configurator.
      radars[i].initialize(properties);
    }
  }

  //*************************************************************************************************
  /**
   * Store radar data
   */
  private void storeAllRadars() {
    // Station file numbering is one-based: the radar at array index 0 is stored as number 1.
    for (int i = 0; i < radars.length; i++) {
      storeRadar(i+1, getRadarAt(i));
    }
  }

  private void storeRadar(int radarNumberInStationFile, Radar radar) {
  }

  //***********************************************************************************************************************
  /**
   * Search for the index in the Radars array for a Radar with the given name
   * @param radarName Name of the radar to search for
   * @return index of the radar in the Radars array, -1 if no radar with that name was found
   */
  public int getRadarIndexByName(String radarName) {
    // Returns the first match in array order, so with duplicate names the lower index wins.
    for (int i = 0; i < radars.length; i++) {
      if (radars[i].getName().equals(radarName)) {
        return i;
      }
    }
    return -1;  // not found
  }

  //*************************************************************************************************
  /**
   * Returns a list of all measurements that can be acquired.
   * Duplicates are returned only once.
   */
  public String[] getAvailableMeasurementNames() {
    // Computed lazily on the first call and reused on every later call.
    if (availableMeasurementNames == null) {
      Vector<String> v = new Vector<String>();

      // Get the measurements of all radars
      for (int i = 0; i < radars.length; i++) {
        // Each radar appends its names into the shared vector, so a name reported by several
        // radars appears several times until trimmed.
        radars[i].getAvailableMeasurementNames(v);
      }

      availableMeasurementNames = trimDataTypeList(v);
    }

    return availableMeasurementNames;
  }

  /***************************************************************************
  * Removes all duplicate entries from the vector describing data types and
  * returns the remaining entries sorted.
  ***************************************************************************/
  private String[] trimDataTypeList(Vector<String> v) {
    // For each kept entry, every later equal entry is removed in place. For [b, a, b, c, a] the
    // pass at b leaves [b, a, c, a], the pass at a leaves [b, a, c], and sorting returns [a, b,
    // c]. The vector passed in is modified.
    for (int i = 0; i < v.size(); i++) {
      String item = (String) v.elementAt(i);
      int ofs = v.indexOf(item, i + 1);

      while (ofs != -1) {
        v.remove(ofs);
        // The search restarts from i + 1 after each removal because removal shifts the later
        // entries left.
        ofs = v.indexOf(item, i + 1);
      }
    }

    String[] dataTypeStrings = new String[v.size()];

    for (int i = 0; i < dataTypeStrings.length; i++) {
      dataTypeStrings[i] = (String) v.elementAt(i);
    }

    // Natural String order is case-sensitive, so names starting with uppercase letters sort before
    // lowercase ones.
    Arrays.sort(dataTypeStrings);

    return dataTypeStrings;
  }

  //*************************************************************************************************
  public ReflectionDiagram getReflectionDiagram(int index) {
    // All three overloads hand the call to the radar at index without a range check of their own.
    return radars[index].getReflectionDiagram();
  }

  //*************************************************************************************************
  public ReflectionDiagram getReflectionDiagram(int index, float maxLinearVelocity) {
    return radars[index].getReflectionDiagram(maxLinearVelocity);
  }

  //*************************************************************************************************
  public ReflectionDiagram getReflectionDiagram(int index, boolean capillairWavesOnly) {
    return radars[index].getReflectionDiagram(capillairWavesOnly);
  }

  //*************************************************************************************************
  public String executeCommand(int radarIndex, String hostCommand) {
    // Passes the command unchanged to the selected radar and returns its reply.
    return radars[radarIndex].executeCommand(hostCommand);
  }  
}
