package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

/** Stand-in for Yandex MapKit's overlay item (see ru.yandex.yandexmapkit.MapView): a point and its icon. */
public class OverlayItem {
	public final GeoPoint point;
	public final Drawable drawable;

	public OverlayItem(GeoPoint point, Drawable drawable) {
		this.point = point;
		this.drawable = drawable;
	}
}
