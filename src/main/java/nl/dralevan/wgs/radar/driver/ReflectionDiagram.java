package nl.dralevan.wgs.radar.driver;

import nl.dralevan.wgs.core.TimeStamper;

/**
 * Base for reflection diagrams: X values paired by index with one or more Y series, plus a
 * separate filter curve. Subclasses fill the arrays and set valid; the getters return the arrays
 * themselves, so callers see and can change the live data.
 */
public abstract class ReflectionDiagram {
	protected float[] reflectionXData;
	protected float[][] reflectionYData;

	protected float[] filterXData;
	protected float[] filterYData;
	
	/**
	 * Set once at construction from TimeStamper, so it records when the diagram object was made,
	 * not when its data was filled in.
	 */
	private long time;
	protected String radarName;
	protected boolean valid;
	private String[] description = {"Reflection Diagram"};

	public String getRadarName() {
		return radarName;
	}

	public ReflectionDiagram() {
		time = TimeStamper.getTimeStamp();
	}
	
	public void setDescription(String[] description) {
		this.description = description;
	}
	
	public String[] getDescription() {
		return description;
	}
	
	public boolean isGraph() {
		return true;
	}
	
	/**
	 * Float.MAX_VALUE serves as the marker for a missing sample; every other value, NaN included,
	 * counts as valid.
	 */
	public boolean isValid(float sample) {
		return sample != Float.MAX_VALUE;
	}
	
	public boolean isValid() {
		return valid;
	}
		
	
	/**
	 * @return the reflectionXData
	 */
	public float[] getReflectionXData() {
		return reflectionXData;
	}

	/**
	 * @return the reflectionYData
	 */
	public float[][] getReflectionYData() {
		return reflectionYData;
	}

	/**
	 * @return the time
	 */
	public long getTime() {
		return time;
	}

	/**
	 * @return the filterXData
	 */
	public float[] getFilterXData() {
		return filterXData;
	}

	/**
	 * @return the filterYData
	 */
	public float[] getFilterYData() {
		return filterYData;
	}
	

	/*
	 * Internal class for an invalid reflection diagram
	 */
	static class InvalidReflectionDiagram extends ReflectionDiagram {
		public InvalidReflectionDiagram() {
			super();
			// Leaves all data arrays null, so toString() on this diagram prints "null\n\nnull".
			valid = false;
		}
	}

	/*
	 * Internal class for a default reflection diagram with fixed dummy data
	 */
	static class DefaultReflectionDiagram extends ReflectionDiagram {
		/**
		 * Each RY row must have as many entries as RX (19 here), because the two-array toString
		 * indexes both by the same position.
		 */
		float RX[] = {(float) 1.0, (float) 1.5, (float) 2.0, (float) 2.5, (float) 3.1, (float) 3.6, (float) 4.0, 
				(float) 4.5, (float) 4.9, (float) 5.5, (float) 6.0, (float) 6.5, (float) 7.1, (float) 7.5, 
				(float) 8.0, (float) 8.5, (float) 9.0, (float) 9.5, 10 };
		float RY[][] = { { (float) 51.4, (float) 32.8, (float) 8.0, (float) 4.1, (float) 9.0, (float) 35.5, 
							(float) 44.1, (float) 40.8, (float) 19.0, (float) 6.2, (float) 5.0, (float) 0, 
							(float) 10, (float) 22, (float) 24, (float) 5, (float) 2, (float) 0, (float) 1 }, 
						 { (float) 51.4, (float) 33.8, (float) 10.0, (float) 5.1, (float) 8.0, (float) 33.5, 
							(float) 42.1, (float) 39.8, (float) 20.0,(float)  7.2, (float) 6.0, (float) 1, 
							(float) 9, (float) 23, (float) 27, (float) 6, (float) 0, (float) 3, (float) 0 } };
		/**
		 * Repeated X values (2.8 and 5.1) make vertical steps, so the filter curve runs 70, drops
		 * to 20 between 2.8 and 5.1, then rises to 70 again.
		 */
		float FX[] = {(float) 1.0, (float) 2.8, (float) 2.8, (float) 5.1,  (float) 5.1,  10};
		float FY[] = {(float) 70,  (float) 70,  (float) 20, (float) 20, (float) 70, (float) 70};

		public DefaultReflectionDiagram() {
			super();
			
			reflectionXData = this.RX;
			reflectionYData = this.RY;
			
			filterXData = this.FX;
			filterYData = this.FY;
			
			valid = true;
			
			setDescription(new String[] {"Dit is een dummy string", "en dit ook.","" ,"Nog een","En de laatste" });
		}
		
		public boolean isGraph() {
			return true;
		}
	}
	
	/**
	 * Convert the datastructures in a ReflectionDiagram to a human readable text-representation
	 * @return	A String containing a human readable reflection diagram
	 */
	public String toString() {	
		
		// Filter block first, then the reflection block, separated by a blank line; either block
		// appears as "null" when its arrays are missing.
		return (toString(getFilterXData(),getFilterYData())+"\n\n"+
				toString(getReflectionXData(),getReflectionYData()));	
		
	}	

	/*
	 * Convert the reflection diagram to a readable String
	 * 
	 * @return Reflection diagram in tab separated String format, or null if data is missing
	 * 
	 */
	public static final String toString(float xData[], float[] yData) {
		// yData must have at least xData.length entries, otherwise the loop throws
		// ArrayIndexOutOfBoundsException.
		if (xData == null || yData == null) return null;
		
		StringBuffer sb = new StringBuffer();
		
		// The size header counts points per series, not lines; with two Y series of 19 points the
		// text holds 38 data lines under "Size = 19".
		sb.append("Size = ").append(xData.length);		
		for (int i=0;i<xData.length;i++) {
			sb.append('\n').append(xData[i]).append('\t').append(yData[i]);
		}
		
		return sb.toString();				
	}
	

	/*
	 * Convert the reflection diagram to a readable String
	 * 
	 * @return Reflection diagram in tab separated String format, or null if data is missing
	 * 
	 */
	public static final String toString(float xData[], float[][] yData) {
		if (xData == null || yData == null) return null;
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Size = ").append(xData.length);
		
		for (int j=0;j<yData.length;j++) {
			
			for (int i=0;i<xData.length;i++) {
				sb.append('\n').append(xData[i]).append('\t').append(yData[j][i]);
			}	// end for
			// Puts a blank line after each series so consecutive series stay apart.
			sb.append('\n');
		} // end for
		
		return sb.toString();				
	}
	
	
	/*
	 * Factory methods
	 * 
	 */
	public static ReflectionDiagram getInvalidReflectionDiagram() {
		return new InvalidReflectionDiagram();
	}
	
	public static ReflectionDiagram getDefaultReflectionDiagram() {
		return new DefaultReflectionDiagram();
	}
	
}
