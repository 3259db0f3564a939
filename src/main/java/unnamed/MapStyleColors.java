package unnamed;

import android.graphics.Color;

/** Colours of the night map: the tiles' loading background and the tint of the map buttons. */
public class MapStyleColors {
	public static final int primaryColor = Color.DKGRAY;
}
