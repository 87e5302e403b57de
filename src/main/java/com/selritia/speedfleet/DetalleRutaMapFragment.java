/*
 * Draws one vehicle route on a Google map. The caller sets the positions and stops, onCreateView
 * requests the map, and onMapReady configures it once and then calls muestra_ruta. muestra_ruta
 * clears the map and rebuilds everything: a blue polyline through the positions in order, start
 * and end markers, optional markers for inner points, a marker for each stop and a faint accuracy
 * circle for each position. The route points feed a bounds builder, and once the map has loaded
 * the camera either jumps or animates to fit them, depending on freshMapCamera. Shared preferences
 * choose traffic, hybrid view and the detailed route.
 */
package com.selritia.speedfleet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selritia.fleetservices.VehiclePosition;
import com.selritia.fleetservices.VehicleStopActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetalleRutaMapFragment extends MapFragment implements OnMapReadyCallback {

    public static final String DETALLE_RUTA_MAP_FRAGMENT = "DETALLE_RUTA_MAP_FRAGMENT_TAG";

    /**
     * Set on the first onMapReady; later callbacks keep this instance and only redraw.
     */
    private GoogleMap google_map = null;
    /**
     * Route in time order; index 0 is drawn as the start and the last index as the end.
     */
    private VehiclePosition[] positions;
    /**
     * Stop activities, drawn as engine markers; when this is null, no stop markers appear.
     */
    private VehicleStopActivity[] stops;
    /**
     * True makes the camera jump to the route and false animates it; only the setter changes it.
     */
    private boolean freshMapCamera = true;

    public DetalleRutaMapFragment() {
    }

    public GoogleMap getGoogle_map() {
        return google_map;
    }

    public VehiclePosition[] getPositions() {
        return positions;
    }

    public void setPositions(VehiclePosition[] positions) {
        this.positions = positions;
    }

    public VehicleStopActivity[] getStops() {
        return stops;
    }

    public void setStops(VehicleStopActivity[] stops) {
        this.stops = stops;
    }

    public boolean isFreshMapCamera() {
        return freshMapCamera;
    }

    public void setFreshMapCamera(boolean freshMapCamera) {
        this.freshMapCamera = freshMapCamera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The route is drawn from onMapReady, so positions should be set before the map becomes
        // ready.
        getMapAsync(this);

        // Closes any soft keyboard open in the activity when the map view is created.
        hideKeyboard(getActivity());

        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            // Gestures, toolbar, traffic and map type are set only on the first ready callback;
            // both branches then redraw the route.
            if (google_map == null) {
                google_map = googleMap;
                //Deshabilitamos la rotación del mapa.
                google_map.getUiSettings().setRotateGesturesEnabled(false);
                //Deshabilitamos la inclinación del mapa.
                google_map.getUiSettings().setTiltGesturesEnabled(false);
                //Escondemos la barra de herramientas del mapa.
                google_map.getUiSettings().setMapToolbarEnabled(false);
                //Mostramos los controles de zoom en el mapa
                google_map.getUiSettings().setZoomControlsEnabled(true);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // Both preferences default to false, which gives a normal map without traffic.
                if (pref.getBoolean("pref_traffic", false) == true)
                    google_map.setTrafficEnabled(true);
                else
                    google_map.setTrafficEnabled(false);

                if (pref.getBoolean("pref_hybrid", false) == true)
                    google_map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                else
                    google_map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

                muestra_ruta();
            } else {
                muestra_ruta();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void muestra_ruta() {
        // Without a map or positions nothing is drawn, and the map keeps what it already shows.
        if (google_map != null && positions != null) {
            try {
                // positions contiene las posiciones incluida la inicial en [0] y la final en [x-1]
                final List<LatLng> puntos = new ArrayList<>();

                boolean showDetailedRoute = false;

                // The preferences need the activity, so the detailed route is read only while the
                // fragment is attached; otherwise it stays off.
                if (isAdded() == true) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    showDetailedRoute = pref.getBoolean("pref_detailed_route", false);
                }

                // Clearing first removes the markers, circles and polyline of any earlier draw, so
                // repeated calls do not stack overlays. It happens before positions[0] is read, so
                // an empty array leaves only an empty polyline and throws into the outer catch.
                google_map.clear();

                // Added empty here and given its points at the end, once puntos holds the whole
                // route.
                Polyline path = google_map.addPolyline(new PolylineOptions()
                        .width(20)
                        .color(Color.BLUE));

                // Only route points go into the bounds; stops and accuracy circles do not affect
                // the camera.
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();

                LatLng coordenadas = new LatLng(positions[0].getLatitude(), positions[0].getLongitude());
                puntos.add(coordenadas);
                builder.include(coordenadas);

                // Only inner points are visited, since the first and last get their own start and
                // end markers. With one or two positions the body never runs; with one position
                // that point serves as both start and end and appears twice in puntos.
                for (int i = 1; i < (positions.length - 1); i++) {
                    coordenadas = new LatLng(positions[i].getLatitude(), positions[i].getLongitude());

                    // Without the detailed route option, inner points only extend the line and the
                    // bounds.
                    if (showDetailedRoute) {
                        // The checks run in order. Invalid GPS or an accuracy above 50 takes the
                        // red marker even when the vehicle is moving; otherwise a stopped or
                        // ignition-off point takes the blue one; only the rest get the arrow.
                        if (positions[i].getValidGPS() == false || positions[i].getAccuracy() > 50) {
                            // Posición no válida o con precisión peor de 50 metros: marcador rojo.
                            SimpleDateFormat dateFormatTitle = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String titulo = dateFormatTitle.format(positions[i].getTime());

                            google_map.addMarker(new MarkerOptions()
                                    .position(coordenadas)
                                    .anchor(0.5f, 0.5f)
                                    .title(titulo)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_red)));
                        }
                        else if (positions[i].getIgnition() == false || !(positions[i].getSpeed() > 0.0)) {
                            // Ignición apagada o vehículo parado: marcador azul.
                            SimpleDateFormat dateFormatTitle = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String titulo = dateFormatTitle.format(positions[i].getTime());

                            google_map.addMarker(new MarkerOptions()
                                    .position(coordenadas)
                                    .anchor(0.5f, 0.5f)
                                    .title(titulo)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_blue)));
                        }
                        else {
                            // Ignición encendida y velocidad superior a 0 km/h: flecha orientada según el rumbo,
                            // con la hora y la velocidad en el título.
                            SimpleDateFormat dateFormatTitle = new SimpleDateFormat("HH:mm", Locale.getDefault());
                            String titulo = dateFormatTitle.format(positions[i].getTime()) + " / " +
                                    positions[i].getSpeed() + " Km/h";

                            // The arrow icon is rotated by the course in degrees, so it points the
                            // way the vehicle was heading.
                            Marker m = google_map.addMarker(new MarkerOptions()
                                    .position(coordenadas)
                                    .rotation(positions[i].getCourse().floatValue())
                                    .anchor(0.5f, 0.5f)
                                    .title(titulo)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.f)));

                            // The info window anchor starts from the icon centre (0.5, 0.5) and
                            // moves half a unit by the course. Course 0 gives (0.5, 0), the top
                            // centre, and course 90 gives (0, 0.5), the left centre.
                            final double angleRad = Math.toRadians(positions[i].getCourse());

                            //Establecemos un Offset sobre la Ubicación posicionada sobre la dirección de movimiento.
                            m.setInfoWindowAnchor((float) (0.5 - (0.5 * Math.sin(angleRad))), (float) (0.5 - (0.5 * Math.cos(angleRad))));
                        }
                    }

                    // Added for every inner point, whatever marker was drawn, so the polyline
                    // follows the full route.
                    puntos.add(coordenadas);

                    builder.include(coordenadas);
                }

                // The start marker repeats positions[0]; its title carries the day and month as
                // well as the time, while the end marker shows only the time.
                coordenadas = new LatLng(positions[0].getLatitude(), positions[0].getLongitude());
                SimpleDateFormat dateFormatTitle = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());

                String titulo = dateFormatTitle.format(positions[0].getTime());

                // Anchored at its bottom-left corner, so the start icon sits up and to the right
                // of its point. The end icon, anchored bottom-right, sits up and to the left of
                // its point.
                google_map.addMarker(new MarkerOptions()
                        .position(coordenadas)
                        .anchor(0.0f, 1.0f) // Anchors the marker to the bottom left
                        .title(titulo)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.route_start)));

                coordenadas = new LatLng(positions[positions.length - 1].getLatitude(), positions[positions.length - 1].getLongitude());
                dateFormatTitle = new SimpleDateFormat("HH:mm", Locale.getDefault());

                titulo = dateFormatTitle.format(positions[positions.length - 1].getTime());

                google_map.addMarker(new MarkerOptions()
                        .position(coordenadas)
                        .anchor(1.0f, 1.0f) // Anchors the marker to the bottom right
                        .title(titulo)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.route_end)));

                // The last point closes both the polyline and the bounds.
                puntos.add(coordenadas);

                builder.include(coordenadas);

                if (stops != null) {
                    // Ahora pintamos todas las posiciones de parada
                    for (int i = 0; i < stops.length; i++) {
                        // Each stop gets an engine marker titled with its start and end times, for
                        // example 09:10 - 09:45.
                        coordenadas = new LatLng(stops[i].getLatitude(), stops[i].getLongitude());

                        SimpleDateFormat dateFormatTitle2 = new SimpleDateFormat("HH:mm", Locale.getDefault());

                        titulo = dateFormatTitle2.format(stops[i].getStopInitDate()) + " - " + new SimpleDateFormat("HH:mm", Locale.getDefault()).format(stops[i].getStopEndDate());

                        google_map.addMarker(new MarkerOptions()
                                .position(coordenadas)
                                .anchor(0.5f, 0.5f)
                                .title(titulo)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.f_engine)));
                    }
                }

                // Ahora pintamos los bubbles según accuracy
                for (int i = 0; i < positions.length; i++) {
                    // Every position, start and end included, gets a circle whose radius is its
                    // accuracy in metres. The fill is cyan at alpha 17 of 255, so overlapping
                    // circles look denser where fixes cluster.
                    CircleOptions circleOptions = new CircleOptions()
                            .center(new LatLng(positions[i].getLatitude(), positions[i].getLongitude()))
                            .strokeColor(Color.TRANSPARENT)
                            .fillColor(Color.argb(17, 0, 255, 255))
                            .radius(positions[i].getAccuracy());

                    google_map.addCircle(circleOptions);
                }

                path.setPoints(puntos);

                final LatLngBounds bounds = builder.build();

                // The camera waits for OnMapLoadedCallback because fitting bounds needs the map to
                // have a size. 220 is the padding in pixels around the route.
                if (isFreshMapCamera() == true) {
                    google_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            try {
                                // If the move with 220 pixels of padding throws, it is retried
                                // with 45.
                                google_map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 220));
                            } catch (Exception ex) {
                                google_map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45));
                            }
                        }
                    });
                } else {
                    google_map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                        @Override
                        public void onMapLoaded() {
                            try {
                                google_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 220));
                            } catch (Exception ex) {
                                google_map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 45));
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                // Any failure while drawing is only printed, and overlays added before the failure
                // stay on the map.
                System.out.println(ex.getMessage());
            }
        }
    }

    /**
     * ctx must be an Activity because of the cast; onCreateView passes getActivity().
     */
    public static void hideKeyboard(Context ctx) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = ((Activity) ctx).getCurrentFocus();
        //If no view currently has focus, there is nothing to hide.
        if (view == null) {
            return;
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
