/*
 * Reads a received parameter record in place: the constructor keeps the caller's array, and the
 * getters decode fixed offsets, six bytes of characters, two tables of 64 big-endian signed 16-bit
 * values at 6 and 134, and one such value at 262.
 */
package nl.dralevan.wgs.radar.driver;

public class EnrafStruct84 {
	
	private int SIZE     = 600;
	private byte[] data = new byte[SIZE];

	public EnrafStruct84(byte[] d) 
	{
		this.data = d;
	}

	public byte[] getBytes()
	{
		return data;
	}
	
	public int get_id() {
		return data[0];
	}

	private int b2i(byte hi, byte lo) {
		return (hi<<8) + (lo & 0xFF);
	}
	
	public char[] get_au_parameters_version() {
		int offset = 0;
		int len = 6;
		char[] tmp = new char[len];
		for (int i=0; i<len; i++) tmp[i] = (char)data[i+offset];
		return tmp;
	}

	public int[] get_initial_au_kappa_a_b() {
		int offset = 6;
		int len = 64;
		int[] tmp = new int[len];
		// The high byte keeps its sign and the low byte is masked, so bytes 0xFF, 0x38 give -256 +
		// 56 = -200.
		for (int i=0; i<len; i++) tmp[i] = (data[offset+2*i]<<8) + (data[offset+2*i+1] & 0xFF);
		return tmp;
	}

	public int[] get_initial_au_theta_a_b() {
		int offset = 134;
		int len = 64;
		int[] tmp = new int[len];
		for (int i=0; i<len; i++) tmp[i] = (data[offset+2*i]<<8) + (data[offset+2*i+1] & 0xFF);
		return tmp;
	}

	public int get_calibration_sensor_temp() {
		int offset = 262;
		return (data[offset]<<8) + (data[offset+1] & 0xFF);
	}

	public StringBuffer getStringBuffer() throws Exception
	{
		StringBuffer result = null;
		result = new StringBuffer();
		result.append(new String(data, "ISO-8859-1"));
		return result;
	}

	
	
}
