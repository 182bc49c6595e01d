/*
 * Holds a 512-byte buffer, all zeros until a caller fills the array getBytes returns, which is the
 * same array.
 */
package nl.dralevan.wgs.radar.driver;

public class EnrafStruct92
{
	private int SIZE               = 512;
	private byte[] data = new byte[SIZE];
	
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
}
