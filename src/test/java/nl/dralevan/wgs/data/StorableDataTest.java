/*
 * Loads data-type catalogues written on the spot through StorableData.initialize and checks which
 * lines it accepts and what it reads from them.
 */
package nl.dralevan.wgs.data;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;

/** The data-type catalogue named by the DataTypes setting: its lines read, bad lines refused. */
public class StorableDataTest {

  /**
   * Writes the lines to a new file, points DataTypes at it and loads it. Returns null when the
   * file is accepted, otherwise the message of the refusal.
   */
  private static String refusal(Configurator configurator, String... lines) throws Exception {
    File file = File.createTempFile("DataTypes", "");
    Files.write(file.toPath(), java.util.Arrays.asList(lines));
    configurator.setProperty("DataTypes", file.getPath());
    try {
      StorableData.initialize(configurator);
      return null;
    } catch (ModuleInitialisationError e) {
      return e.getMessage();
    }
  }

  @Test
  public void readsTheShippedCatalogueAndRefusesBadLines() throws Exception {
    TestProgram.configure(new HashMap<>());
    ModuleManager.initialize();
    Configurator configurator = ModuleManager.getConfigurator();
    // Comment and blank lines are skipped. In the type 7 line the seventh field gives the range
    // unit, and the single space in the eighth reads back as an empty domain unit.
    assertNull(refusal(configurator, "# comment", "", "7,B,b,true,true,3,m, ,Short", "3,A,a,true,false,1"));
    assertEquals("m", StorableData.getRangeUnit(7));
    assertEquals("", StorableData.getDomainUnit(7));
    assertEquals("A", StorableData.getShortDescription(3));
    assertTrue(refusal(configurator, "3,A,a,true,false,1", "3,B,b,true,false,1").contains("Two types with same id (3)"));
    // A fifth field of false marks a type as not spectral, and such a type allows only a size of 1
    // in the sixth field.
    assertTrue(refusal(configurator, "3,A,a,true,false,2").contains("is not spectral but has size != 1"));
    // A line with too few fields and one with a non-numeric id both fail parsing.
    assertTrue(refusal(configurator, "3,A,a,true").contains("Error parsing DataType"));
    assertTrue(refusal(configurator, "x,A,a,true,false,1").contains("Error parsing DataType"));
  }
}
