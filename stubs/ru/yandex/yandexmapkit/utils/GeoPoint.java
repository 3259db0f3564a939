package ru.yandex.yandexmapkit.utils;

/** Stand-in for Yandex MapKit's geographic point (see ru.yandex.yandexmapkit.MapView). */
public class GeoPoint {
	public final double latitude, longitude;

	public GeoPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
