package nl.dralevan.wgs.radar.driver;

import nl.dralevan.util.Format;
import nl.dralevan.wgs.core.Logger;

/**
 * Fixed 25-byte block: range begin (6 digits), range end (6), fixed settings (11), mrHit (2).
 */
public class EnrafStruct24
{
	private int SIZE               = 25;
	private byte[] data = new byte[SIZE];
	
	public EnrafStruct24()
	{
		// target range begin (6), target range end (6), fixed settings (11), mrHit (2)
		String init = "0979801031008550010055032";
		
		init(init);
	}

	/**
	 * Builds the init string with a target range window around the centre position
	 * and the given mrHit value.
	 * @param rangeTrack
	 * @param mrHit
	 */
	public EnrafStruct24(double rangeTrack, int mrHit)
	{
		int minR, maxR;

		double maxSoftwareRange = 100000;
		
		// Despite the name this is rangeTrack divided by 100000; e.g. 1024000000 gives 10240, so
		// the window becomes 100540 +/- 5120 = 095420..105660.
		double km_target_range = rangeTrack/maxSoftwareRange;
		
		// exactly the tracking window
		minR = 100540 - (int)(km_target_range / 2);
		// The window is centred on 100540; a result wider than six digits makes the string longer,
		// which shifts later fields and is then truncated at SIZE.
		maxR = 100540 + (int)(km_target_range / 2);
		
		String target_range_low = new Format("%06d").format(minR);
		String target_range_high = new Format("%06d").format(maxR);
		String init = target_range_low + target_range_high;
		
		init += "85500100550";

		// mrHit takes two digits; values of 100 or more add a character that falls past SIZE and
		// is dropped.
		String mrHit_string = new Format("%02d").format(mrHit);
		init += mrHit_string;
		
		Logger.log("Init string: " + init);
		init(init);
	}
	
	
	/**
	 * copies the bytes of the init string into the struct (at most SIZE bytes)
	 * @param init
	 */
	public void init(String init)
	{
		if(init!=null)
		{
			int len = init.length();
			
			len = Math.min(SIZE, len);
			
			System.arraycopy(init.getBytes(), 0, data, 0, len);
		}
	}

	public byte[] getBytes()
	{
		return data;
	}
	
	public StringBuffer getStringBuffer() throws Exception
	{
		StringBuffer result = null;
		result = new StringBuffer();
		result.append(new String(data, "ISO-8859-1"));
		return result;
	}
	
	public static void main(String[] args) 
	{
    	EnrafStruct24 test = new EnrafStruct24();
    	System.out.println("" + new String(test.getBytes()));
    	
    	test = new EnrafStruct24(1024000000, 32);
    	System.out.println("" + new String(test.getBytes()));
	}
}
