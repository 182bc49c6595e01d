package nl.dralevan.wgs.radar.driver;

import java.io.IOException;

import nl.dralevan.wgs.core.Logger;
import nl.dralevan.wgs.core.TimeStamper;

/**
* Driver for Enraf 973 radar over RS485 as described in: 
* enraf survey radar equipment 
* interface description 
* software part for series 973 
*/
public class Enraf973RS485 extends Enraf973 {

	/**
	 * On the shared RS485 line the radar's input echoes the sent bytes, so these are removed
	 * before the frame is parsed.
	 */
	@Override
	protected String receiveAnswer(byte[] bytesSent) throws IOException {
		int pos;
		long endTime = System.currentTimeMillis() + READ_TIME_OUT;
		int looping = 0;
		int lastRead;
		int headerStart = 0;
		// Index of the next expected echo byte. A byte is treated as echo only if it matches in
		// order, so the echo is skipped once.
		int countTransmitted = 0;
		readBuffer.delete(0, readBuffer.length());
		do { //reading timeout loop for RS485 driver
			//check if we have incoming bytes
			if (serialDriver.getComport().rxReadyCount() > 0) {
				lastRead = serialDriver.getComport().getByte();
				//filter out the echo of the command sent to the radar
				if (countTransmitted < bytesSent.length
						&& lastRead == bytesSent[countTransmitted])
					// Is this still a transmitted byte?
					countTransmitted++;
				else
					readBuffer.append((char) lastRead);
	
				//in common with RS232:
				//check if we got a (& the) header from the answer
				if (looping == 0 && lastRead == LAST_HEADER_BYTE) { // wait for small header
					// The checks see lastRead even when it was an echo byte, but the header is
					// searched for only in the buffer that holds non-echo bytes.
					pos = readBuffer.toString().indexOf(HEADER_STRING);
					if (pos != -1) {
						//start new capture
						looping = 1;
						headerStart = readBuffer.length();
					}
				}
				//check if we got an (& the) footer from the answer
				if (lastRead == LAST_FOOTER_WITHOUT_CHECK_BYTE) { // wait for small footer
					pos = readBuffer.toString().indexOf(FOOTER_STRING_WITHOUT_CHECKSUM);
					if (pos != -1) {
						// Fewer than 2 pending bytes means only the checksum remains. Otherwise
						// the frame is dropped and scanning restarts.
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
						looping = 0;
						readBuffer.delete(0, readBuffer.length());
						headerStart = 0;
					}				}
			} else {
				// Polls twice as often as RS232 while idle; the overall limit is still
				// READ_TIME_OUT.
				TimeStamper.sleep(0, 10);
			}
		} while (System.currentTimeMillis() < endTime); // leave after READ_TIME_OUT milliseconds or
						// if complete sentence was found
		Logger.log("Time out: No answer");
		// Entire communication is the garbage!!
		int avail = readBuffer.length();
		// An unfinished answer is counted as garbage for the broadcast-mode check.
		if (avail > 0) {
			totalGarbage += avail;
			Logger.log("Garbage2: " + avail);
		}
		// A timeout returns null; callers treat that as no answer.
		return null;
	}

}
