/*
 * Concrete radar module that always reports itself healthy and uses Object's default toString as
 * debug text; all radar handling comes from RadarModule.
 */
package nl.dralevan.wgs.radar;

public class TideRadarModule extends RadarModule {
  //**************************************************************************
  //* CLASS METHODS
  //**************************************************************************
  public boolean isOK() {
    return true;
  }

  //**************************************************************************
  public String getDebugString() {
    return this.toString();
  }  
}
