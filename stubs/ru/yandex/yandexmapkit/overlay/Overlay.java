package ru.yandex.yandexmapkit.overlay;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

/** Stand-in for Yandex MapKit's overlay (see ru.yandex.yandexmapkit.MapView): a list of items. */
public class Overlay {
	public final MapController controller;
	public final List<OverlayItem> items = new ArrayList<>();

	public Overlay(MapController controller) {
		this.controller = controller;
	}

	public void clearOverlayItems() {
		items.clear();
	}

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
	}
}
