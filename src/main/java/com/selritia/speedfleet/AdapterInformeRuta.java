/*
 * Feeds a ListView with one row per route segment, showing start and stop times, place labels,
 * duration and distance. When a route summary object is supplied, it adds one summary row after
 * the segments with the driver name, total time and total distance. getCount and getItem share one
 * layout: positions below the list size are segments, and the position equal to the size is the
 * summary. getView splits positions the same way and fills each row from the SegmentInfo or the
 * ActivityInfo, using one shared HH:mm formatter and the rounding helper for kilometres.
 */
package com.selritia.speedfleet;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.fleetservices.ActivityInfo;
import com.selritia.fleetservices.SegmentInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Adaptador de la lista de segmentos de una ruta
 *
 */
public class AdapterInformeRuta extends BaseAdapter {
    protected Activity activity;
    /**
     * Held by reference, not copied; a null list makes the adapter report zero rows and hand back
     * null items.
     */
    protected ArrayList<SegmentInfo> items;
    /**
     * Shared by every row; the HH:mm pattern prints 24-hour clock times such as 14:05 and drops
     * the date part.
     */
    private SimpleDateFormat formato_fecha;
    /**
     * Optional route summary; when it is null no summary row exists and only segments are shown.
     */
    private ActivityInfo routeInfo;


    /**
     * The formatter follows the device's default locale; the three arguments are stored as given
     * and any of them may be null.
     */
    public AdapterInformeRuta(Activity activity, ArrayList<SegmentInfo> items, ActivityInfo ruta) {
        formato_fecha = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.activity = activity;
        this.items = items;
        this.routeInfo = ruta;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (items != null)
        {
            // The extra row at index items.size() is the summary, so three segments plus a summary
            // give a count of 4.
            if ( routeInfo == null)
            {
                count = items.size();
            }
            else {
                count = items.size() + 1;
            }
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        Object item = null;
        if (items != null)
        {
            // Positions below the size are segments; the index equal to the size is the summary
            // slot, and that slot without a summary, or any larger index, yields null.
            if (position < items.size())
            {
                item = items.get(position);
            } else if (position == items.size()) {
                if ( routeInfo != null )
                {
                    item = routeInfo;
                }
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated for every row below, so convertView is only handed back
        // unchanged when items is null.
        View vi = convertView;
        if (items != null) {
            if (position < items.size() )
            {
                //Creamos un nuevo item
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = inflater.inflate(R.layout.item_informe_ruta_segment_info, null);
                SegmentInfo item = items.get(position);

                ImageView imgInicioFin = (ImageView) vi.findViewById(R.id.imgInicioFin);
                // getOnRoute is a nullable Boolean; null counts as not on route and gets the
                // start/stop icon.
                if (item.getOnRoute() != null && item.getOnRoute()) {
                    imgInicioFin.setImageResource(R.drawable.en_ruta_informe_ruta);
                } else {
                    imgInicioFin.setImageResource(R.drawable.inicio_fin_informe_ruta);
                }

                TextView tvDuracion = (TextView) vi.findViewById(R.id.tvDuracion);
                String duracion = item.getTimeDiff();
                if (duracion == null) {
                    tvDuracion.setText("");
                } else {
                    // An eight-character duration such as 01:23:45 loses its last three characters
                    // and gains an h, giving 01:23h; shorter strings are shown as they are and
                    // longer ones blank the label.
                    if (duracion.length() == 8) {
                        duracion = duracion.substring(0, duracion.length() - 3) + "h";
                        tvDuracion.setText(duracion);
                    } else if (duracion.length() < 8) {
                        tvDuracion.setText(duracion);
                    } else {
                        tvDuracion.setText("");
                    }
                }

                TextView tvKm = (TextView)vi.findViewById(R.id.tvKm);
                try {
                    // Rounds to two decimals, so 12.3456 shows as 12.35km; a null km fails on
                    // unboxing inside the helper, and the catch turns that into an empty label.
                    String km = formatearDecimales(item.getKm(), 2).toString();
                    if (km != null && km.length() > 0 ) {
                        km += "km";
                        tvKm.setText(km);
                    } else {
                        tvKm.setText("");
                    }
                } catch (Exception e) {
                    tvKm.setText("");
                }

                // On-route segments append a dash and the localised on-route text to whatever the
                // km label already holds; a failed lookup or an empty string leaves the km label
                // as it was.
                if ( item.getOnRoute() != null && item.getOnRoute() == true )
                {
                    String enRuta = null;
                    try {
                        enRuta = activity.getString( R.string.inf_ruta_en_ruta );
                    } catch (Exception e) {
                        //KO
                    }
                    if ( enRuta != null && enRuta.length() > 0 )
                    {
                        String kmEnRuta = tvKm.getText().toString();
                        kmEnRuta += " - " + enRuta;
                        tvKm.setText(kmEnRuta);
                    }
                }

                TextView tvDateStart = (TextView) vi.findViewById(R.id.tvDateStart);
                // The date label is emptied when either the start location or its date is missing.
                if (item.getStartLoc() != null && item.getStartLoc().getDate() != null ) {
                    Date dateStart = item.getStartLoc().getDate();
                    String cadDateStart = formato_fecha.format(dateStart);
                    tvDateStart.setText(cadDateStart);
                } else {
                    String cadDateStart = "";
                    tvDateStart.setText(cadDateStart);
                }

                // Label order is POI, then address, then coordinates, else "<Unknown>". Empty
                // strings count as missing; a segment without the location leaves the label blank,
                // as its date.
                TextView tvLocationStart = (TextView) vi.findViewById(R.id.tvLocationStart);
                if (tvLocationStart != null && item.getStartLoc() != null) {
                    String msg = "<Unknown>";
                    if (item.getStartLoc().getPoi() != null && item.getStartLoc().getPoi().length() > 0 ) {
                        msg = item.getStartLoc().getPoi();
                    } else if ( item.getStartLoc().getAddress() != null && item.getStartLoc().getAddress().length() > 0 ) {
                        msg = item.getStartLoc().getAddress();
                    } else if (item.getStartLoc().getLatitude() != null && item.getStartLoc().getLongitude() != null) {
                        // The coordinate fallback reads like lat.:40.5 Long.:-3.7, using
                        // Double.toString for each value.
                        msg = "lat.:" + item.getStartLoc().getLatitude().toString();
                        msg += " Long.:" + item.getStartLoc().getLongitude().toString();
                    }
                    tvLocationStart.setText(msg);
                }

                TextView tvDateStop = (TextView) vi.findViewById(R.id.tvDateStop);
                // Same HH:mm rule as the start date, applied to the stop location.
                if (item.getStopLoc() != null && item.getStopLoc().getDate() != null) {
                    Date dateStop = item.getStopLoc().getDate();
                    String cadDateStop = formato_fecha.format(dateStop);
                    tvDateStop.setText(cadDateStop);
                } else {
                    String cadDateStop = "";
                    tvDateStop.setText(cadDateStop);
                }

                TextView tvLocationStop = (TextView) vi.findViewById(R.id.tvLocationStop);
                // Same POI, address and coordinates fallback as the start label; a missing stop
                // location leaves the label as inflated.
                if (tvLocationStop != null && item.getStopLoc() != null) {
                    String msg = "<Unknown>";
                    if (item.getStopLoc().getPoi() != null && item.getStopLoc().getPoi().length() > 0 ) {
                        msg = item.getStopLoc().getPoi();
                    } else if ( item.getStopLoc().getAddress() != null && item.getStopLoc().getAddress().length() > 0 ) {
                        msg = item.getStopLoc().getAddress();
                    } else if (item.getStopLoc().getLatitude() != null && item.getStopLoc().getLongitude() != null) {
                        msg = "lat.:" + item.getStopLoc().getLatitude().toString();
                        msg += " Long.:" + item.getStopLoc().getLongitude().toString();
                    }
                    tvLocationStop.setText(msg);
                }
            } else {
                //Creamos un nuevo item
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Reached for the summary position, which getCount only adds when routeInfo is
                // set; the null checks still guard direct calls with other positions.
                vi = inflater.inflate(R.layout.item_informe_ruta_activity_route, null);
                if (vi != null && routeInfo != null )
                {
                    TextView tvConductor = (TextView)vi.findViewById(R.id.tvConductorValor);
                    if (tvConductor != null) {
                        tvConductor.setText( routeInfo.getDriverName() );
                    }
                    TextView tvTiempoTotal = (TextView)vi.findViewById(R.id.tvTiempoTotalValor);
                    if (tvTiempoTotal != null) {
                        // Total time follows the segment duration rule but with a space before h,
                        // so 02:10:00 shows as 02:10 h; null shows a dash and anything over eight
                        // characters blanks the label.
                        String duracion = routeInfo.getTotalTime();
                        if (duracion == null) {
                            tvTiempoTotal.setText(" - ");
                        } else {
                            if (duracion.length() == 8) {
                                duracion = duracion.substring(0, duracion.length() - 3) + " h";
                                tvTiempoTotal.setText(duracion);
                            } else if (duracion.length() < 8) {
                                tvTiempoTotal.setText(duracion);
                            } else {
                                tvTiempoTotal.setText("");
                            }
                        }
                    }
                    TextView tvDistanciaTotal = (TextView)vi.findViewById(R.id.tvDistanciaTotalValor);
                    if ( tvDistanciaTotal != null ) {
                        // Rounded like the segment distance, so 45.678 shows as 45.68 km.
                        String km = formatearDecimales(routeInfo.getTotalKm(), 2).toString();
                        km += " km";
                        tvDistanciaTotal.setText(km);
                    }
                }
            }




        }
        return vi;
    }

    /**
     * Formatea un decimal con el número de decimales deseados
     */
    private Double formatearDecimales(Double valorInicial, Integer numPlaces) {
        // Scales by ten to the numPlaces, rounds to the nearest whole number (halves go up) and
        // scales back; for 3.14159 with 2 places, 314.159 rounds to 314 and 3.14 is returned.
        double p = Math.pow(10, numPlaces);
        double n = valorInicial * p;
        double redondeo =  Math.round(n);
        return redondeo / p;
    }


    /**
     * Limpia el array de items
     */
    public void clear() {
        // Empties the very list passed to the constructor, so the caller sees it empty too; a null
        // list is ignored.
        if (items != null) {
            items.clear();
        }
    }
}
