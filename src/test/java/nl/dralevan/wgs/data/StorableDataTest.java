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

/** The data-type catalogue named by the DataTypes setting: ids, names, units and kinds; bad lines refused. */
public class StorableDataTest {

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

    assertEquals(0, StorableData.getTypeFromName("heave"));
    assertEquals(119, StorableData.getTypeFromName("H1/3"));
    assertEquals("H1", StorableData.getName(148));
    assertEquals("cm", StorableData.getRangeUnit(0));
    assertEquals("", StorableData.getRangeUnit(StorableData.getTypeFromName("AG1")));
    assertEquals("Hz", StorableData.getDomainUnit(101));
    assertEquals("Hm0", StorableData.getShortDescription(102));
    assertTrue(StorableData.isSpectral(1010));
    assertEquals(10, StorableData.getDataTypeSize(1010));
    assertTrue(StorableData.isMeasurement(1026) && StorableData.isMeasurement(2));
    assertTrue(StorableData.isParameter(5) && StorableData.isParameter(186));
    assertArrayEquals(new int[] {147, 148, 0}, StorableData.toDataIndexArray("H, H1 heave"));

    Configurator configurator = ModuleManager.getConfigurator();
    assertNull(refusal(configurator, "# comment", "", "7,B,b,true,true,3,m, ,Short", "3,A,a,true,false,1"));
    assertEquals("m", StorableData.getRangeUnit(7));
    assertEquals("", StorableData.getDomainUnit(7));
    assertEquals("A", StorableData.getShortDescription(3));
    assertTrue(refusal(configurator, "3,A,a,true,false,1", "3,B,b,true,false,1").contains("Two types with same id (3)"));
    assertTrue(refusal(configurator, "3,A,a,true,false,2").contains("is not spectral but has size != 1"));
    assertTrue(refusal(configurator, "3,A,a,true").contains("Error parsing DataType"));
    assertTrue(refusal(configurator, "x,A,a,true,false,1").contains("Error parsing DataType"));
  }
}
