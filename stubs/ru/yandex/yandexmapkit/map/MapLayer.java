package ru.yandex.yandexmapkit.map;

/** Stand-in for Yandex MapKit's map layer (see ru.yandex.yandexmapkit.MapView): its request name. */
public class MapLayer {
	public final String requestName;

	public MapLayer(String requestName) {
		this.requestName = requestName;
	}
}
