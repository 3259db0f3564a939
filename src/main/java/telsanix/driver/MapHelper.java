package telsanix.driver;

import android.graphics.Color;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

/**
 * The map screens' helper behind app.mapHelper: the tile source chosen by the "mapType" setting,
 * the names offered in the map-type menu, address text and the order route.
 */
public class MapHelper {
	// Map types offered in the menus; the name is saved as the "mapType" setting.
	public String[] mapNames = {"Mapnik", "Google-Sat", "Google-Hybrid"};

	private final OsmandApplication app;

	public MapHelper(OsmandApplication app) {
		this.app = app;
	}

	/** The tile source of the saved "mapType"; OpenStreetMap when unset or unknown. */
	public ITileSource getTileSource() {
		String mapType = app.getSetting("mapType").toUpperCase();
		if (mapType.equals("GOOGLE-SAT")) return google("Google-Sat", "s");
		if (mapType.equals("GOOGLE-HYBRID")) return google("Google-Hybrid", "y");
		return TileSourceFactory.MAPNIK;
	}

	private static ITileSource google(String name, String layers) {
		return new OnlineTileSourceBase(name, 0, 20, 256, ".png",
				new String[] {"https://mt0.google.com/vt/lyrs=" + layers, "https://mt1.google.com/vt/lyrs=" + layers}) {
			@Override
			public String getTileURLString(long index) {
				return getBaseUrl() + "&x=" + MapTileIndex.getX(index) + "&y=" + MapTileIndex.getY(index)
						+ "&z=" + MapTileIndex.getZoom(index);
			}
		};
	}

	/** One address of an order as text: its non-empty parts joined by ", ". */
	public String formatAddress(JSONObject address) {
		String[] keys = {"city", "street", "number", "entrance", "org_city", "org_name", "org_street", "org_number", "all_name"};
		StringBuilder text = new StringBuilder();
		for (String key : keys) {
			String part = address.optString(key, "").trim();
			if (part.equals("") || part.equals("null")) continue;
			if (text.length() > 0) text.append(", ");
			text.append(part);
		}
		return text.toString();
	}

	/** The distance from the driver's last fix to the point, as a text line; "" when unknown. */
	public String describePoint(double lon, double lat) {
		Location fix = app.getLastLocation();
		if (fix == null || (lat == 0.0 && lon == 0.0)) return "";
		float[] meters = new float[1];
		Location.distanceBetween(fix.getLatitude(), fix.getLongitude(), lat, lon, meters);
		return String.format(Locale.US, "📍%.1f км\n", meters[0] / 1000);
	}

	/**
	 * The route of an order from its "points" (a JSON array of [lon,lat] pairs, as arrays or as
	 * text), put into overlay slot 3 of the map; empty when there are none.
	 */
	public Polyline buildRoute(String pointsJson, MapView mapView) {
		Polyline route = new Polyline();
		String mapType = app.getSetting("mapType").toUpperCase();
		if (mapType.equals("GOOGLE-SAT") || mapType.equals("GOOGLE-HYBRID")) {
			route.getOutlinePaint().setColor(Color.WHITE);
			route.getOutlinePaint().setStrokeWidth(4);
		}
		ArrayList<GeoPoint> points = new ArrayList<>();
		try {
			JSONArray array = new JSONArray(pointsJson);
			for (int i = 0; i < array.length(); i++) {
				String[] lonlat = array.getString(i).replace("[", "").replace("]", "").split(",");
				points.add(new GeoPoint(Double.parseDouble(lonlat[1].trim()), Double.parseDouble(lonlat[0].trim())));
			}
		} catch (Exception e) {
			if (pointsJson != null && !pointsJson.equals("")) app.logError(e);
			points.clear();
		}
		route.setPoints(points);
		List<Overlay> overlays = mapView.getOverlays();
		if (overlays.size() > 3) overlays.set(3, route);
		else overlays.add(route);
		mapView.invalidate();
		return route;
	}
}
