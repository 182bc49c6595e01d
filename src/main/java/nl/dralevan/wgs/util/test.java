/*
 * Entry point that only builds a ValueFormatter and discards it.
 */
package nl.dralevan.wgs.util;

class test {
	public static void main (String args[]) {
		new test (args);
	}

	public test (String args[]) {
		new ValueFormatter ();
	}
}
