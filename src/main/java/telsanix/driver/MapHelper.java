package telsanix.driver;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;

/**
 * The map screens' tile helper (app.mapHelper): the tile source that the setting mapType names.
 */
public class MapHelper {
	OsmandApplication app;

	public MapHelper(OsmandApplication app) {
		this.app = app;
	}

	/** The tile source named by the setting mapType; osmdroid's default when it names none. */
	public ITileSource getTileSource() {
		String name = app.getSetting("mapType");
		if (TileSourceFactory.containsTileSource(name))
			return TileSourceFactory.getTileSource(name);
		return TileSourceFactory.DEFAULT_TILE_SOURCE;
	}
}
