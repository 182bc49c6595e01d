/*
 * Builds a fixed 45-byte record made of five 9-byte fields laid end to end at offsets 0, 9, 18, 27
 * and 36. Each setter fills one field in place, and getBytes hands out that same array rather than
 * a copy.
 */
package nl.dralevan.wgs.radar.driver;

public class Enraf873Struct04
{
    private int SIZE = 45;
    private byte[] struct = new byte[SIZE];

    public void setAuProtocol (byte[] auProtocol) {
        // Copies exactly the first 9 bytes of the argument. A shorter array makes System.arraycopy
        // throw IndexOutOfBoundsException.
        System.arraycopy(auProtocol, 0, struct, 0, 9);
    }

    public void setDabSoftware (byte[] dabSoftware) {
        System.arraycopy(dabSoftware, 0, struct, 9, 9);
    }

    public void setDabHardware (byte[] hardware) {
        System.arraycopy(hardware, 0, struct, 18, 9);
    }

    public void setHfbHardware (byte[] hfbHardware) {
        System.arraycopy(hfbHardware, 0, struct, 27, 9);
    }

    public void setLscHardware (byte[] lscHardware) {
        System.arraycopy(lscHardware, 0, struct, 36, 9);
    }


    public Enraf873Struct04() {
        // An empty string copies nothing, so every byte starts as zero.
        init("");
    }

    public void init(String defaultStructure) {
        if (defaultStructure != null) {
            int requiredLength = SIZE;
            int length = defaultStructure.length();
            // Copies at most 45 bytes: a 50-character default fills the whole record, while a
            // 10-character one overwrites only bytes 0 to 9.
            int copyLength = Math.min(requiredLength, length);
            System.arraycopy(defaultStructure.getBytes(), 0, struct, 0, copyLength);
        }
    }

    public byte[] getBytes() {
        return struct;
    }

    public static void main (String[] args){
        Enraf873Struct04 struct = new Enraf873Struct04();
        System.out.println(""+new String(struct.getBytes()));
    }
}
