package nl.dralevan.wgs.radar.driver;

import org.junit.Test;

/** Enraf 973 on an RS485 line, where the radar's input echoes every frame sent; as Enraf973RS232Test. */
public class Enraf973RS485Test {
  @Test
  public void measuresTheDistancesFed() throws Exception {
    Enraf973RS232Test.run("Enraf973RS485", true);
  }
}
