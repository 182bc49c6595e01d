/*
 * Keeps one 20-byte record, filled by the constructor from a default string whose bytes at 3, 5,
 * 8, 12, 15 and 19 act as separators; each setter overwrites only its own fixed slot between them.
 */
package nl.dralevan.wgs.radar.driver;

public class EnrafStruct32
{
	private int SIZE               = 20;
	private byte[] struct = new byte[SIZE];
	
	/**
	 * Copies the first three bytes; like every setter here, a source shorter than its slot throws
	 * IndexOutOfBoundsException.
	 */
	public void setBalance(byte[] valueH) 
	{	
		System.arraycopy(valueH, 0, struct, 0, 3);
	}

	public void setGainA(byte height) 
	{
		struct[4] = height;
		
	}

	public void setAStart(byte[] height)
	{
		System.arraycopy(height, 0, struct, 6, 2);
		
	}

	public void setBStart(byte[] height)
	{
		System.arraycopy(height, 0, struct, 9, 3);
		
	}

	public void setAStop(byte[] height) 
	{
		System.arraycopy(height, 0, struct, 13, 2);
	}

	public void setBStop(byte[] height)
	{
		System.arraycopy(height, 0, struct, 16,3);
	}
	
	public EnrafStruct32()
	{
		String init = "080|1|00 039|00 055-";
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
			
			System.arraycopy(init.getBytes(), 0, struct, 0, len);
		}
	}

	/**
	 * Returns the live array, so setter calls made afterwards also change bytes a caller already
	 * holds.
	 */
	public byte[] getBytes()
	{
		return struct;
	}
	
	public static void main(String[] args) 
	{
		EnrafStruct32 struct = new EnrafStruct32();
    	
		System.out.println("" + new String(struct.getBytes()));
	}
}
