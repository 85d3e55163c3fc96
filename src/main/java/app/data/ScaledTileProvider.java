/*
 * Supplies Google Maps tiles by filling a URL template with each tile's zoom, column and row. The
 * width and height given to the superclass set the tile size Maps uses to lay tiles out.
 */
package app.data;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tiles from a URL template with {z}, {x} and {y} placeholders, in any order, declared at the given
 * size in pixels so that 256 px tiles show at their physical size on dense screens.
 */
public class ScaledTileProvider extends UrlTileProvider {
    private final String urlTemplate;

    public ScaledTileProvider(int width, int height, String urlTemplate) {
        super(width, height);
        this.urlTemplate = urlTemplate;
    }

    @Override
    public URL getTileUrl(int x, int y, int zoom) {
        try {
            // replace() swaps every occurrence, so a placeholder that appears twice is filled both
            // times.
            return new URL(urlTemplate.replace("{z}", String.valueOf(zoom))
                    .replace("{x}", String.valueOf(x)).replace("{y}", String.valueOf(y)));
        } catch (MalformedURLException e) {
            // A template that does not form a valid URL gives null for every tile, and that tile
            // is left without an image.
            return null;
        }
    }
}
