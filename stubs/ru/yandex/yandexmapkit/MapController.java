package ru.yandex.yandexmapkit;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's map controller (see MapView): holds the centre, zoom, layer, the
 * overlays and the button flags; a repaint invalidates the view.
 */
public class MapController {
	public final MapView mapView;
	public final OverlayManager overlayManager = new OverlayManager();
	final Map<String, MapLayer> layers = new HashMap<>();
	public GeoPoint position;
	public float zoom;
	public MapLayer currentLayer;
	public boolean jamsButton = true, scaleView = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public void setZoomCurrent(float zoom) {
		this.zoom = zoom;
	}

	public void setPositionNoAnimationTo(GeoPoint point) {
		position = point;
	}

	public void showJamsButton(boolean show) {
		jamsButton = show;
	}

	public void showScaleView(boolean show) {
		scaleView = show;
	}

	/** The layer of a request name ("map", "sat", "pmap", ...), one object a name. */
	public MapLayer getMapLayerByLayerRequestName(String name) {
		if (!layers.containsKey(name))
			layers.put(name, new MapLayer(name));
		return layers.get(name);
	}

	public void setCurrentMapLayer(MapLayer layer) {
		currentLayer = layer;
	}

	public void notifyRepaint() {
		mapView.invalidate();
	}
}
