package unnamed;

import android.content.Context;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import telsanix.activity.goHomeActivity;

/**
 * The drawing tool of the go-home screen: while editing is on, a tap on the map adds the
 * tapped point to the screen's points and redraws its polygon. Off, it lets taps through.
 */
public class RouteEditOverlay extends Overlay {
	goHomeActivity screen;

	// taps add points
	public boolean editing;

	public RouteEditOverlay(Context context, goHomeActivity screen) {
		this.screen = screen;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
		if (!editing)
			return false;
		screen.points.add((GeoPoint) mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY()));
		screen.drawPolygon();
		return true;
	}
}
