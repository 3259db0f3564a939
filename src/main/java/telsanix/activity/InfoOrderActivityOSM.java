/*
 * Shows an order's details and its route on an osmdroid map. onCreate parses the order JSON passed
 * in the intent and fills the address, option, bonus, price and distance views. It then hands the
 * stop coordinates to showRoutePoints for markers and the "points" array to drawRouteFromJson for
 * the polyline. drawRouteFromJson also builds zoomToFitTask, which onResume posts to the map each
 * time the screen returns to the foreground. The finished flag is false while the screen is active
 * and true after pause, destroy or back.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.api.IGeoPoint;
import unnamed.StringUtils;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.config.Configuration;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;


public class InfoOrderActivityOSM extends Activity {


	public MapView mapView;
	public ItemizedOverlayWithFocus<OverlayItem> markerOverlay;

	Handler mhandler = new Handler();

	public String pendingText = "";


	public ArrayList<OverlayItem> markers = new ArrayList<OverlayItem>();


	public boolean footerHidden = true;

	public boolean finished = false; // флаг, показывающий что активити была завершена


	public OsmandApplication app;
	public ScrollView scrollLayout;
	public OverlayItem carMarker = null;

	/**
	 * A latitude of exactly 0 means no car position: onCreate passes 0, 0 when there is no last
	 * location, and then only stop markers are added. The first stop gets the pass icon, middle
	 * stops get a white marker on GOOGLE-SAT or GOOGLE-HYBRID and a black one otherwise, and the
	 * last stop gets a finish flag. With a single stop the only marker is the pass icon.
	 */
	public void showRoutePoints(double latitude, double longitude, ArrayList<GeoPoint> loc) {

		try {
			if (latitude != 0) {
				GeoPoint point = new GeoPoint(latitude, longitude);
				carMarker = new OverlayItem("", "", point);
				carMarker.setMarker(getResources().getDrawable(R.drawable.car));
				// overlayItems is never cleared here, so each call appends to whatever earlier
				// calls left in it before handing the list to markerOverlay.
				overlayItems.add(carMarker);
			}

			String mapType = app.getSetting("mapType").toUpperCase();

			for (int i = 0; i < loc.size(); i++) {
				//STARTMARKER
				OverlayItem x = new OverlayItem("", "", loc.get(i));
				if (i == 0)
					x.setMarker(getResources().getDrawable(R.drawable.pass));
				else {
					//DRAW MARKER
					if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
						x.setMarker(getResources().getDrawable(R.drawable.marker_white));
					} else {
						x.setMarker(getResources().getDrawable(R.drawable.marker_black));
					}


				}

				//FINISH POINT

				if (i != 0 && i == loc.size() - 1) {
					if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
						x.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
					} else {
						x.setMarker(getResources().getDrawable(R.drawable.finish_flag));
					}
				}
				overlayItems.add(x);
			}

			markerOverlay.addItems(overlayItems);
			// Slot 0 already holds markerOverlay, added in onCreate; set replaces it in place so
			// the polyline added later stays above it.
			mapView.getOverlays().set(0, markerOverlay);
			mapView.invalidate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ArrayList<OverlayItem> overlayItems = new ArrayList<OverlayItem>();//Overlay Items


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_order_activity_osm_scrool);
		app = (OsmandApplication) this.getApplication();
		app.infoOrderActivity = this; //Инициализируем активность

		try {
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

			String orderJson = getIntent().getStringExtra("info_order_json");

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int width = metrics.widthPixels;
			int height = metrics.heightPixels;

			scrollLayout = findViewById(R.id.ScrolLayout);

			ImageView carIcon = findViewById(R.id.imageButton1);
			carIcon.setVisibility(View.VISIBLE);

			// Caps the details panel once, after its first layout. Example: for a portrait screen
			// of 1920x1080 the cap is 1920 - 480 = 1440 px, and a taller panel is shrunk to that.
			// Landscape screens use a third of the height instead of a quarter. The listener
			// removes itself so later layouts are not capped again.
			scrollLayout.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int panelHeight = scrollLayout.getHeight();
							int breakPoint = height - height / 3;
							if (height > width) {
								breakPoint = height - height / 4;
							}
							ViewGroup.LayoutParams params = scrollLayout.getLayoutParams();
							if (panelHeight > breakPoint) {
								params.height = breakPoint;
							}
							scrollLayout.setLayoutParams(params);
							scrollLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
			);
			ItemizedIconOverlay.OnItemGestureListener gestureListener = new ItemizedIconOverlay.OnItemGestureListener() {
				@Override
				public boolean onItemSingleTapUp(int i, Object item) {
					// Returning true reports a single tap as handled by the overlay; long presses
					// are left unhandled.
					return true;
				}

				@Override
				public boolean onItemLongPress(int i, Object item) {
					return false;
				}
			};
			// The markers list given here is the one zoomToFitTask later reads to compute the
			// bounds.
			markerOverlay = new ItemizedOverlayWithFocus<OverlayItem>(getApplicationContext(), markers, gestureListener);
			mapView = findViewById(R.id.mapview);
			mapView.setBuiltInZoomControls(false);
			mapView.setMultiTouchControls(true);
			mapView.setTilesScaledToDpi(true);

			mapView.getOverlays().add(0, markerOverlay); //Добавляем данные

			// Any parse failure from here on jumps to the catch at the end of onCreate, skipping
			// the rest of the view and map setup.
			JSONObject jsonOrders = new JSONObject(orderJson);

			String tariff = app.getJsonString(jsonOrders, "tariff");
			String orderLength = app.getJsonString(jsonOrders, "order_length");
			String json_addresses = app.getJsonString(jsonOrders, "addresses");
			String options = app.getJsonString(jsonOrders, "options");


			JSONArray array = new JSONArray(json_addresses);
			String text = "";

			ArrayList<GeoPoint> loc = new ArrayList<GeoPoint>();
			// Stops are labelled with consecutive characters counted up from code point 10122.
			// Stop index 1 gets 10123 and index 9 gets 10131. From index 10 on, the label is the
			// number in parentheses, so index 10 shows "(11)".
			text = Character.toString((char) (10122)) + " " + buildAddress(array, 0);

			double coordX = array.getJSONObject(0).getDouble("coord_x");
			double coordY = array.getJSONObject(0).getDouble("coord_y");
			// coord_y is passed as latitude and coord_x as longitude, matching the
			// GeoPoint(latitude, longitude) order.
			loc.add(new GeoPoint(coordY, coordX));

			// получаем настройки из кнопки SharedPreferences (размер шрифта)
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			String sFont = sp.getString(this.getString(R.string.pref_fontOrderDialog), "20");
			// A non-numeric font preference makes valueOf throw, which also aborts the rest of
			// onCreate; when the preference is unset, the default "20" is used.
			Integer fontSize = Integer.valueOf(sFont);

			TextView textView = findViewById(R.id.tochka1);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			textView.setText(text);

			int codePoint = 10122;
			String otherStops = "";
			for (int l = 1; l < array.length(); l++) {
				String ch = "";
				if (l < 10) {
					codePoint++;
					ch = Character.toString((char) codePoint);
				} else ch = "(" + (l + 1) + ")";
				otherStops += ch + " " + buildAddress(array, l) + "\n";
				coordX = array.getJSONObject(l).getDouble("coord_x");
				coordY = array.getJSONObject(l).getDouble("coord_y");
				loc.add(new GeoPoint(coordY, coordX));
			}





			TextView textView2 = findViewById(R.id.tochka2);
			// The second text view is only shown when the order has more than one stop.
			if (!otherStops.equals("")) {
				textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				textView2.setText(otherStops.trim());
				textView2.setVisibility(View.VISIBLE);
			}
			// Turns the JSON array text into one line per option by stripping quotes and brackets
			// and splitting on commas. For example, ["A","B"] becomes "A,B" and then two prefixed
			// lines. A comma inside an option splits it too, and blank entries are dropped.
			if (!options.equals("")) {
				options = options.replaceAll("\"", "");
				options = options.replace("[", "");
				options = options.replace("]", "");
				String opts[] = options.split(",");
				text = "";
				for (int opt = 0; opt < opts.length; opt++) {
					if (!opts[opt].trim().equals("")) text += "\u2705" + opts[opt].trim() + "\n";// check
				}

				TextView descriptionView = findViewById(R.id.info_order_description);
				descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				descriptionView.setVisibility(View.VISIBLE);
				descriptionView.setText(text);
			}


			String rating = app.getJsonString(jsonOrders, "balance");
			// The bonus line appears only when the order carries a non-empty "balance".
			if (!rating.equals("")) {
				TextView bonusInfo = findViewById(R.id.bonus_info);
				bonusInfo.setVisibility(View.VISIBLE);
				String balance = app.getResString(R.string.bonus_balance_client);
				bonusInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
				bonusInfo.setText("\uD83C\uDF81" + balance + rating);
			}


			TextView price = findViewById(R.id.price);
			price.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			price.setText("\uD83D\uDCB0" + tariff);

			TextView distance = findViewById(R.id.distance);
			distance.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
			distance.setText("\uD83D\uDCCF" + orderLength);

			headerTextView = findViewById(R.id.headerTextView);


			mapView.setTileSource(app.mapHelper.getTileSource());
			//Перемещаем карту на текущую позицию
			Location lastLoc = app.getLastLocation();
			// Centering happens before markers are added, at zoom 13; without a last location the
			// map keeps its default view.
			if (lastLoc != null)
				app.centerMapOn(lastLoc.getLatitude(), lastLoc.getLongitude(), true, 0, mapView, 13);

			if (lastLoc != null) {
				showRoutePoints(lastLoc.getLatitude(), lastLoc.getLongitude(), loc);
			} else {
				showRoutePoints(0, 0, loc);
			}

			String route = app.getJsonString(jsonOrders, "points");
			drawRouteFromJson(route);


			Configuration.getInstance().setUserAgentValue("telsanix.driverpm");

			mapView.setUseDataConnection(true);

			finished = false;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public TextView headerTextView;

	/**
	 * Joins the non-empty address and organisation fields of stop id, each followed by ", ", then
	 * trims the final separator. Example: city "A", street "B", all others empty or "null" gives
	 * "A, B, " and then "A, B". Any missing key throws inside getString, so the error is logged
	 * and an empty string is returned.
	 */
	public final String buildAddress(JSONArray array, int id) {
		String resp = "";
		try {
			JSONObject obj = array.getJSONObject(id);
			String city = obj.getString("city");
			String street = obj.getString("street");
			String number = obj.getString("number");
			String entrance = obj.getString("entrance");
			String orgCity = obj.getString("org_city");
			String orgName = obj.getString("org_name");
			String orgStreet = obj.getString("org_street");
			String orgNumber = obj.getString("org_number");
			String fullName = obj.getString("all_name");

			resp = formatField(city)
					+ formatField(street)
					+ formatField(number)
					+ formatField(entrance) + formatField(orgCity)
					+ formatField(orgName)
					+ formatField(orgStreet) + formatField(orgNumber)+formatField(fullName);
			if (resp.endsWith(", ")) resp = resp.substring(0, resp.length() - 2);

		} catch (Exception e) {
			app.logError(e);
		}
		return resp;
	}

	public final String formatField(String field) {
		// The literal text "null" counts as an absent value, like an empty string.
		if (field.equals("") || field.equals("null")) return "";

		return StringUtils.concat(field, ", ");
	}

	/**
	 * Drops the previous car marker before adding the new one, so only one car marker stays in
	 * markerOverlay's items. removeItem and addItem repopulate the overlay.
	 */
	public void updateCarPosition(double latitude, double longitude) {
		try {
			if (markerOverlay != null) {
				//DELETE OLD MARKER
				if (carMarker != null) {
					markerOverlay.removeItem(carMarker);
					mapView.invalidate();
				}

				GeoPoint point = new GeoPoint(latitude, longitude);
				carMarker = new OverlayItem("", "", point);
				carMarker.setMarker(getResources().getDrawable(R.drawable.car));
				markerOverlay.addItem(carMarker);

				mapView.scrollTo(mapView.getScrollX(), mapView.getScrollY());

				mapView.invalidate();
			}
		} catch (Exception e) {
			app.logError(e);
		}
	}


	/**
	 * Each element is a "[lon,lat]" string with longitude first. For example, "[30.1,59.9]" gives
	 * latitude 59.9 and longitude 30.1. The polyline is appended to the overlays after
	 * markerOverlay, and on satellite or hybrid maps it is drawn white and 4 px wide. If parsing
	 * fails, zoomToFitTask is not assigned, so onResume has nothing to post.
	 */
	public void drawRouteFromJson(String json_route) {
		try {

			JSONArray jArray = new JSONArray(json_route);
			int len = jArray.length();
			Polyline overlay = new Polyline();
			ArrayList<GeoPoint> loc = new ArrayList<GeoPoint>();
			String mapType = app.getSetting("mapType");

			if (mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID")) {
				overlay.getPaint().setColor(getResources().getColor(R.color.white_color));
				overlay.getPaint().setStrokeWidth(4);
			}

			for (int l = 0; l < len; l++) {
				String[] lonlat = jArray.getString(l).split(",");
				double lon = Double.parseDouble(lonlat[0].replace("[", ""));
				double lat = Double.parseDouble(lonlat[1].replace("]", ""));

				loc.add(new GeoPoint(lat, lon));

			}


			overlay.setPoints(loc);
			mapView.getOverlays().add(overlay);

			// The task is only stored here; onResume posts it 100 ms later so the map has its size
			// before zooming.
			zoomToFitTask = new Runnable() {
				@Override
				public void run() {

					// zoom to fit all markers
					double latMax = -Double.MAX_VALUE;
					double latMin = Double.MAX_VALUE;
					double lonMax = -Double.MAX_VALUE;
					double lonMin = Double.MAX_VALUE;
					for (int i = 0; i < markers.size(); i++) {
						IGeoPoint p = markers.get(i).getPoint();
						double lat = p.getLatitude();
						double lon = p.getLongitude();
						latMax = Math.max(lat, latMax);
						latMin = Math.min(lat, latMin);
						lonMax = Math.max(lon, lonMax);
						lonMin = Math.min(lon, lonMin);
					}
					double latDif = Math.abs(latMax - latMin);
					double lonDif = Math.abs(lonMax - lonMin);

					// When either span is zero, as with one marker, zoomToSpan is not called.
					// Instead the current zoom is lowered by one and the map centred on that
					// point.
					if (latDif != 0 && lonDif != 0) {
						mapView.getController().zoomToSpan(latDif, lonDif);

						mapView.getController().zoomToSpan(latDif, lonDif);
						mapView.getController().setCenter(new GeoPoint((latMax + latMin) / 2, (lonMax + lonMin) / 2));


						double roundedZoomLevel = mapView.getZoomLevelDouble();
						// Zooming out one level leaves a margin around the markers, and the result
						// is capped at 18.
						roundedZoomLevel = mapView.getZoomLevelDouble() - 1;
						if (roundedZoomLevel > 18)
							roundedZoomLevel = 18;
						mapView.getController().setZoom(roundedZoomLevel);
					} else {
						mapView.getController().setZoom(mapView.getZoomLevelDouble() - 1);
						mapView.getController().setCenter(new GeoPoint((latMax + latMin) / 2, (lonMax + lonMin) / 2));
					}
				}
			};

			mapView.invalidate();
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	public Runnable zoomToFitTask;


	/**
	 * While footerHidden is true the footer and scroll panel are visible. A click hides both and
	 * shows arrowLayout, and the next click restores them.
	 */
	public void arrowOnClick(View v) {
		RelativeLayout layout = findViewById(R.id.relLayoutFooter);
		ScrollView scrollLayout = findViewById(R.id.ScrolLayout);
		RelativeLayout arrowLayout = findViewById(R.id.arrowLayout);

		if (footerHidden) {
			arrowLayout.setVisibility(View.VISIBLE);
			if (scrollLayout != null)
				scrollLayout.setVisibility(View.GONE);
			layout.setVisibility(View.GONE);
			footerHidden = false;
		} else {
			footerHidden = true;
			arrowLayout.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			if (scrollLayout != null)
				scrollLayout.setVisibility(View.VISIBLE);
		}

	}


	public void backOnClick(View v) {
		super.onBackPressed();
		finished = true;

		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finished = true;
		finish();

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		SubMenu maps = menu.addSubMenu(app.getResString(R.string.selecting_map));
		// The submenu item ids are 111, 222 and 333, holding the first three names from
		// app.mapTypeNames.
		maps.add(0, 111, 0, app.mapTypeNames[0]);
		maps.add(0, 222, 0, app.mapTypeNames[1]);
		maps.add(0, 333, 0, app.mapTypeNames[2]);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		finished = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		finished = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// zoomToFitTask is null until drawRouteFromJson has parsed a route, so the null check
		// keeps resume from posting nothing.
		if (mapView != null && zoomToFitTask != null)
			mapView.postDelayed(zoomToFitTask, 100);
		finished = false;
	}
}
