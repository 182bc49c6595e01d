package nl.dralevan.wgs.radar.driver;

/**
 * Fixed 40-byte command block; the init string fills it byte for byte, so its characters map to
 * fixed positions.
 */
public class EnrafStruct06
{
	private int SIZE               = 40;
	private byte[] data = new byte[SIZE];
	
	public EnrafStruct06()
	{
		String init = "-4+000+000-1999201D11D----WG22FN--------";
		
		init(init);
	}
	
	
	/**
	 * Sweepsize is only a part in the init string (byte 29)
	 * All the other parameteres (f.e. wakeup temp etc) need to be taken care of at a higher level
	 * @param sweepSize
	 * @throws Exception
	 */
	public EnrafStruct06(int sweepSize) throws Exception
	{
		this (sweepSize, true);
	}
	
	
	/**
	 * Overwrites only position 29 of the default block and, when standard is false, position 30;
	 * every other byte stays as in the default string.
	 */
	public EnrafStruct06(int sweepSize, boolean standard) throws Exception
	{
		//default initialization
		String init = "-4+000+000-1999201D11D----WG22FN--------";
		
		init(init);
		
		//set the sweepsize
		if(sweepSize == 128)
		{
			// Smaller sweeps get higher digit characters: 128 -> '4' (0x34) down to 2048 -> '0'
			// (0x30).
			data[29] = 0x34;
		}
		else if(sweepSize == 256)
		{
			data[29] = 0x33;
		}
		else if(sweepSize == 512)
		{
			data[29] = 0x32;
		}
		else if(sweepSize == 1024)
		{
			data[29] = 0x31;
		}
		else if(sweepSize == 2048)
		{
			//default
			data[29] = 0x30;
		}
		else
		{
			// Any size other than 128, 256, 512, 1024 or 2048 is rejected, after the default
			// string has already been copied in.
			throw new Exception("Unsupported sweep size");
		}
		
		//check if we want to get an extra error spectrum
		if(!standard)
		{
			//get a spectrum with errors
			data[30] = 0x53; //"S";
		}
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
			
			// Longer strings are cut at SIZE; shorter ones leave the remaining bytes as they were.
			len = Math.min(SIZE, len);
			
			// getBytes() uses the platform default charset, so non-ASCII characters could change
			// the byte count; the defaults used here are plain ASCII.
			System.arraycopy(init.getBytes(), 0, data, 0, len);
		}
	}

	public byte[] getBytes()
	{
		// Returns the live array, so changes by the caller alter this struct.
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
		EnrafStruct06 test = new EnrafStruct06();
		
		try
		{
			System.out.println("" + new String(test.getBytes()));
			
			test = new EnrafStruct06(256);
			System.out.println("" + new String(test.getBytes()));
			
			test = new EnrafStruct06(512);
			System.out.println("" + new String(test.getBytes()));
			
			test = new EnrafStruct06(1024);
			System.out.println("" + new String(test.getBytes()));
			
			test = new EnrafStruct06(2048);
			System.out.println("" + new String(test.getBytes()));
		}
		catch(Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}
}
