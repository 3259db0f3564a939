package ru.yandex.yandexmapkit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for Yandex MapKit's map view (the library is not served here, and it is a map renderer):
 * a plain View that holds its controller (centre, zoom, layer, overlays) and draws no map. Only what
 * the car map screen calls.
 */
public class MapView extends View {
	public final MapController controller = new MapController(this);
	public boolean screenButtons;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void showBuiltInScreenButtons(boolean show) {
		screenButtons = show;
	}

	public MapController getMapController() {
		return controller;
	}
}
