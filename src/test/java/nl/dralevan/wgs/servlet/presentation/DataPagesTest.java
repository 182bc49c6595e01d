/*
 * Starts the whole program once for all tests, with a radar that reads lines from a file, a tide
 * processor storing H and H10 each second, and file storage, then fetches pages through TestWeb
 * and checks them against what storage holds. Storage and the web client are static and shared, so
 * tests may run in any order and must accept values that change while they run. Setup waits for a
 * first valid H before any test starts.
 */
package nl.dralevan.wgs.servlet.presentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import nl.dralevan.wgs.TestProgram;
import nl.dralevan.wgs.TestWeb;
import nl.dralevan.wgs.core.JWSWebServer;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;
import nl.dralevan.wgs.storage.StorageAndRetrievalModule;
import nl.dralevan.wgs.util.ValueFormatter;

/**
 * The pages that show stored data, served by the running program: a file-reading radar (a line
 * every 200 ms: nine heaves, then a Czz10 spectrum), the tide processor (H every second) and
 * CFStorage.
 */
public class DataPagesTest {
  /**
   * Compared with the first four bytes of each served graph to show that an image, not an error
   * page, came back.
   */
  private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};
  private static StorageAndRetrievalModule storage;
  private static TestWeb web;

  @BeforeClass
  public static void start() throws Exception {
    // Builds 51 values i × (50 − i), rising from 0 through 49, 96, … to 625 at i = 25 and back to
    // 0, so the Czz10 spectrum has a single peak.
    StringBuilder spectrum = new StringBuilder();
    for (int i = 0; i < 51; i++) {
      spectrum.append(i == 0 ? "" : ",").append(i * (50 - i));
    }
    // The returned install folder is where the radar file goes; the full settings are configured
    // again further down, once they are complete.
    File installDir = TestProgram.configure(new HashMap<>());
    File radarFile = new File(installDir, "radar.txt");
    // The file holds the spectrum line first, then nine heave lines from 120.0 to 130.0 cm in
    // steps of 1.25.
    StringBuilder lines = new StringBuilder("time=0;sensor=file;Czz10=" + spectrum + ";\n");
    for (int i = 0; i < 9; i++) {
      lines.append("time=0;sensor=file;heave=").append(120 + i * 1.25).append("cm;\n");
    }
    Files.writeString(radarFile.toPath(), lines);
    Map<String, String> settings = new HashMap<>();
    TestProgram.radar(settings, 0, "file", "DummyDralevanFile", "200", "heave,Czz10");
    settings.put("RadarDriverProperties0", radarFile.getPath());
    settings.put("RadarAdditionalSettings0", "200");
    settings.put("RadarHeight0", "10");
    settings.put("DataProcessingModule", "nl.dralevan.wgs.dataprocessor.DataProcessingModule");
    settings.put("DataProcessor0", "nl.dralevan.wgs.dataprocessor.TideProcessor2");
    settings.put("DataProcessorRadars0", "file");
    settings.put("DataProcessorGetData0", "H,H10");
    settings.put("DataProcessorStoreData0", "H,H10");
    settings.put("DataProcessorInterval0", "1");
    TestProgram.storage(settings, "nl.dralevan.wgs.storage.CFStorage", "1");
    settings.put("ServicingModule", "nl.dralevan.wgs.servicing.ServletServicingModule");
    TestProgram.configure(settings);
    System.setProperty("gnuplot", "gnuplot");
    ModuleManager.initialize();
    ModuleManager.startAllModules();
    storage = ModuleManager.getStorageAndRetrievalModule();
    web = new TestWeb();
    // Waits at most 200 × 100 ms = 20 s for the tide processor to store a valid H for radar 0,
    // since most tests read that value.
    for (int i = 0; i < 200 && !isValid(storage.getLastValue(StorableData.getTypeFromName("H"), 0)); i++) {
      Thread.sleep(100);
    }
  }

  private static boolean isValid(StorableData value) {
    return value != null && value.isValid();
  }

  /**
   * Formats the latest stored value of radar 0 the way web pages show it, so it can be looked up
   * as cell text.
   */
  private static String value(String name) {
    int type = StorableData.getTypeFromName(name);
    return ValueFormatter.getWebpageFormat(type, ((StorableValue) storage.getLastValue(type, 0)).getValue());
  }

  /** Asserts the page shows the latest value of the type (the one before or after the request). */
  private static void assertShowsLatest(String path, String name) throws Exception {
    // H is stored anew each second, so the value is read before and after the request and the page
    // may show either.
    String before = value(name);
    String page = web.page(path);
    String after = value(name);
    assertTrue(page, page.contains(">" + before + "<") || page.contains(">" + after + "<"));
  }

  /** The graph the page's img names, as served. */
  private static byte[] graph(String page) throws Exception {
    // Takes the first img src on the page; a page without one fails here with the page as message.
    Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
    assertTrue(page, img.find());
    // copyOf pads a body shorter than four bytes with zeros, so a short reply fails the comparison
    // instead of throwing.
    return Arrays.copyOf(web.get(img.group(1)).body(), 4);
  }

  @Test
  public void rawDataPageShowsTheLatestMeasurementAndItsGraph() throws Exception {
    assertTrue(web.page("RawDataForm2").contains("value=\"heave\""));
    // box=2 is checked for the value and box=1 for the graph.
    String query = "RawDataForm2?rawdataformradar=0&rawdataformparameter=heave&rawdataformtimespan=60&box=";
    assertShowsLatest(query + "2", "heave");
    // The counter must rise by exactly one across fetching the page and its image.
    int served = JWSWebServer.graphsServed;
    assertArrayEquals(PNG, graph(web.page(query + "1")));
    assertEquals(served + 1, JWSWebServer.graphsServed);
  }

  @Test
  public void infoPageShowsTheRadarAndThePlotsServed() throws Exception {
    String page = web.page("InfoForm");
    // Reads the number in the cell after the "Plots Served" label.
    Matcher plots = Pattern.compile("Plots Served</td>\\s*<td>(\\d+)</td>").matcher(page);
    assertTrue(page, plots.find());
    assertEquals(JWSWebServer.graphsServed, Integer.parseInt(plots.group(1)));
    assertTrue(page, page.contains("File reader"));
  }

  @Test
  public void petronasPagesShowTheLatestValuesAndAskRequestDataForThem() throws Exception {
    for (String form : new String[] {"PetronasForm2", "PetronasForm3", "PetronasForm4"}) {
      String page = web.page(form);
      // The greedy middle part makes the match use the last radcan=…&wind=… after 'RequestData';
      // both groups are comma lists of names.
      Matcher query = Pattern.compile("'RequestData'[\\s\\S]*radcan=([^&]*)&wind=([^&]*)&").matcher(page);
      assertTrue(form, query.find());
      // Each value cell of the page's parameters is asked for by its name.
      List<String> asked = Arrays.asList((query.group(1) + "," + query.group(2)).split(","));
      for (int id : new int[] {102, 129, 106, 157, 132, 144, 1002, 1001, 155, 156}) {
        String cell = StorableData.getName(id);
        // A cell must be on the page exactly when its name is in the request, so neither side
        // lists a name the other lacks.
        assertEquals(form + " " + cell, page.contains("id='" + cell + "'"), asked.contains(cell));
        // A cell id appears once, as only the first cell of an id is filled.
        assertEquals(form + " " + cell, page.indexOf("id='" + cell + "'"), page.lastIndexOf("id='" + cell + "'"));
      }
    }
    int h = StorableData.getTypeFromName("H");
    String before = ValueFormatter.getPetronasFormat(h, ((StorableValue) storage.getLastValue(h, 0)).getValue());
    // matches needs the whole reply, so after heave nothing for the Ws wind request may follow;
    // quote is needed because formatted values contain dots.
    String reply = web.page("/RequestData?request=latest&file=H,heave&wind=Ws");
    String box = web.page("PetronasForm?box=3&parameterformradar=0&parameterformparameter=H");
    String after = ValueFormatter.getPetronasFormat(h, ((StorableValue) storage.getLastValue(h, 0)).getValue());
    assertTrue(reply, reply.matches("Timestamp=[^;]+;H=(" + Pattern.quote(before) + "|" + Pattern.quote(after) + ");heave=[0-9.]+"));
    assertTrue(box, box.contains(">" + before + "<") || box.contains(">" + after + "<"));
  }

  @Test
  public void reflectionPageShowsTheRadarsLastMessagesAndDataLoggerTheDisk() throws Exception {
    assertTrue(web.page("ReflectionForm").contains(">file"));
    assertTrue(web.page("ReflectionForm?radar=0").contains("time=0;sensor=file;heave=12"));
    // Holds whether or not a disk is attached: the notice must show exactly when storage reports
    // none.
    assertEquals(!storage.isAttached(), web.page("DataLoggerForm").contains("No disk attached"));
  }

  @Test
  public void parameterPageShowsTheLatestParameterAndItsGraph() throws Exception {
    String page = web.page("ParameterForm2");
    // H10 is offered because the processor settings store it beside H.
    assertTrue(page, page.contains("value=\"H10\""));
    String query = "ParameterForm2?parameterformradar=0&parameterformparameter=H&parameterformtimespan=3600&box=";
    assertShowsLatest(query + "2", "H");
    assertArrayEquals(PNG, graph(web.page(query + "1")));
  }

  @Test
  public void spectrumPagesListTheStoredSpectraAndDrawOne() throws Exception {
    String times = web.page("SpectrumForm?form=time&radar=0&spectrum=Czz10");
    // The first option's value is the timestamp of a stored spectrum, which is then drawn.
    Matcher time = Pattern.compile("<option value=\"(\\d+)\"").matcher(times);
    assertTrue(times, time.find());
    assertArrayEquals(PNG, graph(web.page("SpectrumServlet?radar=0&spectrum=Czz10&timestamp=" + time.group(1))));
  }
}
