/*
 * Holds a 30-byte text record initialised from a fixed template. One constructor also sets the
 * sweep-size code at index 24 from a sample count. getBytes exposes the live array, and
 * getStringBuffer returns it as text.
 */
package nl.dralevan.wgs.radar.driver;

public class Enraf873Struct06
{
  private int SIZE = 30;
  private byte[] data = new byte[SIZE];

  public Enraf873Struct06() {
    // The template is exactly 30 characters and already holds '2' at index 24, so this matches the
    // 512-sample layout.
    init("+0+000+000-N035401EN0RWS2-----");
  }

  public Enraf873Struct06 (int nrOfSamples) throws Exception{
    init("+0+000+000-N035401EN0RWS2-----");
    // Larger sweeps get smaller digits: 128 gives '4' and 1024 gives '1'. Any other count is
    // rejected after the template has been copied.
    if (nrOfSamples == 128) {
        data[24] = (byte) '4';
    } else if (nrOfSamples == 256) {
        data[24] = (byte) '3';
    } else if (nrOfSamples == 512) {
        data[24] = (byte) '2';
    } else if (nrOfSamples == 1024) {
        data[24] = (byte) '1';
    } else {
      throw new Exception("Unsupported sweep size");
    }
  }

  public void init (String defaultStructure){
    if (defaultStructure != null) {
      int requiredLength = SIZE;
      int length = defaultStructure.length ();
      int copyLength = Math.min (requiredLength, length);
      System.arraycopy (defaultStructure.getBytes(), 0, data, 0, copyLength);
    }
  }

  public byte[] getBytes() {
    return data;
  }

  public StringBuffer getStringBuffer () throws Exception {
      StringBuffer stringBuffer = new StringBuffer();
      // ISO-8859-1 maps each byte to exactly one char, so the text always has 30 characters.
      stringBuffer.append(new String(data, "ISO-8859-1"));
      return stringBuffer;
  }

  public static void main (String[] args){
      Enraf873Struct06 struct06 = new Enraf873Struct06();
      try {
        System.out.println(""+new String(struct06.getBytes()));
        struct06 = new Enraf873Struct06(256);
        System.out.println(""+new String(struct06.getBytes()));
        struct06 = new Enraf873Struct06(512);
        System.out.println(""+new String(struct06.getBytes()));
        struct06 = new Enraf873Struct06(1024);
        System.out.println(""+new String(struct06.getBytes()));
      } catch (Exception e) {
          System.out.println(e.getMessage());
      }

  }
}
