/*
 * Holds one spectrum of float values from a radar at a time stamp and renders it as text. Entries
 * failing isValid print as NaN, both in the comma-separated string and in the one-value-per-line
 * toString form.
 */
package nl.dralevan.wgs.data;

import nl.dralevan.wgs.core.TimeStamper;

public class SpectralValue extends StorableData {

	public SpectralValue(int id, int radarIndex, float[] ss, long time){
		super(id, radarIndex, time);
		values=ss;
	}
	
	/**
	 * Appends all entries but the last with a trailing comma, then the last on its own, so the
	 * array must not be empty.
	 */
	public String getValueString() {
		StringBuffer text = new StringBuffer();

		for (int i = 0; i < values.length - 1; i++) {
			if(!isValid(values[i]))
				text.append("NaN");
			else
				text.append(to2Digit(values[i]));
			text.append(',');
		}
		if(!isValid(values[values.length-1]))
			text.append("NaN");
		else
		text.append(to2Digit(values[values.length - 1]));
		return text.toString();
	}
   
   /**
    * Hands out the stored array itself, so changes by the caller alter this value.
    */
   public float[] getValues(){
      return values;
   }
   
   /**
    * True as soon as any single entry is valid.
    */
   public boolean isValid(){
      for(int i=0;i<values.length;i++)
         if(isValid(i))
            return true;
      return false;
   }
   public boolean isValid(int idx){
      return isValid(values[idx]);
   }
   
   public String toString(){
      StringBuffer tmp=new StringBuffer();
      tmp.append("SpectralValue: from ");
      tmp.append(radarIndex);
      tmp.append(" @ ");
      tmp.append(TimeStamper.toString(timeStamp));
      for(int i=0;i<values.length;i++){
         if(!isValid(values[i]))
            tmp.append('\n').append("NaN");
         else
            tmp.append('\n').append(to2Digit(values[i]));
      }
      return tmp.toString();
   }
   
   protected float[] values;

}
