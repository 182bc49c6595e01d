package nl.dralevan.wgs.dataprocessor;

import java.util.Vector;

import nl.dralevan.wgs.core.module.Configurator;
import nl.dralevan.wgs.core.module.ConfiguratorStrings;
import nl.dralevan.wgs.core.module.Module;
import nl.dralevan.wgs.core.module.ModuleInitialisationError;
import nl.dralevan.wgs.data.DataListener;

public class DataProcessingModule implements Module, ConfiguratorStrings {

   protected transient DataProcessor[] processors;
   
   private String[] availableParameterNames=null;
   private String[] storedParameterNames=null;
   private String[] storedSpectralParameterNames=null;
   
	/**
	 * Tells if any processor stores a certain data type for a certain radar
	 */
	public boolean storedDataIsForRadar(int radarIndex, int dataType) {
      boolean b = false;

      // Stops at the first processor that stores this type for the radar.
      for(int i=0;i<processors.length;i++)
         if(processors[i].storedDataIsForRadar(radarIndex, dataType)){
            b=true;
            break;
         }
      
		return b;
	}

	public String[] getAvailableParameterNames() {
		// The result is cached on first call, so processors must already be loaded. Later changes
		// to processors are not reflected.
		if(availableParameterNames==null){
			Vector parameterNames=new Vector();
			for(int i=0;i<processors.length;i++)
				processors[i].getAvailableParameterNames(parameterNames);
         availableParameterNames=trimDataTypeList(parameterNames);
		}
      return availableParameterNames;
	}

	/**
	 * Get a list of available parameter names for a certain radar
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getAvailableParameterNames(int radarIdx) {
		Vector parameterNames=new Vector();
		
		for(int i=0;i<processors.length;i++)
			if(processors[i].isForRadar(radarIdx))
				processors[i].getAvailableParameterNames(parameterNames);

      return trimDataTypeList(parameterNames);
	}
	
	/**
	 * Get a list of stored non-spectral parameter names for a certain radar
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getStoredNonSpectralParameterNames(int radarIdx) {
		Vector parameterNames=new Vector();
		
		for(int i=0;i<processors.length;i++)
			if(processors[i].isForRadar(radarIdx))
				processors[i].getStoredNonSpectralParameterNames(parameterNames);

      return trimDataTypeList(parameterNames);
	}
	
	/**
	 * Get a list of stored spectral parameter names for all radars
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getStoredSpectralParameterNames() {

      // This is cached like the other all-radar lists, while the per-radar variants are rebuilt on
      // every call.
      if(storedSpectralParameterNames==null){
		   Vector parameterNames=new Vector();
		
		   for(int i=0;i<processors.length;i++)
            processors[i].getStoredSpectralParameterNames(parameterNames);
		
			storedSpectralParameterNames=trimDataTypeList(parameterNames);
      }
		
		return storedSpectralParameterNames;
	}
	
	/**
	 * Get a list of stored spectral parameter names for a certain radar
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getStoredSpectralParameterNames(int radarIdx) {

		Vector parameterNames=new Vector();
		
		for(int i=0;i<processors.length;i++)
			if(processors[i].isForRadar(radarIdx))
				processors[i].getStoredSpectralParameterNames(parameterNames);
		
		return trimDataTypeList(parameterNames);
	}
	
	/**
	 * Get a list of stored parameter names (both spectral and
	 * non-spectral)
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getStoredParameterNames() {
		if(storedParameterNames==null){
			Vector parameterNames=new Vector();
			for(int i=0;i<processors.length;i++)
				processors[i].getStoredParameterNames(parameterNames);
				
			storedParameterNames=trimDataTypeList(parameterNames);
		}
      return storedParameterNames;
	}
	
	/**
	 * Get a list of stored parameter names for a certain radar
	 * 
	 * @return A list filled with datanames or an empty array
	 */
	public String[] getStoredParameterNames(int radarIdx) {
			Vector parameterNames=new Vector();
		
			for(int i=0;i<processors.length;i++)
				if(processors[i].isForRadar(radarIdx))
					processors[i].getStoredParameterNames(parameterNames);
				
		return trimDataTypeList(parameterNames);
	}
	
	/**
	 * Removes duplicates in place while keeping the first occurrence and its order, so the
	 * caller's vector is changed. For example a, b, a, c becomes a, b, c.
	 */
	private String[] trimDataTypeList(Vector v){
      //remove double entries
      for(int i=0;i<v.size();i++){
         String s=(String)v.elementAt(i);
         // Searching again from i+1 after each removal drops every later copy, because the indices
         // shift down after each remove.
         for(int j=v.indexOf(s,i+1);j!=-1;j=v.indexOf(s,i+1))
            v.remove(j);
      }
      //represent vector as a string array
      String[] s=new String[v.size()];
      for(int i=0;i<s.length;i++){
         s[i]=(String)v.elementAt(i);
      }
      return s;
   }

	/**
	 * Add a listener
	 */
	public synchronized void addDataListener(DataListener dl) {
      for(int i=0;i<processors.length;i++)
         processors[i].addDataListener(dl);
	}

	/**
	 * Remove a listener
	 */
	public synchronized void removeDataListener(DataListener dl) {
      for(int i=0;i<processors.length;i++)
         processors[i].removeDataListener(dl);
	}

   private void loadDataProcessors(Configurator c) throws ModuleInitialisationError{
      Vector procs=new Vector();
      int i=0;
      // Processors are numbered from 0 upward and loading stops at the first missing index. A gap
      // therefore hides all later entries.
      while(c.getProperty("DataProcessor"+i)!=null){
         try{
            System.out.println("loading data processor "+c.getProperty("DataProcessor"+i));
            Class loadedClass=Class.forName(c.getProperty("DataProcessor"+i));
            DataProcessor dp=(DataProcessor)loadedClass.newInstance();
            // The index passed here selects this processor's own numbered properties.
            dp.initialize(c, i);
            procs.addElement(dp);
            i++;
         }catch(Exception e){
            // Any failure in loading, casting or initialising aborts the whole module.
            throw new ModuleInitialisationError("Error loading and starting Dataprocessor "+c.getProperty("DataProcessor"+i)+": "+e);
         }
      }
      this.processors=new DataProcessor[procs.size()];
      for(i=0;i<processors.length;i++)
         processors[i]=(DataProcessor)procs.elementAt(i);
   }
   
	/**
	 * Starts all data processors
	 * 
	 */
	public void start() {
      for(int i=0;i<processors.length;i++){
         processors[i].start();
      }
	}

	/**
	 * Halts all data processors
	 * 
	 */
	public void stop() {
      for(int i=0;i<processors.length;i++){
         processors[i].stop();
      }
	}

   /**
    * Reports false as soon as any processor's queue is full.
    */
   public boolean isOK() {
      for(int i=0;i<processors.length;i++){
        if(!processors[i].isOK()){
           return false;
        }
     }
     return true;
   }


   /**************************
	 * Module interface Methods 
	 */
   public void initialize(Configurator c) throws ModuleInitialisationError {
      loadDataProcessors(c);
   }
      
	public String getDebugString() {
		return toString();
	}
}
