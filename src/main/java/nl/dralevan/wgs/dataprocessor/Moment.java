/*
 * Computes the mean and sample standard deviation of a float array, skipping entries that
 * StorableData.isValid rejects. Both results are computed on first request and cached. The flags
 * are never reset, so later changes to the held array are not reflected.
 */
package nl.dralevan.wgs.dataprocessor;

import nl.dralevan.wgs.data.StorableData;

public class Moment {

   public Moment(float[] in){
      data=in;
   }
   
   /**
    * Example: {2, 4, invalid} gives sum 6 over 2 samples, so ave is 3; with no valid samples ave
    * is NaN.
    */
   private void calculateAvg(){
      int misses=0;
      sum=0f;
      for(int i=0;i<data.length;i++){
         if(StorableData.isValid(data[i])){
            sum+=data[i];
         } else {
            misses++;
         }
      }
      int nrOfSamples=data.length-misses;
      if(nrOfSamples==0){
         ave=Float.NaN;
      } else {  
         ave=sum/(float)nrOfSamples;
      }
      avgCalculated=true;
   }
   
   /**
    * Relies on ave already being set; for {2, 4} this gives var (1+1)/(2-1) = 2 and sdev about
    * 1.414.
    */
   private void calculateStd(){
      float _ave=0;
      int misses=0;
      var=0;
      for(int i=0;i<data.length;i++){
         if(StorableData.isValid(data[i])){
            _ave=data[i]-ave;
            var+=_ave*_ave;
         } else {
            misses++;
         }
      }
      int nrOfSamples=data.length-misses;
      // The n-1 divisor needs at least two valid samples.
      if(nrOfSamples <= 1){
         var=Float.NaN;
         sdev=Float.NaN;
      } else {  
         var/=(float)(nrOfSamples-1);
         sdev=(float)Math.sqrt(var);
      }
      
      stdCalculated=true;
   }
   
   public float getAvg(){
      if(!avgCalculated)
         calculateAvg();
      return ave;
   }

   public float getStd(){
      // The average must exist before the deviation, which reads ave.
      if(!avgCalculated)
         calculateAvg();
      if(!stdCalculated)
         calculateStd();
      return sdev;
   }

   private boolean avgCalculated=false;
   private boolean stdCalculated=false;
   private float[] data;
   
   private float ave;
   private float sdev;
   private float var;
   private float sum;
}
