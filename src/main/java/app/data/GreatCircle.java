/*
 * Computes the great-circle distance in meters with the haversine formula, and the initial compass
 * bearing in degrees, between two latitude/longitude points given in degrees; the two static
 * methods share no state.
 */
package app.data;

public class GreatCircle {
	
public static double haversineDistance(double lat1Degrees, double lng1Degrees, double lat2Degrees, double lng2Degrees) {
		
		double lat1;
		double lat2;
		double a;
		double c;
		double radius = 6371;
		double d;
		
		// If either point is exactly 0,0, or any coordinate equals 999, the method returns a
		// distance of 0 instead of computing one.
		if ((lat1Degrees == 0 && lng1Degrees == 0) || (lat2Degrees == 0 && lng2Degrees == 0) || lat1Degrees == 999 || lng1Degrees == 999 || lat2Degrees == 999 || lng2Degrees == 999) {
			return 0;
		}

		lat1 = Math.PI * lat1Degrees / 180;	//converts lat1 from degrees to radians
		lat2 = Math.PI * lat2Degrees / 180;	//this converts lat2 from degrees to radians
		
		a = (Math.sin((lat2Degrees - lat1Degrees) * Math.PI / 180 / 2))
				* (Math.sin((lat2Degrees - lat1Degrees) * Math.PI / 180 / 2))
				+ (Math.sin((lng2Degrees - lng1Degrees) * Math.PI / 180 / 2))
				* (Math.sin((lng2Degrees - lng1Degrees) * Math.PI / 180 / 2))
				* (Math.cos(lat1))
				* (Math.cos(lat2));

		// c is the central angle in radians; multiplying it by the 6371 km radius gives kilometers
		// before the conversion to meters.
		c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		d = radius * c;
		d = d * 1000;  //converts kilometers to meters

		return d;
	}


	public static double initialBearing(double lat1Degrees, double lng1Degrees,
			double lat2Degrees, double lng2Degrees) {

		double bearing;
		double dLon;
		double lat1;
		double lat2;
		double y;
		double x;

		lat1 = Math.PI * lat1Degrees / 180;	//converts lat1 from degrees to radians
		lat2 = Math.PI * lat2Degrees / 180;	//this converts lat2 from degrees to radians
		
		dLon = (lng2Degrees - lng1Degrees) * Math.PI / 180;
		y = Math.sin(dLon) * Math.cos(lat2);
		x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
		// atan2 yields -180..180 degrees; adding 360 and taking the remainder maps this to 0..360,
		// so -90 becomes 270 (west).
		bearing = (Math.atan2(y, x) * 180 / Math.PI + 360) % 360;

		return bearing;
	}
	
}
