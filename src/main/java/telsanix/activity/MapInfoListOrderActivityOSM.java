/*
 * Shows a map of open orders and, once one is picked, the details of that single order with its
 * route and a way to take or decline it. loadOrders turns app.orders into tappable markers. A tap
 * sends get_info_order2 to the server, and showOrderInfo renders the reply: the text panel,
 * numbered points via showRoutePoints, the server route, and either buildButtons or buildSlider
 * depending on the pref_beru setting. Both answer paths send a 05: or 02: command, call resetState
 * and reloadOrders, wake the polling thread and finish when standalone. Overlays are addressed by
 * fixed slot index in mapView, infoShown decides whether onResume and reloadOrders redraw the
 * order list, and showOrderInfo only stores its zoom in pendingZoom for onResume to run.
 */
package telsanix.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.views.MapView;

import phasedseekbar.PhasedSeekBar;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import unnamed.PollingThread;
import org.osmdroid.views.overlay.ItemizedOverlayWithFocus;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import unnamed.SliderInteractionListener;
import org.osmdroid.api.IGeoPoint;
import unnamed.SliderAdapter;
import org.osmdroid.api.IMapController;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.util.GeoPoint;

import telsanix.driver.OsmandApplication;
import telsanix.driverpm.R;

/**
 * The activity keeps a static reference to its latest instance in instance, which the slider and
 * button handlers pass to app.showMessage and app.showProgress as the owning activity.
 */
public class MapInfoListOrderActivityOSM extends Activity {
    /**
     * Set in onCreate from getApplication and used for settings, strings, server commands and the
     * shared order map.
     */
    public OsmandApplication app;            // Приложение

    /**
     * Built once in onCreate over pointMarkers. showRoutePoints refills that list and puts this
     * overlay back into slot 1, which loadOrders otherwise gives to a freshly built order overlay.
     */
    public ItemizedOverlayWithFocus<OverlayItem> pointsOverlay;  // Маркеры точек заказа

    /**
     * Assigned in onCreate. Dialogs raised from the slider and button handlers are attached to
     * this reference.
     */
    public static MapInfoListOrderActivityOSM instance = null;       // Ссылка на себя

    /**
     * Only cancelled in resetState. Nothing in this class starts these timers, so they may be
     * null.
     */
    public Timer timer;
    public Timer secondTimer;
    /**
     * Set to true when the slider is dragged to the accept end. Nothing in this class clears it.
     */
    public boolean driverStarted;                     // Значение, что водитель принял заднный заказ
    /**
     * Filled by buildButtons with one Button per label:command spec, in spec order. resetState
     * drops it to null.
     */
    public Button[] buttons;                          // Массив кнопок
    public RelativeLayout infoLayout;
    /**
     * Reset to null at the start of each buildButtons call, then set to the last button whose
     * command prefix appears in messageString.
     */
    public Button selectedButton = null;              // Выбранная кнопка в списке
    public String selectedFirma = "";                 // Хозяйка заказа
    public MyLocationNewOverlay navigationOverlay;         // Прокладка маршрута
    /**
     * Guards the slider. buildSlider clears it, and the first handled action or resetState sets
     * it, so later drag events of the same gesture cannot send a second command.
     */
    public boolean actionLocked = false;              // Блокировка повторного нажатия

    public String selectedButtonLabel = "";           // Текст на выбранной кнопке
    /**
     * Text size in sp for the order panel, read in onCreate from the pref_fontOrderDialog
     * preference, with a default of 20.
     */
    public Integer fontSize;

    /**
     * Set to 1 by buildSlider and back to 0 by resetState. A decline drag sends its command only
     * while this is not 0.
     */
    public int sliderStep = 0;  // Шаг слайдера
    public int stepIndex = 0;
    /**
     * True when onCreate received order JSON in the intent. It is false when an order is opened by
     * tapping the map.
     */
    public boolean standalone = false;  // Активити открыто отдельно: закрывается после действия
    public Handler handler = new Handler();

    public MapView mapView;                      // Кастомная карта
    public ImageButton centerButton;             // Кнопка центровки карты ic_center_map
    public ImageButton menuModeButton;           // Кнопка выбора режима карты ic_menu_mapmode

    /**
     * Zoom level applied by centerOnLocation before it centres the map.
     */
    public int defaultZoom = 15;
    /**
     * Loaded in onCreate. When the show_square setting is 1, order taps are refused unless the
     * lowercased app.statusText contains this key.
     */
    public String gotovKey;  // Ключ готовности к приему заказа
    /**
     * Set by onPause and cleared by onResume. It is volatile, so a read from another thread sees
     * the latest write.
     */
    public volatile boolean paused = false;  // Флаг временного выхода из активити
    /**
     * Preferred over app.getLastLocation by centerOnLocation when not null. onDestroy clears it.
     */
    public Location lastLocation = null;  // Последнее местонахождение
    /**
     * True while a single order's details are on screen. onResume then leaves location tracking
     * off, and reloadOrders skips the order list so the details are not replaced.
     */
    public boolean infoShown = false;  // Вывод информации о заказе

    /**
     * Backs the order overlays. The overlay placed in slot 2 by onCreate and each one that
     * loadOrders builds share this list, so clearing it empties all of them at once.
     */
    public ArrayList<OverlayItem> orderMarkers = new ArrayList<>();
    /**
     * Backs pointsOverlay. loadOrders and showOrderInfo clear it, and showRoutePoints refills it.
     */
    public ArrayList<OverlayItem> pointMarkers = new ArrayList<>();

    /**
     * Builds the map screen and its three overlays. If the intent carries info_order_json, the
     * activity goes straight to that order's details in standalone mode.
     */
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        stepIndex = 0;
        // Landscape and portrait use different layouts, but both must contain the view ids looked
        // up below.
        setContentView(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? R.layout.car_map_activity_horizontal : R.layout.car_map_activity2);  // Устанавливаем activity
        instance = this;
        app = (OsmandApplication) getApplication();
        gotovKey = app.getResString(R.string.key_gotov);  // Ключ-признак готовности принять заказ
        // A VmPolicy built with no detect calls turns off VM-wide StrictMode checks for the
        // process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference is stored as a string. A value that is not an integer string makes
        // Integer.valueOf throw, and onCreate fails.
        fontSize = Integer.valueOf(prefs.getString(getString(R.string.pref_fontOrderDialog), "20"));
        // When present and non-empty, this JSON is shown at the end of onCreate via showOrderInfo.
        String innerJson = getIntent().getStringExtra("info_order_json");  // Извлекаем информацию о заказе

        LinearLayout headerLayout = findViewById(R.id.headerLayout);
        headerLayout.setVisibility(View.GONE);                                  // Пока что мы убираем заголовок

        // osmdroid sends this value as the User-Agent of its tile downloads.
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue("com.example.driver");
        mapView = findViewById(R.id.mapview);  // Создаем кастомную карту
        // Tiles may be fetched over the network, zoom works by pinch only, and tiles are scaled to
        // screen density.
        mapView.setUseDataConnection(true);
        mapView.setBuiltInZoomControls(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        // Установка типа карты при запуске
        mapView.setTileSource(app.mapHelper.getTileSource());
        // The order panel stays hidden until showOrderInfo or arrowOnClickShow reveals it.
        infoLayout = findViewById(R.id.relLayout2);
        infoLayout.setVisibility(View.GONE);                                   // Пока что мы убираем кнопки и другое

        centerButton = this.findViewById(R.id.ic_center_map);    // Кнопка центровки карты
        menuModeButton = this.findViewById(R.id.ic_menu_mapmode);

        centerButton.setVisibility(View.VISIBLE);
        menuModeButton.setVisibility(View.VISIBLE);

        // Обработчик нажатия кнопки центровки местоположения
        centerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("TAG", "centerMap clicked ");

                // Если местоположение определилось -- центруем карту на нем
                Location fix = app.getLastLocation();
                if (fix != null) {
                    Log.i("TAG", "centerMap2 clicked ");

                    double x = fix.getLatitude();
                    double y = fix.getLongitude();
                    GeoPoint newGeoPoint = new GeoPoint(x, y);
                    IMapController mapController = mapView.getController();
                    mapController.setCenter(newGeoPoint);
                    mapView.postInvalidate();
                }
            }
        });

        // Меню выбора типа карты
        menuModeButton.setOnCreateContextMenuListener(this);
        // The context menu lists the map types. onCreateContextMenu fills it and
        // onContextItemSelected applies the pick.
        registerForContextMenu(menuModeButton);

        menuModeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.i("TAG", "ic_menu_mapmode clicked ");
                // A plain tap opens the same menu that a long press would.
                v.showContextMenu();
            }
        });

        // прокладка маршрута
        if (app.locationProvider != null){
            // Added first, at index 0, so the fixed slots 1 and 2 used below follow it.
            navigationOverlay = new MyLocationNewOverlay(new GpsMyLocationProvider(app.locationProvider), mapView);
            // The same bitmap is used as person icon and direction arrow, so the own position
            // looks the same in both of osmdroid's drawing modes.
            Bitmap directionArrow = ((BitmapDrawable) mapView.getContext().getResources().getDrawable(R.drawable.twotone_navigation_black_48)).getBitmap();
            navigationOverlay.setDirectionArrow(directionArrow, directionArrow);
            navigationOverlay.setPersonIcon(directionArrow);
            mapView.getOverlays().add(navigationOverlay);
        }

        // Создаем маркеры на картах для точек заказа
        pointsOverlay = new ItemizedOverlayWithFocus<OverlayItem>(this.getApplicationContext(), pointMarkers,
                new ItemizedIconOverlay.OnItemGestureListener() {
                    @Override
                    public boolean onItemSingleTapUp(int position, Object item) {
                        // this is the place to handle a tap
                        OverlayItem dot = (OverlayItem)item;
                        // The marker title is shown as a toast, and an empty title shows nothing.
                        // Returning true consumes the tap either way.
                        String message = dot.getTitle();
                        if (!message.equals("")){
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    // Returning false leaves long presses to the map.
                    @Override
                    public boolean onItemLongPress(int position, Object item) {
                        // this is the place to handle a long press
                        return false;
                    }
                }
        );

        // Добавляем слой маркеров на карту
        mapView.getOverlays().add(1, pointsOverlay);

        // Создаем маркеры на картах для всех заказов
        ItemizedOverlayWithFocus<OverlayItem> orderOverlay = new ItemizedOverlayWithFocus<OverlayItem>(this.getApplicationContext(), orderMarkers,
                new ItemizedIconOverlay.OnItemGestureListener() {
                    @Override
                    public boolean onItemSingleTapUp(int position, Object item) {
                        // this is the place to handle a tap
                        OverlayItem dot = (OverlayItem)item;
                        // Same tap handling as the points overlay. Markers in this list carry the
                        // company as title, so a tap here only toasts it.
                        String message = dot.getTitle();
                        if (!message.equals("")){
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }

                    @Override
                    public boolean onItemLongPress(int position, Object item) {
                        // this is the place to handle a long press
                        return false;
                    }
                }
        );

        // Добавляем слой маркеров на карту
        mapView.getOverlays().add(2, orderOverlay);

        // Если передана информация о заказе, сразу показываем её
        if ((innerJson != null)  && (!innerJson.equals(""))){
            // Standalone entry: the header is shown, and infoShown is set before showOrderInfo so
            // the onResume that follows neither starts location tracking nor reloads the order
            // list, but does run the stored route zoom.
            TextView headerTextView = findViewById(R.id.headerTextView);
            headerTextView.setText(app.getResString(R.string.info_about_order));
            headerLayout.setVisibility(View.VISIBLE);

            infoShown = true;
            standalone = true;
            showOrderInfo(innerJson);
        }
    }

    // Заполнение списка для получения списка карт для их установки
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(app.getResString(R.string.selecting_map));

        String[] strMapArray = app.mapHelper.mapNames;

        // Each map name becomes an item whose id is its index in mapNames. onContextItemSelected
        // relies on that id to look the name back up.
        for (int i = 0; i<strMapArray.length; i++){
            menu.add(Menu.NONE, i, Menu.NONE, strMapArray[i]);
        }
    }

    // Обработчик нажатия выбора карты из списка
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the array index given in onCreateContextMenu.
        int index = item.getItemId();
        // The chosen name is stored as mapType, which showRoutePoints also reads to pick dark or
        // light markers. The tile source is then fetched again and applied.
        app.setPref("mapType", app.mapHelper.mapNames[index]);
        mapView.setTileSource(app.mapHelper.getTileSource());
        mapView.postInvalidate();

        return true;
    }

    // Пункты меню экрана с картой
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every options item is reported as handled without any action.
        return true;
    }

    // Для помещения программы в фон
    @Override
    public void onPause(){
        super.onPause();

        // Stops location updates and following while the screen is in the background. onResume
        // turns updates back on only when no order is shown.
        paused = true;
        navigationOverlay.disableMyLocation();
        navigationOverlay.disableFollowLocation();
    }

    // Обработчик нажатия кнопки Back
    @Override
    public void onBackPressed() {
        // In standalone mode the screen just closes. Otherwise navigation is left to app.goBack.
        if (!standalone){
            app.goBack();
        }
        else{
            finish();
        }
    }

    // Обработчик разрушения экрана
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the saved location and the location overlay reference.
        lastLocation = null;
        navigationOverlay = null;
    }

    // Точки прокладки маршрута
    public void showRoutePoints(ArrayList<GeoPoint> coords, ArrayList<String> labels, ArrayList<Boolean> flags) {
        try {
            pointMarkers.clear();

            OverlayItem dot;
            // The setting is uppercased for the comparisons below. A null value throws here, and
            // the catch skips the redraw.
            String mapType = app.getSetting("mapType").toUpperCase();

            for (int i=0;i<coords.size();i++){
                IGeoPoint point = coords.get(i);
                // The label becomes the marker title, so tapping a point toasts its numbered
                // address. The snippet is left empty.
                dot = new OverlayItem(labels.get(i), "", point);

                // The first point is the pickup. Its icon is pass_pre when flags[0] is true,
                // meaning a preorder date was given, and pass otherwise; the map type does not
                // matter for it.
                if (i == 0){
                    if (flags.get(i)){
                        dot.setMarker(getResources().getDrawable(R.drawable.pass_pre));
                    }
                    else{
                        dot.setMarker(getResources().getDrawable(R.drawable.pass));
                    }
                }
                else if (!(mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID"))){
                    // Middle points are black, except on the GOOGLE-SAT and GOOGLE-HYBRID types,
                    // where white is used.
                    dot.setMarker(getResources().getDrawable(R.drawable.marker_black));
                } else{
                    dot.setMarker(getResources().getDrawable(R.drawable.marker_white));
                }

                // Последнюю вершину делаем флажком
                if ((i != 0) && (i == coords.size()-1)){
                    // The last point replaces the marker chosen above with a finish flag, white on
                    // the same two types. Example: with 3 coords, index 0 is the pickup, 1 a plain
                    // marker and 2 the flag; a single point keeps the pickup icon because i is 0.
                    if (!(mapType.toUpperCase().equals("GOOGLE-SAT") || mapType.toUpperCase().equals("GOOGLE-HYBRID"))){
                        dot.setMarker(getResources().getDrawable(R.drawable.finish_flag));
                    }
                    else{
                        dot.setMarker(getResources().getDrawable(R.drawable.finish_flag_white));
                    }
                }

                pointMarkers.add(dot);
            }

            // Обновляем данные в маркерах
            // pointMarkers is the overlay's own list: adding no items only redraws it
            pointsOverlay.addItems(new ArrayList<OverlayItem>());
            // Slot 1 may hold the order overlay from loadOrders, so the points overlay is put back
            // there before redrawing.
            mapView.getOverlays().set(1, pointsOverlay);
            mapView.invalidate();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    // Обновляем данные о точках заказа
    public void loadOrders() {
        // Replaces the map contents with one marker per order in app.orders. The side menu counter
        // is reset before counting again.
        try {
            OverlayItem dot;

            // Удаляем текущие маркеры
            orderMarkers.clear();
            pointMarkers.clear();

            // Скрываем блок
            infoLayout.setVisibility(View.GONE);

            // Leaving the order view hides the details panel and its collapse arrow.
            RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
            arrowLayoutHide.setVisibility(View.GONE);

            // The counter starts at 0 and is updated after each added marker, so orders without
            // coordinates are not counted.
            app.sidemenuActivity.setMapOrderCount(0);

            for (Map.Entry<String, JSONObject> entry: app.orders.entrySet()){
                // Each entry has its own try, so a malformed order is skipped without dropping the
                // rest.
                try{
                    JSONObject resultObject = entry.getValue();
                    String command = resultObject.getString("command");
                    // addresses is a JSON array stored as a string. Only its first element places
                    // the marker, and an empty array throws and skips the order.
                    JSONArray  addresses = new JSONArray(resultObject.getString("addresses"));
                    JSONObject item = addresses.getJSONObject(0);
                    String coord_x = item.getString("coord_x");
                    String coord_y = item.getString("coord_y");
                    String id = resultObject.getString("id_order");

                    String firma = resultObject.getString("firma");
                    String dtPreOrder = "";
                    // dt_pre_order is optional. When it is missing, dtPreOrder stays empty and the
                    // plain marker is used.
                    try {
                        dtPreOrder = resultObject.getString("dt_pre_order");
                    }catch (Exception e){

                    }

                    // Если координаты не равны нулю, то добавляем на карту
                    if (!coord_y.equals("") && (!coord_y.equals("0")) && (!coord_y.equals("0.0"))) {
                        // coord_y is latitude and coord_x longitude, as in showOrderInfo. Only
                        // coord_y is tested for zero: "0.0" is skipped, while a non-numeric value
                        // throws in parseDouble and skips the order.
                        double latitude = Double.parseDouble(coord_y);
                        double longitude = Double.parseDouble(coord_x);
                        GeoPoint point = new GeoPoint(latitude, longitude);
                        Drawable marker;

                        if ((dtPreOrder == null) || (dtPreOrder.equals(""))){
                            marker = getResources().getDrawable(R.drawable.pass);
                        }
                        else{
                            marker = getResources().getDrawable(R.drawable.pass_pre);
                        }

                        // The title holds the company and the snippet the order id. The tap
                        // handler below reads both back to build its request.
                        dot = new OverlayItem(firma, id, point);
                        dot.setMarker(marker);
                        orderMarkers.add(dot);
                        app.sidemenuActivity.setMapOrderCount(orderMarkers.size());
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            // The new overlay always takes slot 1, an empty one too, so that no stale markers stay drawn.
            ItemizedOverlayWithFocus<OverlayItem> orderOverlay = new ItemizedOverlayWithFocus<OverlayItem>(this.getApplicationContext(), orderMarkers,
                    new ItemizedIconOverlay.OnItemGestureListener() {
                        @Override
                        public boolean onItemSingleTapUp(int position, Object item) {
                            // A single tap at position of the "item" value

                            OverlayItem dot = (OverlayItem)item;
                            String firma = dot.getTitle();
                            String id_order = dot.getSnippet();

                            // Правильно отображаем заказы в зависимости от настроек
                            if ((app.getIntSetting("show_square") == 1) && (!app.statusText.toLowerCase().contains(gotovKey))){
                                String alertHeader = app.getResString(R.string.attention);
                                String alertBody = app.getResString(R.string.to_view_orders_you_have_placed_in_the_status_ready);
                                app.showMessage(alertHeader, alertBody, app.currentActivity);
                            }
                            else{
                                // standalone is cleared because this order came from the map, so
                                // Back and the answer handlers keep the activity open.
                                // showOrderInfo closes the progress dialog opened here when it
                                // runs.
                                infoShown = true;
                                standalone = false;

                                String message = app.getResString(R.string.expect_a_response_from_the_server);
                                app.showProgress(message, MapInfoListOrderActivityOSM.this);
                                // Example: order 123 of company A sends get_info_order2:123:A.
                                app.sendCommand("get_info_order2:" + id_order + ":" + firma);

                                selectedFirma = firma;
                            }
                            return true;
                        }

                        @Override
                        public boolean onItemLongPress(int position, Object item) {
                            // this is the place to handle a long press
                            return false;
                        }
                    }
            );


            mapView.getOverlays().set(1, orderOverlay);
            mapView.invalidate();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Redraws the order list only while no order's details are open. Errors are printed, not
     * thrown.
     */
    public void reloadOrders() {
        try {
            if (!infoShown){
                loadOrders();
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    // Центрируем карту на последнем известном местоположении
    public void centerOnLocation() {
        // The zoom is set here and also passed on to app.centerMapOn together with the target and
        // the map view.
        IMapController mapController = mapView.getController();
        mapController.setZoom(defaultZoom);

        // The stored lastLocation wins over the application's fix. With neither, only the zoom
        // changes.
        if (lastLocation != null){
            app.centerMapOn(lastLocation.getLatitude(), lastLocation.getLongitude(), true, 0.0, mapView, defaultZoom);
        }
        else{
            Location fix = app.getLastLocation();
            if (fix != null) {
                app.centerMapOn(fix.getLatitude(), fix.getLongitude(), true, 0.0, mapView, defaultZoom);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapView != null){
            // pendingZoom is set by showOrderInfo and run only from here, 100 ms after resume. It
            // is not cleared, so each later resume repeats the same zoom.
            if (pendingZoom != null){
                mapView.postDelayed(pendingZoom, 100);
            }
        }

        // Location tracking and centring resume only on the order list. With details open, the
        // route zoom above decides the view.
        if (!infoShown){
            navigationOverlay.enableMyLocation();
            centerOnLocation();
        }

        paused = false;
        // reloadOrders itself does nothing while details are shown.
        reloadOrders();
    }

    /**
     * Holds the zoom for the order shown last. It is null until showOrderInfo stores one.
     */
    public Runnable pendingZoom;
    /**
     * Fits the map to a polyline's points. One point centres at zoom 15, no points does nothing,
     * and more points fit their bounding box and then step out one level.
     */
    public static void zoomToRoute(MapInfoListOrderActivityOSM that, Polyline route) {
        int size = route.getActualPoints().size();

        if (size == 1) {
            IMapController mapController = that.mapView.getController();
            mapController.setZoom(15.0);

            IGeoPoint point = route.getActualPoints().get(0);
            mapController.setCenter(point);
        }
        else if (size == 0){
            return;
        }
        else{
            // left and right track the largest and smallest latitude, and bottom and top the
            // largest and smallest longitude. The extreme start values make the first point set
            // all four.
            double left = -Double.MAX_VALUE;
            double right = Double.MAX_VALUE;
            double top = Double.MAX_VALUE;
            double bottom = -Double.MAX_VALUE;

            for (int i = 0; i < size; i++){
                GeoPoint point = route.getActualPoints().get(i);
                double x = point.getLatitude();
                double y = (point.getLongitude());
                left = Math.max(x, left);
                right = Math.min(x, right);
                bottom = Math.max(y, bottom);
                top = Math.min(y, top);
            }

            // cx is the latitude span and cy the longitude span. Example: points (50.0, 30.0) and
            // (50.2, 30.4) give cx 0.2, cy 0.4 and a centre of (50.1, 30.2).
            double cx = Math.abs(left-right);
            double cy = Math.abs(bottom-top);

            // Если размах по одной из осей нулевой, отдаляем карту на уровень и центрируем
            if ((cx == 0) || (cy == 0)){
                // When all points share a latitude or a longitude, the span on that axis is zero.
                // The map then steps out one level from its current zoom and centres on the
                // midpoint instead of calling zoomToSpan.
                IMapController mapController = that.mapView.getController();
                double zoom = that.mapView.getZoomLevelDouble();
                mapController.setZoom(zoom - 1);

                GeoPoint point = new GeoPoint((left+right)/2, (bottom+top)/2);
                mapController.setCenter(point);

                return;
            }

            IMapController mapController = that.mapView.getController();
            // zoomToSpan takes the latitude span and then the longitude span in degrees. The
            // centre is set after it.
            mapController.zoomToSpan(cx, cy);

            GeoPoint point = new GeoPoint((left+right)/2, (bottom+top)/2);
            mapController.setCenter(point);

            double zoom = that.mapView.getZoomLevelDouble();

            // Example: a fitted zoom of 19.4 drops to 18.4 and is then capped to 18, while a
            // fitted 12.0 becomes 11.0.
            zoom= zoom-1;

            // Уменьшим страховки ради на зум, чтобы он не оказался чрезмерным
            if (zoom > 18){
                zoom = 18;
            }

            mapController.setZoom(zoom);
        }
    }

    /**
     * Returns to the order list after an answer. It clears the details flag and route points,
     * cancels timers, locks the slider, blanks the route slot and turns location tracking back on.
     */
    public void resetState(){
        infoShown = false;

        try{
            // The overlay holds pointMarkers itself, so removing its items empties that list too.
            pointsOverlay.removeAllItems();
            buttons = null;

            // завершаем таймеры, если они существуют
            if (timer != null){
                timer.cancel();
            }

            if (timer != null){
                secondTimer.cancel();
            }

            sliderStep = 0;
            // Locking here keeps a slider gesture still in progress from sending again until
            // buildSlider runs.
            actionLocked = true;

            // Slot 3 gets an empty polyline, which hides any route drawn there. An overlay list
            // shorter than four entries makes set throw, and the remaining steps are skipped.
            Polyline route = new Polyline();
            mapView.getOverlays().set(3, route);
            navigationOverlay.enableMyLocation();
            centerOnLocation();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    // Возвращение в состояние без диалогового окна
    public void backOnClick(View view){
        // Calls the framework Back directly, skipping this class's onBackPressed and its
        // app.goBack branch, then finishes.
        super.onBackPressed();
        finish();
    }

    /**
     * Renders one order from the server's JSON: the text panel, fare and distance, numbered route
     * points, the server route and the answer controls. It also stores the zoom to apply on the
     * next resume.
     */
    public void showOrderInfo(final String info){
        try{
            // Closes the progress dialog opened by a map tap in loadOrders, also when the reply is
            // empty.
            app.closeProgress();

            // "{}" or "" means no order data. A toast is shown, infoShown drops back so the list
            // can reload, and the map is left unchanged.
            if (info.equals("{}") || info.equals("")){
                infoShown = false;
                standalone = true;
                Toast.makeText(getApplicationContext(), "С сервера не пришла информация о заказе", Toast.LENGTH_SHORT).show();
            }
            else{
                // Удаляем старый маршрут
                navigationOverlay.disableMyLocation();
                // Location tracking stays off while the order is shown. resetState turns it back
                // on.
                navigationOverlay.disableFollowLocation();

                // Удаляем текущие маркеры
                orderMarkers.clear();

                // Both marker lists are cleared, so once showRoutePoints runs the map shows only
                // this order's points.
                pointMarkers.clear();

                String orderID;
                String tariff;
                String orderLength;
                String addresses;
                String options;
                String firma;
                String datePreorder;
                String result = "";

                RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
                arrowLayoutHide.setVisibility(View.VISIBLE);


                infoLayout.setVisibility(View.VISIBLE);
                TextView infoTextView = findViewById(R.id.info_order_description);
                infoTextView.setText("");

                JSONObject jorder = new JSONObject(info);
                orderID = app.getJsonString(jorder, "order_id");
                tariff = app.getJsonString(jorder, "tariff");
                orderLength = app.getJsonString(jorder, "order_length");
                // addresses and options arrive as JSON text. addresses is parsed as an array
                // below, and options is stripped of quotes and brackets.
                addresses = app.getJsonString(jorder, "addresses");
                options = app.getJsonString(jorder, "options");
                firma = app.getJsonString(jorder, "firma");
                datePreorder = app.getJsonString(jorder, "date_preorder");

                try{
                    // The server value is parsed with the first pattern and shown as day, full
                    // month name and time. A missing, empty or unparseable value leaves it empty,
                    // and a parse failure is also logged.
                    if (datePreorder != null){
                        if (!datePreorder.equals("")){
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'+'ss");
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd MMMM, HH:mm");
                            Date date = sdf.parse(datePreorder);
                            datePreorder = sdf2.format(date);
                        }
                        else{
                            datePreorder = "";
                        }
                    }
                    else{
                        datePreorder = "";
                    }
                }
                catch (Exception e){
                    app.logError(e);
                    datePreorder = "";
                }

                JSONArray jaddresses = new JSONArray(addresses);
                // Символы для нумерации точек
                int codePoint = 10122;
                String prefix = Character.toString((char) codePoint);

                // Заполняем точки 0 и 1
                ArrayList<GeoPoint> coords = new ArrayList<>();
                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Boolean> flags = new ArrayList<>();
                double xCenter = 0.0;
                double yCenter = 0.0;

                Polyline route = new Polyline();

                for (int j=0;j<jaddresses.length();j++){
                    // coord_y is read as latitude and coord_x as longitude, and GeoPoint takes
                    // latitude first.
                    double x = jaddresses.getJSONObject(j).getDouble("coord_y");
                    double y = jaddresses.getJSONObject(j).getDouble("coord_x");

                    // Запоминаем координаты точки с side == 1
                    if (jaddresses.getJSONObject(j).getInt("side") == 1){
                        xCenter = x;
                        yCenter = y;
                    }

                    // Points with a zero latitude or longitude are left out of the labels, the
                    // markers and the route.
                    if ((x != 0.0) && (y != 0.0)){
                        // Добавляем символ
                        String item = prefix + " " + app.mapHelper.formatAddress(jaddresses.getJSONObject(j));

                        if (j < 10){
                            codePoint++;
                            prefix = Character.toString((char) codePoint);
                        }
                        else{
                            prefix = "(" + (j+1) + ")";
                        }

                        coords.add(new GeoPoint(x, y));
                        labels.add(item);
                    }
                }

                // This route is built from the order points themselves. It is the zoom target only
                // when the server route has no points.
                route.setPoints(coords);

                // result lists the labels one per line, trimmed.
                for (int j=0;j<labels.size();j++){
                    result += labels.get(j).trim() + "\n";
                }

                // flags gets exactly one entry, which showRoutePoints reads for the first point.
                boolean isDatePreorderValid = false;
                if (!datePreorder.equals("")){
                    // A valid date gets an alarm clock symbol and its own line above the
                    // addresses.
                    datePreorder = "⏰" + datePreorder + "\n";
                    isDatePreorderValid = true;
                }
                flags.add(isDatePreorderValid);

                String optionsTxt = "";
                // Example: ["A","B"] becomes the lines ✅A and ✅B. Blank items are dropped.
                if (!options.equals("")){
                    options = options.replaceAll("\"", "");
                    options = options.replace("[", "");
                    options = options.replace("]", "");
                    String[] optionStrings = options.split(",");

                    for (int s=0;s<optionStrings.length;s++){
                        if (!optionStrings[s].trim().equals("")){
                            optionsTxt = optionsTxt + "✅" + optionStrings[s].trim() + "\n";
                        }
                    }
                }

                // describePoint receives the longitude first, then the latitude, of the side 1
                // point.
                String details = optionsTxt + app.mapHelper.describePoint(yCenter, xCenter);

                infoTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                infoTextView.setVisibility(View.VISIBLE);
                // The panel reads: preorder line, numbered addresses, options, then the side 1
                // point description. The movement method lets long text scroll inside the view.
                infoTextView.setText(datePreorder + result + details);
                infoTextView.setMovementMethod(new ScrollingMovementMethod());

                TextView textView = findViewById(R.id.price);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                textView.setText("💰" + tariff);
                textView.setSelected(true);

                textView = findViewById(R.id.distance);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                // A length starting with "0.0 ", for example "0.0 km", is shown blank.
                if (!orderLength.startsWith("0.0 ")){
                    textView.setText("📏" + orderLength);
                }
                else{
                    textView.setText("");
                }
                textView.setSelected(true);

                // Отображение точек
                showRoutePoints(coords, labels, flags);

                // app.mapHelper.buildRoute gets the points field and the map view and returns a
                // polyline. Its point count picks the zoom target below.
                String points = app.getJsonString(jorder, "points");
                Polyline serverRoute = app.mapHelper.buildRoute(points, mapView);

                // Помещаем все это на кнопки
                String cancelLabel = app.getResString(R.string.cancel);
                // Each spec is label:command. Accept carries get;id;firma;tariff and cancel
                // carries ok. This local array hides the buttons field, which buildButtons fills
                // with views.
                String[] buttons = new String[]{
                        app.getResString(R.string.take_the_order) + ":get;" + orderID + ";" + firma + ";" + tariff,
                        cancelLabel + ":ok"
                };

                // Passed to buildButtons as messageString. Neither command, get;... nor ok, occurs
                // in it, so no button is marked selected.
                String messageString = "time_dialoga:60000";

                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                int width = displayMetrics.widthPixels;
                int height = displayMetrics.heightPixels;

                try {
                    boolean showButtons;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String str_buttons = app.getResString(R.string.buttons);
                    String str_slider = app.getResString(R.string.slider);
                    // pref_beru picks the answer control. The slider string selects the slider;
                    // any other value, including the default, selects the buttons.
                    String accepted_order_form = prefs.getString("pref_beru", str_buttons);

                    if (accepted_order_form.equals(str_slider)) {
                        showButtons = false;
                    } else {
                        showButtons = true;
                    }

                    // Инициализируем слайдер если надо
                    if (!showButtons) {
                        buildSlider(buttons);
                    } else {
                        buildButtons(buttons, messageString, width, height, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Если маршрут пришёл с сервера, масштабируем по нему
                if (serverRoute.getActualPoints().size() > 0){
                    pendingZoom = new Runnable() {
                        @Override
                        public void run() {
                            zoomToRoute(MapInfoListOrderActivityOSM.this, serverRoute);
                        }
                    };

                }
                else{
                    // Иначе по точкам заказа
                    pendingZoom =  new Runnable() {
                        @Override
                        public void run() {
                            zoomToRoute(MapInfoListOrderActivityOSM.this, route);
                        }
                    };
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Collapses the order panel and shows the expand arrow. arrowOnClickShow is its exact reverse.
     */
    public void arrowOnClickHide(View v){
        LinearLayout userInfoLayout = findViewById(R.id.info_order_description_layout);
        userInfoLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);

        RelativeLayout arrowLayoutShow = findViewById(R.id.arrowLayoutShow);
        arrowLayoutShow.setVisibility(View.VISIBLE);

        RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
        arrowLayoutHide.setVisibility(View.GONE);
    }

    public void arrowOnClickShow(View v){
        LinearLayout userInfoLayout = findViewById(R.id.info_order_description_layout);
        userInfoLayout.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.VISIBLE);

        RelativeLayout arrowLayoutShow = findViewById(R.id.arrowLayoutShow);
        arrowLayoutShow.setVisibility(View.GONE);

        RelativeLayout arrowLayoutHide = findViewById(R.id.arrowLayoutHide);
        arrowLayoutHide.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the three-position slider instead of buttons. buttons[0] is the accept spec and
     * buttons[1] the decline spec, each in label:command form.
     */
    public void buildSlider(String[] buttons){
        try{
            String furtherOnLabel;
            String furtherOnCommand;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            final int screenWidth = displayMetrics.widthPixels;
            final Resources resources = getResources();

            // Находим поле слайдера
            LinearLayout sliderLayout = findViewById(R.id.sliderLayout);

            final LinearLayout buttonLayout = findViewById(R.id.buttonLayout);

            // Отображаем слайдер
            sliderLayout.setVisibility(View.VISIBLE);
            // an order is on the slider (step 1) and may be answered once
            sliderStep = 1;
            actionLocked = false;

            // Убираем кнопки
            buttonLayout.setVisibility(View.GONE);

            // Создаем адаптер и назначаем ему наши полоски
            final PhasedSeekBar seekBar = findViewById(R.id.psb_hor);

            // The three drawables belong to thumb values 0, 1 and 2. The listener treats 0 as
            // accept, 2 as decline, and 1 as the resting middle.
            SliderAdapter adapter = new SliderAdapter(
                    resources,
                    new int[] {
                            R.drawable.btn_like_selector,
                            R.drawable.btn_triangle_selector,
                            R.drawable.btn_unlike_selector
                    }
            );

            seekBar.setAdapter(adapter);

            // Разбираем лайки
            String[] parts;
            // Only the text between the first and second colon becomes the command, so a later
            // colon in the spec ends it early.
            parts = buttons[0].split(":");
            furtherOnLabel = parts[0];
            furtherOnCommand = parts[1];

            String[] parts2;
            String furtherOffLabel;
            String furtherOffCommand;

            parts2 = buttons[1].split(":");
            furtherOffLabel = parts2[0];
            furtherOffCommand = parts2[1];

            // The listener's fields persist across events, so one drag's DOWN and MOVE calls share
            // them.
            seekBar.setInteractionListener(new SliderInteractionListener() {
                public int moveCount = 0;
                public int firstPosition = 0;
                public int lastPosition = 0;

                @Override
                public void onInteracted(int position, int action, int thumb, MotionEvent event) {
                    // Определяем, что мы кликнули на первый раз
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Touch-down resets the move counter and records where the drag began.
                        // lastPosition keeps the latest move position.
                        moveCount = 0;
                        firstPosition = position;
                    }
                    else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        moveCount++;
                        lastPosition = position;
                    }

                    // lastPosition is not reset on touch-down, but the test below needs more than
                    // four moves, by which point it holds this drag's position.
                    int dragDistance = Math.abs(lastPosition - firstPosition);

                    // Срабатываем только на крайних положениях после заметного сдвига
                    if (((thumb == 0) || (thumb == 2)) && (moveCount > 4)
                            && (dragDistance > (screenWidth/4))) {
                        // Example: on a 1080 px wide screen the thumb must be at an end, after at
                        // least five MOVE events and a position change above 270. Once handled,
                        // actionLocked stops the rest of the gesture from repeating the command.
                        if (!actionLocked) {
                            String command;
                            String label;

                            // Если сдвинули на принятие заказа
                            if (thumb == 0) {
                                command = furtherOnCommand;
                                label = furtherOnLabel;

                                // Accepting starts the shift timer before any online check. It
                                // uses the start time readStartTime derives from the command and
                                // the current time, and saves it as timeStartDriver.
                                long currentTime = System.currentTimeMillis();
                                long timeStartDriver = app.workActivity.readStartTime(command, currentTime);
                                app.workActivity.startShiftTimer(timeStartDriver);

                                app.setPref("timeStartDriver", String.valueOf(timeStartDriver));
                                MapInfoListOrderActivityOSM.this.driverStarted = true;
                            } else if (thumb == 2) {
                                command = furtherOffCommand;
                                label = furtherOffLabel;
                            } else {
                                label = "";
                                command = "";
                            }

                            String message;
                            message = app.getResString(R.string.pressed_button);
                            app.logEvent(message, label);

                            // Отправляем данные только в том случае, если мы на связи
                            if (!app.isOnLine()) {
                                // Offline, the drag is refused with a message and actionLocked
                                // stays false, so the driver can drag again after reconnecting.
                                String title = app.getResString(R.string.error);
                                String msg = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                                app.showMessage(title, msg, MapInfoListOrderActivityOSM.instance);
                                return;
                            }

                            try {
                                // A decline is not sent while sliderStep is 0. buildSlider sets it
                                // to 1, so it is sent here unless resetState ran in between.
                                if (!((thumb == 2) && (sliderStep == 0))){
                                    String waitMessage = app.getResString(R.string.expect_a_response_from_the_server);
                                    app.showProgress(waitMessage, MapInfoListOrderActivityOSM.instance);
                                    // taking the order is an order request, as with the buttons
                                    app.sendCommand((command.contains("get") ? "05:" : "02:") + command);
                                }
                            } catch (Exception e) {
                                app.logError(e);
                            }
                            // back to the orders, as after a button
                            resetState();
                            // resetState sets infoShown false first, so reloadOrders really
                            // rebuilds the order list.
                            reloadOrders();

                            PollingThread pt = app.pollingThread;
                            if (pt != null) {
                                // notify needs the monitor of the thread object, hence the
                                // synchronized block. Clearing message and interrupting wakes the
                                // polling thread from a sleep or wait with an empty message.
                                synchronized (pt) {
                                    app.pollingThread.message = "";
                                    app.pollingThread.interrupt();
                                    app.pollingThread.notify();
                                }
                            }

                            // orderActive is cleared and the slider locked whether or not sending
                            // threw.
                            app.orderActive = false;
                            actionLocked = true;

                            // Если мы в отдельном диалоге
                            if (MapInfoListOrderActivityOSM.this.standalone) {
                                finish();
                            }
                        }
                    }
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                        // Reached on touch-up only when the trigger test above fails. The thumb
                        // springs back to the middle position 1.
                        seekBar.setPosition(1);
                    }
                }
            });
        }
        catch (Exception e){
            app.logError(e);
        }
    }

    /**
     * Creates one Button per label:command spec. The buttons go into one row, or, when doubleRow
     * holds a grid such as 2x3, into horizontal rows built after the loop.
     */
    public final void buildButtons(String[] buttons, final String messageString, int width, int height, final String doubleRow){
        int buttonsNum = buttons.length;
        // this.buttons keeps the views in spec order for the grid code below.
        selectedButton = null;
        this.buttons = new Button[buttonsNum];

        // Находим поле формы, в которое добавлять кнопки
        final LinearLayout buttonLayout = findViewById(R.id.buttonLayout);
        // Old buttons are removed so a rebuild does not stack new ones under them.
        buttonLayout.removeAllViewsInLayout();

        for (int i = 0; i<buttonsNum; i++){
            // Each spec must contain a colon, or parts[1] throws and buildButtons stops.
            String[] parts = buttons[i].split(":");
            final String label = parts[0];
            final String command = parts[1];

            final Button button = new Button(this);
            button.setText(label);

            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(Color.WHITE);

            // Разбираем высоту элемента
            Resources r = getResources();
            int buttonHeight;

            // Если альбомная ориентация
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                buttonHeight = 40;
            } else {
                buttonHeight = 80;
            }

            // Example: 80 sp at a scaled density of 2.0 gives a minimum height of 160 px.
            // Landscape uses 40 sp.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, buttonHeight, r.getDisplayMetrics());

            TableLayout.LayoutParams params;

            // Weight 1 on each button makes the buttons share the row equally.
            params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1.0f);

            button.setLayoutParams(params);
            button.setMinHeight(px);

            // Если у кнопки совпал код, то запоминаем её
            if (messageString.contains(command.split("=")[0])){
                // Only the part before the first = is matched, so command prinyat=5 matches any
                // messageString containing prinyat. The last matching button wins.
                selectedButton = button;
                selectedButtonLabel = label;
            }

            final int indent = 2;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            int pixelVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, indent, getResources().getDisplayMetrics());

            // Для длинных подписей уменьшаем шрифт
            float fontSize = 20.0f;
            // Long labels shrink to 13 sp only when there are several buttons, so a 25-character
            // label among two buttons gets 13 sp while a single button keeps 20 sp. This local
            // hides the fontSize field.
            if ((buttonsNum > 1) && (label.length() > 20)){
                fontSize = 13.0f;
            }

            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            // Обработчик нажатия на любую из кнопок
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                    try {
                        System.out.println(command);

                        String message = app.getResString(R.string.pressed_button);
                        app.logEvent(message, label);

                        // Offline, every command except ok is refused with a message, so
                        // cancelling still works without a connection.
                        if (!app.isOnLine() && (!command.equals("ok"))) {
                            String msg = app.getResString(R.string.last_action_failed_the_connection_to_the_server_is_lost);
                            String title = app.getResString(R.string.error);
                            app.showMessage(title, msg, MapInfoListOrderActivityOSM.instance);
                            return;
                        }

                        // Commands containing get go out with prefix 05 and & turned into ;, e.g.
                        // get;7;A;100 becomes 05:get;7;A;100. All others get prefix 02, e.g.
                        // 02:ok.
                        if (command.contains("get")) {
                            app.sendCommand("05:" + command.replaceAll("&", ";"));
                        } else {
                            app.sendCommand("02:" + command);
                        }

                        resetState();
                        reloadOrders();

                        // Если нажали принять заказ или нажали включить в очередь предварительный заказ
                        // или нажали отказаться, то надо получить актуальное время
                        if (command.contains("prinyat=") || command.contains("beru predv") || command.contains("dau=")) {
                            // For these commands, the shift start is read back from workActivity
                            // when it exists. Otherwise the click time is saved as
                            // timeStartDriver.
                            long timeStartDriver = System.currentTimeMillis();

                            if (app.workActivity != null) {
                                timeStartDriver = app.workActivity.readStartTime(command, timeStartDriver);
                                app.workActivity.startShiftTimer(timeStartDriver);
                            }

                            app.setPref("timeStartDriver", String.valueOf(timeStartDriver));
                        }

                    } catch (Exception e) {
                        app.logError(e);
                    }

                    // Runs even when sending failed, since the catch above only logs.
                    PollingThread pt = app.pollingThread;
                    if (pt != null) {
                        synchronized (pt) {
                            app.pollingThread.message = "";
                            app.pollingThread.interrupt();
                            app.pollingThread.notify();
                        }
                    }

                    app.orderActive = false;
                    actionLocked = true;

                    // Если мы в отдельном диалоге
                    if (standalone){
                        finish();
                    }
                }
            });

            this.buttons[i] = button;

            // With an empty doubleRow, each button goes straight into buttonLayout in spec order.
            // A non-empty value without x adds no buttons at all.
            if (doubleRow.equals("")){
                buttonLayout.addView(button);
                buttonLayout.invalidate();
            }
        }

        try{
            // Если задано размещение кнопок по сетке
            // то создаем гридлейаут
            if (doubleRow.contains("x")){
                // Задаем ориентацию
                buttonLayout.setOrientation(LinearLayout.VERTICAL);

                int length = this.buttons.length;
                int maxRows = 0;
                int maxColumns = 0;

                // Если ширина экрана меньше высоты
                if (width < height){
                    // In portrait, the first number sets how many horizontal rows are built and
                    // the second how many buttons each row holds. Landscape doubles the second and
                    // halves the first, so 2x3 gives 2 rows of 3 in portrait and 1 row of 6 in
                    // landscape.
                    String[] gridDimensions = doubleRow.split("x");
                    maxRows = Integer.parseInt(gridDimensions[1]);
                    maxColumns = Integer.parseInt(gridDimensions[0]);
                }
                else{
                    String[] gridDimensions = doubleRow.split("x");
                    maxRows = Integer.parseInt(gridDimensions[1])*2;
                    maxColumns = Integer.parseInt(gridDimensions[0])/2;
                }

                // добавляем ряды
                for (int i = 0; i < maxColumns; i++){
                    // Вставляем строку
                    RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.FILL_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT
                    );

                    LinearLayout linearLayout = new LinearLayout(this);
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout.setLayoutParams(lp2);
                    // The weight sum equals the per-row count, so each weight-1 button takes an
                    // equal share. A short last row leaves the remaining space empty.
                    linearLayout.setWeightSum(maxRows);

                    // A row stops once the index i*maxRows+j reaches the number of buttons.
                    // Buttons beyond rows times per-row count are never added.
                    for (int j = 0; j < maxRows; j++){
                        // Если указанная сетка меньше реального количества кнопок
                        if (length <= (i*maxRows+j)){
                            break;
                        }

                        TableLayout.LayoutParams params;
                        params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.FILL_PARENT, 1.0f);

                        this.buttons[i*maxRows+j].setLayoutParams(params);

                        // Добавляем кнопки в статичный лайаут рядов
                        linearLayout.addView(this.buttons[i*maxRows+j]);

                    }

                    // помещаем в линейный лейаут
                    buttonLayout.addView(linearLayout);
                }
            }
        }
        catch (Exception e) {
            // A malformed grid string, such as a non-number around x, throws here and is only
            // printed, leaving buttonLayout with no buttons.
            e.printStackTrace();
        }
    }
}
