/*
 * Defines a contract for objects that report a single long timestamp.
 */
package nl.dralevan.util;

public interface TimeStamped {
  long getTimeStamp();
}
