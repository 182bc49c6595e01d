package nl.dralevan.wgs.dataprocessor;

import java.util.StringTokenizer;
import java.util.Vector;

import nl.dralevan.util.ObjectFIFO;
import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.core.module.ModuleManager;
import nl.dralevan.wgs.data.DataListener;
import nl.dralevan.wgs.data.MeasurementListener;
import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.radar.Radar;

public abstract class DataProcessor implements MeasurementListener, ConfiguratorStrings {

	public DataProcessor() {
		measurementQueue=null;
		dataListeners=new Vector();
      
		running = false;
	}

   /**
    * This must run before start, because it creates the queue and reads the type lists that start
    * and the name getters use.
    */
   public void initialize(Configurator c, int i) throws ModuleInitialisationError {
		measurementQueue=new ObjectFIFO(200);
		storedData=StorableData.toDataIndexArray(c.getProperty("DataProcessorStoreData"+i));
		availableData=StorableData.toDataIndexArray(c.getProperty("DataProcessorGetData"+i));
		
      //read which radars are being handled by this processor
      String property=c.getProperty("DataProcessorRadars"+i);
      // A missing DataProcessorRadars property makes the tokenizer throw. Each name is registered
      // as a measurement listener on its radar.
      StringTokenizer st=new StringTokenizer(property,",");
      int nrOfRadars=st.countTokens();
      // Subclasses veto the radar count before any listener is registered.
      checkRadarCount(nrOfRadars);
      radars=new int[nrOfRadars];
      for(int j=0;st.hasMoreElements();j++){

         String radarName=st.nextToken();
         int radarIndex=ModuleManager.getRadarModule().getRadarIndexByName(radarName);
         // An unknown name aborts initialisation, but radars listed earlier are already registered
         // with this listener.
         if (radarIndex==-1)
            throw new ModuleInitialisationError("Unknown radar name \""+radarName+"\" for Dataprocessor nr "+i);
         Radar r=ModuleManager.getRadarModule().getRadarAt(radarIndex);
		   r.addMeasurementListener(this);
         Logger.log("Adding dataprocessor measurementlistener "+this.getClass().getName()+" to "+r.getName());
         radars[j]=radarIndex;
      }
   }
	
	/**
	 * Method to check the configure file for the for amount of radars to be
	 * configurared
	 * 
	 */
   protected abstract void checkRadarCount(int nrOfRadars) throws ModuleInitialisationError;
    
   
	/**
	 * Defines the calculation interval for [dataType]. 
    * Override method if you want a calculation interval per dataType
	 * 
	 */
	protected abstract long getCalculationInterval(int dataType);
   
	/**
	 * Add a listener
	 */
	public void addDataListener(DataListener dl) {
		synchronized(dataListeners){
			dataListeners.addElement(dl);
		}
	}

	/**
	 * Remove a listener
	 */
	public void removeDataListener(DataListener dl) {
		synchronized(dataListeners){
			dataListeners.removeElement(dl);
		}
	}
	
	/**
	 * Inform registered listeners when new data is available
	 */
	protected void fireNewData(StorableData[] d) {
		// Listeners are called while the lock is held, so a listener that adds or removes itself
		// from inside newData blocks no other thread but holds the lock for the whole call.
		synchronized(dataListeners){
			for (int i = 0; i < dataListeners.size(); i++)
				((DataListener) dataListeners.elementAt(i)).newData(d);
		}
	}
   
   /**
	 * By default the raw data interval is taken from our first radar
	 */
	protected long getRawDataInterval() {
		// Requires at least one configured radar.
		return ModuleManager.getRadarModule().getRadarAt(radars[0]).getHeartbeatPeriod();
	}
	
   
   private void setCalculationIntervals(){
      if(ModuleManager.getStorageAndRetrievalModule()!=null)
         for(int i=0;i<storedData.length;i++){
               // The storage interval is registered only for the first radar, even when several
               // are handled.
               ModuleManager.getStorageAndRetrievalModule().setStorageInterval(radars[0], storedData[i], getCalculationInterval(storedData[i]));
         }
            
   }

	/**
	 * Starts the measurement handling thread
	 * 
	 */
	public void start() {
		running = true;
      setCalculationIntervals();      

      
		// A single low-priority worker drains the queue. stop only clears the flag, so the worker
		// exits after its current remove returns.
		Thread msrmntHandler=new Thread(){
         public void run(){
            Object incommingMeasurement=null;
            while(running){
               incommingMeasurement=null;
               try{
                  incommingMeasurement = measurementQueue.remove();
               } catch (Exception e) {
                  // Any exception from the queue ends this worker for good and leaves the
                  // processor stopped.
                  Logger.log("Unexpected error in DataProcessor "+this+" (E044)"+e+" while processing measurement: "+incommingMeasurement);
                  e.printStackTrace();
                  running = false;
               }
               if(incommingMeasurement!=null)
                  handleIncommingMeasurement((StorableData)incommingMeasurement);
            }
         }
      };
      msrmntHandler.setPriority(Thread.MIN_PRIORITY);
      msrmntHandler.setName(this.getClass().getName());
      msrmntHandler.start();
	}

	/**
	 * Halts the measurement handling thread
	 * 
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Handle new measurement data
	 */
	public void newMeasurement(StorableData m) {
      //check if we are listening for this measurement
      if (isForUs(m)){
         try{
            // The full check and the add share one lock, so add is not expected to block here.
            // When the queue is full the measurement is dropped, not waited on.
            synchronized (measurementQueue){
               if(!measurementQueue.isFull())
                  measurementQueue.add(m);
               else
                  Logger.log("Data buffer full, dropping data");
            }
         } catch (InterruptedException e) {
            // Restores the interrupt status so the caller's thread can still see it.
            Thread.currentThread().interrupt();
         }
      }
	}
    
    public abstract boolean isForUs(StorableData m);

	/**
	 * Handles all the incomming measurements
	 */
	protected abstract void handleIncommingMeasurement(StorableData m);

    public void getAvailableParameterNames(Vector v) {
        for (int i = 0; i < availableData.length; i++)
           v.add(StorableData.getName(availableData[i]));
    }

    /**
     * Get list of all stored non-spectral , i.e. values that only have 
     * one element, parameter names.
     */
    public void getStoredNonSpectralParameterNames(Vector v) {
        for (int i = 0; i < storedData.length; i++)
            if (!StorableData.isSpectral(storedData[i]))
                v.add(StorableData.getName(storedData[i]));
    }

    /**
     * Get list of all stored spectral
     * parameter names.
     */
    public void getStoredSpectralParameterNames(Vector v) {
        for (int i = 0; i < storedData.length; i++)
            if (StorableData.isSpectral(storedData[i]))
                v.add(StorableData.getName(storedData[i]));
    }

    /**
     * Get list of all stored parameter names.
     */
    public void getStoredParameterNames(Vector v) {
        for (int i = 0; i < storedData.length; i++)
            v.add(StorableData.getName(storedData[i]));
    }

	/**
	 * True only when this processor handles the radar and stores the type.
	 */
	public boolean storedDataIsForRadar(int radarIdx, int dataType) {
      boolean b = false;
      for(int i=0;i<radars.length;i++)
         if(radars[i]==radarIdx){
            for(int j=0;j<storedData.length;j++){
               if(dataType==storedData[j])
                  return true;
            }
         }
      return b;
	}
	
	public boolean isForRadar(int radarIdx) {
      boolean b = false;
      for(int i=0;i<radars.length;i++)
         if(radars[i]==radarIdx){
            b=true;
            break;
         }
      return b;
	}
	
	public boolean isOK() {
      return !measurementQueue.isFull();
   }
   
	/**
	 * Queue of incoming measurements
	 */
	protected ObjectFIFO measurementQueue;

	/**
	 * List holding the registered Listeners
	 */
	protected Vector dataListeners;

	/**
	 * List of data types which are stored
	 */
	protected int[] storedData;
	
	/**
	 * List of data types which are calculated/added by the processor
	 */
	protected int[] availableData;
	
	
	/**
	 * Boolean for thread control
	 */
	private boolean running;

   protected int[] radars;
}
