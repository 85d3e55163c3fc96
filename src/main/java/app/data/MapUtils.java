/*
 * Static conversions from map tile indices to coordinates, between dp and px, from meters to
 * kilometers or miles rounded to two decimals, and from degrees-minutes-seconds to decimal
 * degrees.
 */
package app.data;

import android.content.Context;

public abstract class MapUtils {

	// Converts Map tile y to latitude
	public static double tileToLatitude(int y, int zoom) {
		
	    // This is the inverse Web Mercator projection: at zoom 0, y=0 gives about 85.05 and y=1
	    // about -85.05, the top and bottom edges of the single tile.
	    double n = Math.PI - (2 * Math.PI * y) / Math.pow(2, zoom);
	    return Math.toDegrees(Math.atan(Math.sinh(n))); 
	}

	// Converts Map tile x to longitude
	public static double tileToLongitude(int x, int zoom) {

	    // x=0 maps to -180 and x=2^zoom maps to 180; the result is the tile's west edge.
	    return (x / Math.pow(2.0, zoom) * 360.0 - 180);
	}

	public static int dpToPx(float dps, Context c) {

		float scale = c.getResources().getDisplayMetrics().densityDpi / 160f;
		return Math.round(dps * scale + 0.5f);
	}

	public static float pxToDp(float px, Context c) {

		float scale = c.getResources().getDisplayMetrics().densityDpi / 160f;
		return px / scale;
	}
	
	public static double metersToKilometers(double meters) {
		double kilometers;
		kilometers = meters / 1000;
		// Rounds to two decimals: 1234 m gives 1.234, then 123, then 1.23 km.
		kilometers = Math.round(kilometers * 100);
		kilometers = kilometers / 100;
		return kilometers;
	}
	
	public static double metersToMiles(double meters) {
		double miles;
		miles = meters * .000621371;
		miles = Math.round(miles * 100);
		miles = miles / 100;
		return miles;
	}
	
    public static double dmsToDecimal(double deg, double mins, double secs) {
	    	
	    	double decimal;
	    	mins = mins / 60;
	    	secs = secs / 3600;
	    	
	    	// Minutes and seconds take the sign of deg, so -33, 30, 0 gives -33.5.
	    	if (deg > 0 || deg == 0) {
	    		decimal = deg + mins + secs;
	    	} else {
	    		decimal = deg - mins - secs;
	    	}
	    	return decimal;
	    }
}
