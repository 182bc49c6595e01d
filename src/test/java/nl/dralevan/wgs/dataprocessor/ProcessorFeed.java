package nl.dralevan.wgs.dataprocessor;

import java.util.ArrayList;
import java.util.List;

import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.StorableData;

/** Feeds the running program's radars at the pace of their processors and keeps what the processors fire. */
final class ProcessorFeed {
  private ProcessorFeed() {
  }

  /** From now on keeps what each processor fires, one list a processor (lock a list to read it). */
  static List<List<StorableData>> listenToAll() {
    List<List<StorableData>> fired = new ArrayList<>();
    DataProcessingModule module = ModuleManager.getDataProcessingModule();
    for (int i = 0; i < module.getProcessorCount(); i++) {
      List<StorableData> list = new ArrayList<>();
      fired.add(list);
      module.getProcessorAt(i).addDataListener(new DataListener() {
        public void newData(StorableData[] data) {
          // newData may run on another thread than the reader, so each list is guarded by its own
          // lock, the one results() takes.
          synchronized (list) {
            for (StorableData d : data) {
              // Null entries in a fired batch are dropped.
              if (d != null) {
                list.add(d);
              }
            }
          }
        }
      });
    }
    return fired;
  }

  /** hands the radar a measurement once its processor's queue of 200 has room to spare */
  static void feed(int radarIndex, StorableData data) throws InterruptedException {
    // Spins while more than 100 measurements wait, half the queue of 200, so a burst from the
    // caller never fills the queue while the processor lags.
    while (ModuleManager.getDataProcessingModule().getProcessorAt(radarIndex).measurementQueue.getSize() > 100) {
      Thread.sleep(1);
    }
    ModuleManager.getRadarModule().getRadarAt(radarIndex).handleMeasurement(data);
  }
}
