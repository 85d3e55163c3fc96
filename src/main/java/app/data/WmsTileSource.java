/*
 * Builds a WMS request URL for each map tile by appending the tile's bounding box, its pixel size
 * and the PNG format to a base URL that must end just before the box values.
 */
package app.data;

import java.net.MalformedURLException;
import java.net.URL;

import com.google.android.gms.maps.model.UrlTileProvider;

public class WmsTileSource extends UrlTileProvider {

	private String wmsBaseUrl;
	private int width, height;
	
	public WmsTileSource(int w, int h, String url) {
		super(w, h);
		this.wmsBaseUrl = url;		
		this.width = w;
		this.height = h;
	}
	
	@Override
	public URL getTileUrl(int xWrapped, int y, int zoomLevel) {
	
		URL url = null;
	
		try {
			// The box order is west, south, east, north; y + 1 gives the south edge because tile
			// rows count downward, and %2C is an encoded comma.
			url = new URL(wmsBaseUrl+MapUtils.tileToLongitude(xWrapped, zoomLevel) + "%2C" + MapUtils.tileToLatitude(y + 1, zoomLevel) + "%2C" + MapUtils.tileToLongitude(xWrapped+1, zoomLevel) + "%2C" + MapUtils.tileToLatitude(y, zoomLevel) + "&WIDTH=" + width + "&HEIGHT=" + height + "&FORMAT=image/png");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// Returns null if the URL is malformed.
		return url;
	}

}
