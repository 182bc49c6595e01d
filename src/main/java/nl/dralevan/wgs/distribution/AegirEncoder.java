/*
 * Encodes measurement data as text sentences that begin with "$WHRHA," or "$WPRHA," and end in CR
 * LF. A batch gives a one-element array and a single item gives a plain string. The batch method
 * picks the sentence form from the type of the first element only. It then fills the "$WPRHA"
 * fields by scanning the whole batch once per type, in a fixed order. getEncoderName returns
 * "aegir", the key that Distributor maps to this class and that DistributionModule saves as the
 * protocol.
 */
package nl.dralevan.wgs.distribution;

import java.text.DecimalFormat;

import nl.dralevan.wgs.data.StorableData;
import nl.dralevan.wgs.data.StorableValue;

public class AegirEncoder implements Encoder {
	/**
	 * Always signs and pads to four integer digits, rounding half-even: 12.6 gives "+0013" and -5
	 * gives "-0005". Values of five or more digits are not cut, so 12345 gives "+12345". The
	 * instance is static and shared by every encoder.
	 */
	private static DecimalFormat FRMT = new DecimalFormat("+0000;-0000");

	public String[] encode(StorableData[] datas) {
		StringBuffer strbuf = new StringBuffer();
		// a bundle starting with type 0 is sent as a single $WHRHA sentence
		StorableData first = datas[0];
		// When the first element has type 0, the rest of the batch is ignored and a single-value
		// sentence is produced.
		if (first.getType() == 0) {
			strbuf.append("$WHRHA,");
			if (first.isValid() && first instanceof StorableValue) {
				strbuf.append(FRMT.format(((StorableValue) first).getValue()));
			} else {
				strbuf.append("+9999");
			}
		} else {
			// one field per data type, in fixed order; missing or invalid values become +9999
			strbuf.append("$WPRHA,");
			strbuf.append("+9999"); // We don't seem to have this value
			strbuf.append(",");
			// Each field loop appends every match it finds. A type absent from the batch leaves
			// its field empty between two commas. A type present twice puts two numbers side by
			// side with no separator.
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 119) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 129) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 131) {
					if (data.isValid() && data instanceof StorableValue) {
						// Types 131, 130 and 123 are scaled by ten before formatting, so 2.5 is
						// sent as "+0025" and 0.04 as "+0000".
						strbuf.append(FRMT.format(((StorableValue) data).getValue() * 10));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 130) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue() * 10));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 123) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue() * 10));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 112) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 176) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 175) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
			strbuf.append(",");
			for (int i = 0; i < datas.length; i++) {
				StorableData data = datas[i];
				if (data.getType() == 139) {
					if (data.isValid() && data instanceof StorableValue) {
						strbuf.append(FRMT.format(((StorableValue) data).getValue()));
					} else {
						strbuf.append("+9999");
					}
				}
			}
		}
		// Both sentence forms end with carriage return then line feed, and the batch result always
		// holds exactly one string.
		strbuf.append("\r");
		strbuf.append("\n");
		String[] result = new String[1];
		result[0]=strbuf.toString();
		return result;
	}

	/**
	 * Distributor calls this for each queued measurement when no heartbeat is set and transmits
	 * the result unchanged, so a non-zero type still sends a bare line ending.
	 */
	public String encode(StorableData data) {
		StringBuffer strbuf = new StringBuffer();
		// only type 0 is encoded; any other type yields just a line ending
		if (data.getType() == 0) {
			strbuf.append("$WHRHA,");
			if (data.isValid() && data instanceof StorableValue) {
				strbuf.append(FRMT.format(((StorableValue) data).getValue()));
			} else {
				strbuf.append("+9999");
			}
		} 
		strbuf.append("\r");
		strbuf.append("\n");
		return strbuf.toString();
	}

	public String getEncoderName() {
		return "aegir";
	}

}
