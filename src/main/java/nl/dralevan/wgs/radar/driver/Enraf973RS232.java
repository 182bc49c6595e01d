package nl.dralevan.wgs.radar.driver;

import java.io.IOException;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;

/**
* Driver for Enraf 973 radar over RS232 as described in: 
* enraf survey radar equipment 
* interface description 
* software part for series 973 
*/
public class Enraf973RS232 extends Enraf973 {

	@Override
	protected String receiveAnswer(byte[] bytesSent) throws IOException
	{
		int pos;
		long endTime = System.currentTimeMillis()+READ_TIME_OUT;
		//looping=1 then inside header
		int looping = 0;
		int lastRead;
		int headerStart = 0;
		// A leftover buffer from an earlier call would corrupt headerStart.
		readBuffer.delete(0, readBuffer.length());
		do { //reading timeout loop for RS232 driver
			//check if we have incoming bytes
			if (serialDriver.getComport().rxReadyCount() > 0) {
				lastRead = serialDriver.getComport().getByte();
				readBuffer.append((char) lastRead);
				//in common with RS485:
				//check if we got a (& the) header from the answer
				if (looping == 0 && lastRead == LAST_HEADER_BYTE) { // wait for small header
					pos = readBuffer.toString().indexOf(HEADER_STRING);
					if (pos != -1) {
						//start new capture
						looping = 1;
						// Capture starts just after the header, so the returned text excludes it.
						headerStart = readBuffer.length();
					}
				}
				//check if we got an (& the) footer from the answer
				if (lastRead == LAST_FOOTER_WITHOUT_CHECK_BYTE) { // wait for small footer
					pos = readBuffer.toString().indexOf(FOOTER_STRING_WITHOUT_CHECKSUM);
					if (pos != -1) {
						// Fewer than 2 pending bytes means only the checksum can follow, so this
						// is the last frame. The substring drops the 0x03.
						if (serialDriver.getComport().rxReadyCount() < 2) { // found
																			// complete
																			// sentence	
							//create answer without header and footer
							String str = readBuffer.substring(
										headerStart,
										readBuffer
												.length()
												- 1);
							//read checksum byte
							serialDriver.getComport().getByte(); 
							//return without additional logging
							return str; // Normal return, everything is ok
						}
						// More data follows the footer, so this frame is discarded and the scan
						// restarts on the next one.
						looping = 0;
						readBuffer.delete(0, readBuffer.length());
						headerStart = 0;
					}				}
			} else {
				// Short sleep while idle; the loop still exits READ_TIME_OUT ms after entry.
				TimeStamper.sleep(0, 20);
			}
		} while (System.currentTimeMillis() < endTime); // leave after READ_TIME_OUT milliseconds or
						// if complete sentence was found
		Logger.log("Time out: No answer");
		// Entire communication is the garbage!!
		int avail = readBuffer.length();
		// Everything received without a complete frame counts toward broadcast detection.
		if (avail > 0) {
			totalGarbage += avail;
			Logger.log("Garbage2: " + avail);
		}
		//timeout: return null
		return null;
	}

	

}
