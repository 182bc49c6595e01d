package nl.dralevan.wgs.distribution;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.SpectralValue;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

/** FGTIEncoder.decode, which the Health driver reads its lines with, is the inverse of encode. */
public class FGTIEncoderTest {

  @BeforeClass
  public static void startProgram() throws Exception {
    Map<String, String> properties = new HashMap<>();
    for (int i = 0; i < 2; i++) {
      TestProgram.udpRadar(properties, i, "sensor" + i, TestProgram.freePort(), "500", "false");
    }
    TestProgram.configure(properties);
    ModuleManager.initialize();
  }

  @Test
  public void decodeReadsBackWhatEncodeWrote() {
    FGTIEncoder encoder = new FGTIEncoder();
    StorableData[] data = {
        new StorableValue(0, -12.5f, 1, 1723100000123L),
        new SpectralValue(2, 1, new float[] {1.0f, StorableData.INVALID_VALUE, -9999.0f, 2.5E-7f}, 1723100000123L),
    };
    String line = encoder.encode(data)[0];
    assertTrue(line, line.startsWith("time=1723100000123;sensor=sensor1;"));

    Map<Integer, StorableData> decoded = FGTIEncoder.decode(line);
    assertArrayEquals(new Integer[] {0, 2}, decoded.keySet().toArray());
    StorableValue heave = (StorableValue) decoded.get(0);
    assertEquals(-12.5f, heave.getValue(), 0f);
    assertEquals(1, heave.getRadarIndex());
    assertEquals(1723100000123L, heave.getTimeStamp());
    SpectralValue slope = (SpectralValue) decoded.get(2);
    assertFalse(slope.isValid(1));
    assertEquals(-9999.0f, slope.getValues()[2], 0f);
    assertEquals(line, encoder.encode(decoded.values().toArray(new StorableData[0]))[0]);
  }

  @Test
  public void decodeSkipsWhatItCannotRead() {
    assertTrue(FGTIEncoder.decode(null).isEmpty());
    assertTrue(FGTIEncoder.decode("garbage;").isEmpty());
    String name = StorableData.getName(0);
    Map<Integer, StorableData> decoded = FGTIEncoder.decode("time=5;sensor=sensor0;nosuchtype=1;" + name + "=-9999" + StorableData.getRangeUnit(0) + ";\n");
    assertEquals(1, decoded.size());
    assertFalse(decoded.get(0).isValid());
    assertEquals(0, decoded.get(0).getRadarIndex());
  }
}
