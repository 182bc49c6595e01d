package nl.dralevan.wgs.radar.driver;

/**
 * create data from radar for 04 request
 */
public class EnrafStruct04 {
	/** message size from radar */
	private int SIZE = 54;

	//seems to be something like a memory map
	//not all fields are used
	private byte[] struct = new byte[SIZE];

	//protocol ID
	public void setAuProtocol(byte[] data) {
		//copy first 9 bytes of data to buffer
		System.arraycopy(data, 0, struct, 0, 9);
	}
	
	/**
	 * Six 9-byte blocks, at offsets 0, 9, 18, 27, 36 and 45, fill all 54 bytes. Every setter needs
	 * data of at least 9 bytes, or arraycopy throws.
	 */
	public void setDabSoftware(byte[] data) {
		//copy 9 bytes of data to buffer
		//skip 0 bytes when copying from data
		//copy to position 9 (from beginning of buffer)
		//copy 9 bytes
		System.arraycopy(data, 0, struct, 9, 9);
	}
	
	public void setDabHardware(byte[] data) {
		// Offset 18 is the third 9-byte block.
		System.arraycopy(data, 0, struct, 18, 9);
	}
	
	public void setRfbHardware(byte[] data) {
		System.arraycopy(data, 0, struct, 27, 9);
	}
	
	public void setLscHardware(byte[] data) {
		System.arraycopy(data, 0, struct, 36, 9);
	}
	
	public void setMumHardware(byte[] data) {
		System.arraycopy(data, 0, struct, 45, 9);
	}

	//constructor with empty string
	public EnrafStruct04() {
		//initialise empty string
		init("");
	}

	/**
	 * Copies at most 54 bytes and leaves the rest of the buffer unchanged; null is ignored. An
	 * empty string copies nothing.
	 */
	public void init(String data) {
		if (data != null) {
			//get string length
			int len = data.length();
			//the possible minimum of the structure size (top) and the data length (bottom)
			int bytesToCopy=Math.min(SIZE, len);
			//copy bytes from string array to struct array from begin to end
			System.arraycopy(data.getBytes(), 0, struct, 0, bytesToCopy);
		}
	}

	/**
	 * Returns the internal array itself, so changes by the caller alter this structure.
	 */
	public byte[] getBytes() {
		return struct;
	}

	/** print the structure contents */
	public static void main(String args[]){
		EnrafStruct04 obj = new EnrafStruct04();
		// A new instance prints 54 zero bytes, because init("") copies nothing.
		System.out.println(""+new String(obj.getBytes()));
	}
	
}
