package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

/** Stand-in for Yandex MapKit's overlay manager (see MapView): the map's overlays, in order. */
public class OverlayManager {
	public final List<Overlay> overlays = new ArrayList<>();

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
	}
}
