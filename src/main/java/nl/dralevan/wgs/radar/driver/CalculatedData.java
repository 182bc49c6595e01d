package nl.dralevan.wgs.radar.driver;

//Klasse om de berekende gegevens tijdelijk op te kunnen slaan, voor logging of doorgifte
class CalculatedData
{
	float[] maxima = null;
	float[] positions = null;
	float[] energies = null; //niet in spectrum vermeld
	int[] qualities = null;  //niet in spectrum vermeld
	boolean valids[] = null;
}
