/*
 * A mutable holder that pairs a latitude and longitude with a name, all set by the constructor.
 */
package unnamed;

final class GeoPoint {	
	
	public double latitude;
	public double longitude;
	
	public String name;		
	
	public GeoPoint(double latitude, double longitude, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;		
	}

}
