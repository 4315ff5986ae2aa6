/*
 * Shows the session's events as clustered pins on an extended map fragment, and opens a tapped
 * event in the parent sheet fragment. newInstance stores the activity, the parent sheet, an
 * optional focus event and the cluster-icon drawing state. onCreateView calls initMap, which
 * registers a map-ready callback; that callback sets up permissions, camera, listeners, clustering
 * and the pin icon tables, then calls ripopolaMappa to add a marker for each event. Taps and the
 * initial focus event go through clickMarker. It resolves events through mappaMarker and the
 * session's listaEventi, so the icon tables and the markers must exist before any marker is
 * clicked.
 */
package com.elnemex.pinevent;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnemex.components.BlockAlert;
import com.elnemex.components.PopupInsertCode;
import com.elnemex.models.Event;
import com.elnemex.pinevent.scheda_evento.SchedaEventoMappaFragment;
import com.elnemex.utility.CommonFunctions;
import com.elnemex.utility.CommonFunctionsPermission;
import com.elnemex.utility.PLog;
import com.elnemex.utility.PreferencesManager;
import com.elnemex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PineventMapFragment extends SupportMapFragment {

    public boolean isInit = false;

    /**
     * Maps each event id to the marker ripopolaMappa added for it; a repeated id keeps only the
     * last marker. getMarkerFromEvent and getEventFromMarker both depend on this map.
     */
    HashMap<Integer, Marker> mappaMarker = new HashMap<>();

    /**
     * Event to focus on once the map has loaded. When it is non-null, the tap listener is not
     * installed, so only this event is selected, automatically.
     */
    Event event;

    /**
     * Holds the instance made by the latest newInstance call and is returned by getInstance; each
     * new call replaces it.
     */
    static PineventMapFragment pf;
    View rootView;

    SchedaEventoMappaFragment parentFragment;

    /**
     * Builds the fragment and prepares the cluster-icon state: a base bitmap decoded from
     * R.drawable.cluster0, and a white, bold, centred paint sized to font_size_small. The activity
     * goes into the static context field, which every instance shares. It must run before the view
     * is created, because initMap and the cluster provider read these fields.
     */
    public static PineventMapFragment newInstance(AppCompatActivity c, SchedaEventoMappaFragment parentFragment, Event event, View rootView) {
        pf = new PineventMapFragment();

        pf.parentFragment = parentFragment;
        context = c;
        pf.event = event;
        PLog.d(context,"EVENTO nella mappa: "+pf.event);

        pf.baseBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cluster0);
        pf.paint.setColor(Color.rgb(255, 255, 255));
        pf.paint.setTextAlign(Paint.Align.CENTER);
        pf.paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        pf.paint.setTextSize(context.getResources().getDimension(R.dimen.font_size_small));
        pf.rootView = rootView;
        return pf;
    }

    public static PineventMapFragment getInstance() {
        return pf;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initMap only queues a map-ready callback, so the map setup runs later. A failure while
        // queuing is sent to Crashlytics on a non-debuggable build with an attached activity, and
        // is printed otherwise.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        inflater.inflate(R.layout.list_events, container, false);
        try {
            initMap();
        } catch (Exception e) {
            if(getActivity() != null && !PLog.isDebuggable(getActivity())) {
                Crashlytics.logException(e);
            } else {
                e.printStackTrace();
            }
        }
        return v;
    }

    public static AppCompatActivity context;

    /**
     * Keeps the cluster that was tapped when all its members share one position, just before the
     * activity finishes.
     */
    static Marker markerClickedParameter = null;
    /**
     * pin0 restores a previously selected marker that matches no event; pin1 marks the newly
     * selected single pin.
     */
    static BitmapDescriptor pin0, pin1;
    /**
     * Icons indexed by Event.type (0 to 7) for normal and featured events. An index outside the
     * array falls back to entry 0 through the catch blocks that read these tables.
     */
    static BitmapDescriptor[] pinType, pinTypeFeatured;
    /**
     * Static, so it is shared across instances; clickMarker gives this marker its type icon back
     * before it replaces it.
     */
    public static Marker selectedMarker = null;

    /**
     * Lets the stored MainActivity.latLng move the camera only on the first map-ready callback of
     * this instance.
     */
    boolean changePosition = true;

    private void initMap() {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap map) {

                // Turns on the my-location layer if permission is granted; otherwise it asks for
                // the permission or shows the rationale text.
                checkForLocalizationPermissionAndDoRequest(4, getString(R.string.permission_localization_rationale), map);

                if (MainActivity.latLng != null && changePosition) {
                    changePosition = false;
                    LatLng position = MainActivity.latLng;
                    CameraUpdate update = CameraUpdateFactory.newLatLngZoom(position, 12);
                    map.moveCamera(update);
                }

                // After the map has loaded: with a focus event, it jumps to the event at zoom 12,
                // animates there at the current zoom and selects its pin as if it were tapped.
                // Without one, it fits the fixed bounds of gotoItaly and clears the stored
                // position.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        if (event != null) {
                            changeCameraStatic(new LatLng(event.latitude, event.longitude), 12);
                            changeCamera(new LatLng(event.latitude, event.longitude));
                            // An event without a pin (not in the session's list) opens no sheet.
                            Marker eventMarker = getMarkerFromEvent(event.id);
                            if (eventMarker != null)
                                clickMarker(eventMarker);
                        } else {
                            gotoItaly();
                            MainActivity.latLng = null;
                        }
                    }
                });

                // Shows the zoom buttons and the my-location button; turns off rotate and tilt
                // gestures.
                UiSettings settings = map.getUiSettings();
                settings.setZoomControlsEnabled(true);
                settings.setRotateGesturesEnabled(false);
                settings.setTiltGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(true);

                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        if (Utils.lastSearchType == 0) {
                        }

                    }
                });

                // Custom tap handling is installed only when the map has no focus event. Returning
                // true stops the default centring and info window.
                if(event == null) {
                    map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                         @Override
                         public boolean onMarkerClick(Marker markerClicked) {
                            PLog.d(getActivity(), "onMarkerClick");

                            clickMarker(markerClicked);

                             // We return true to indicate that we have consumed the event and that we do not wish
                             // for the default behavior to occur (which is for the camera to move such that the
                             // marker is centered and for the marker's info window to open, if it has one).
                            return true;

                         }
                    });
                }

                // Markers within 96 px are grouped into clusters whose icon shows the member
                // count. Icons are cached per count, so each count is drawn once until the cache
                // evicts it. Drawing copies the base bitmap as mutable and centres the text: x is
                // half the width, and y offsets the baseline by bounds.top. For a 60 px bitmap
                // with text bounds top -20 and height 20, y = (60-20)/2 + 20 = 40, so the glyphs
                // span 20 to 40. The same clusterOptions object is reused with only its icon
                // changed.
                map.setClustering(new ClusteringSettings()
                                .clusterOptionsProvider(new ClusterOptionsProvider() {
                                    @Override
                                    public ClusterOptions getClusterOptions(List<Marker> markers) {
                                        int markersCount = markers.size();
                                        BitmapDescriptor cachedIcon = cache.get(markersCount);
                                        if (cachedIcon != null) {
                                            return clusterOptions.icon(cachedIcon);
                                        }
                                        Bitmap bitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                        String text = String.valueOf(markersCount);
                                        paint.getTextBounds(text, 0, text.length(), bounds);
                                        float x = bitmap.getWidth() / 2.0f;
                                        float y = (bitmap.getHeight() - bounds.height()) / 2.0f - bounds.top;
                                        Canvas canvas = new Canvas(bitmap);
                                        canvas.drawText(text, x, y, paint);
                                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
                                        cache.put(markersCount, icon);
                                        return clusterOptions.icon(icon);
                                    }
                                })
                                .clusterSize(96));

                // The icon tables are rebuilt on each map-ready callback; ripopolaMappa and
                // clickMarker index them, so they must be filled before either runs.
                pin0 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
                pin1 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
                pinType = new BitmapDescriptor[8];
                pinType[0] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[1] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[2] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[3] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_formazione);
                pinType[4] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[5] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[6] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);
                pinType[7] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno);

                pinTypeFeatured = new BitmapDescriptor[8];
                pinTypeFeatured[0] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[1] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[2] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[3] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_formazione_featured);
                pinTypeFeatured[4] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[5] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[6] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);
                pinTypeFeatured[7] = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_convegno_featured);

                // Marks setup as done, then adds the markers, which needs the icon tables filled
                // just above.
                isInit = true;
                ripopolaMappa();
            }
        });
    }

    /**
     * Animates to the position over 300 ms and keeps whatever zoom the map has when the callback
     * runs.
     */
    public void changeCamera(final LatLng position) {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, map.getCameraPosition().zoom));
                map.animateCamera(update, 300, null);
            }
        });
    }

    /**
     * Moves to the position at the given zoom at once, without animation.
     */
    public void changeCameraStatic(final LatLng position, final float zoom) {
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(CameraPosition.fromLatLngZoom(position, zoom));
                map.moveCamera(update);
            }
        });
    }

    /**
     * Clears every object from the map, then adds a marker for each entry in the session's
     * listaEventi, with the icon chosen by featured and type. Any exception in the loop ends it
     * and shows errore_caricamento; markers added before that stay on the map.
     */
    public void ripopolaMappa() {
        PLog.d(context, "ripopolaMappa");
        getExtendedMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                map.clear();
                try {
                    ArrayList<Event> markers = PineventApplication.getInstance().getSession().listaEventi;
                    for(int i = 0; i < markers.size(); i++){
                        Event em = markers.get(i);

                        if(em != null) PLog.d(context, "ripopolaMappa: " + em.latitude + ", " + em.longitude);

                        PLog.d(context, "getMarkerFromEvent");

                        if(em != null) PLog.d(context, "ripopolaMappa: " + em.latitude + ", " + em.longitude);

                        BitmapDescriptor pin;
                        // A type outside 0 to 7 throws on the array access and falls back to index
                        // 0; for example, type 9 on a non-featured event gets pinType[0].
                        try {
                            PLog.d(context,"tipo di pin: " + em.type + ", n di pin disponibili: " + pinType.length);
                            if(em.featured) {
                                pin = pinTypeFeatured[em.type];
                            } else {
                                pin = pinType[em.type];
                            }
                        } catch (Exception e) {
                            if(PLog.isDebuggable(context)) {
                                e.printStackTrace();
                            }
                            if(em.featured) {
                                pin = pinTypeFeatured[0];
                            } else {
                                pin = pinType[0];
                            }
                        }

                        Marker marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(em.latitude, em.longitude))
                            .icon(pin)
                        );

                        // Replaces any marker stored earlier under the same event id.
                        mappaMarker.put(em.id, marker);

                        // A position of exactly (0,0) counts as no location, so the marker exists
                        // but is hidden; clickMarker applies the same rule.
                        if(em.latitude == 0 && em.longitude == 0) {
                            marker.setVisible(false);
                        }

                    }
                } catch (Exception e) {
                    if(PLog.isDebuggable(context)) {
                        e.printStackTrace();
                    }
                    Toast.makeText(context, getString(R.string.errore_caricamento), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Logs an analytics event and animates the camera to fit a fixed box from 34.6,5.67 to
     * 47.28,19.2 with 80 px padding. It is reached from onMapLoaded, after layout, which
     * newLatLngBounds without a size needs.
     */
    public void gotoItaly() {
        try {
            getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    CommonFunctions.analyticsSendEvent("Mappa", "Mostra tutta Italia", null, context);

                    LatLngBounds BOUNDS = new LatLngBounds(
                            new LatLng(34.60000000, 5.67000000), new LatLng(47.28000000, 19.20000000));

                    CameraUpdate target = CameraUpdateFactory.newLatLngBounds(BOUNDS, 80);

                    map.animateCamera(target);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cluster icons keyed by member count, with at most 128 entries.
     */
    private LruCache<Integer, BitmapDescriptor> cache = new LruCache<>(128);
    /**
     * An anchor of 0.5,0.5 centres each cluster icon on the cluster position.
     */
    private ClusterOptions clusterOptions = new ClusterOptions().anchor(0.5f, 0.5f);
    // Cluster icon drawing:
    private Bitmap baseBitmap;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused rectangle that getTextBounds fills for each newly drawn count.
     */
    private Rect bounds = new Rect();

    /**
     * Handles a tap in three steps. First it restores the previous single selection's type icon,
     * or pin0 if that marker matches no event. Next it re-applies visibility to the marker of each
     * session event. Last it acts on the new marker: a cluster is zoomed into, or ends the
     * activity if its members share one spot. A single pin gets the selected icon and opens its
     * event sheet, after an access code check for reserved events.
     */
    public void clickMarker(Marker markerClicked) {

        // RESET PRECEDENTE
        if (selectedMarker != null && selectedMarker.isCluster() == false) {
            Event event;
            // Finds the event by scanning the session list for the entry whose stored marker
            // equals this one.
            if ((event = getEventFromMarker(selectedMarker)) == null) {
                selectedMarker.setIcon(pin0);
            } else {
                try {
                    if (event.featured) {
                        selectedMarker.setIcon(pinTypeFeatured[event.type]);
                    } else {
                        selectedMarker.setIcon(pinType[event.type]);
                    }
                } catch (Exception e1) {
                    // A type outside the tables falls back to entry 0, as in ripopolaMappa.
                    if (event.featured) {
                        selectedMarker.setIcon(pinTypeFeatured[0]);
                    } else {
                        selectedMarker.setIcon(pinType[0]);
                    }

                }
            }
        }

        // ASSEGNA NUOVO CLICK
        selectedMarker = markerClicked;

        PLog.d(context, "clickMarker, isCluster " + selectedMarker.isCluster());

        // RESETTA MARKER VISIBILI
        Event em;
        Marker marker;

        ArrayList<Event> array = PineventApplication.getInstance().getSession().listaEventi;
        // Every event that has a marker is shown again unless it sits at (0,0); events without a
        // stored marker are skipped.
        for (int k = 0; k < array.size(); k++) {
            em = array.get(k);
            marker = getMarkerFromEvent(em.id);

            if (marker != null) {
                marker.setVisible(!(em.latitude == 0 && em.longitude == 0));
            }
        }

        // GESTISCE IL MARKER CORRENTE
        if (markerClicked.isCluster()) {

            // isTheSame stays true only when every member has exactly the first member's
            // coordinates, for example several events at one venue, which zooming could never
            // split.
            List<Marker> cluster = markerClicked.getMarkers();

            LatLngBounds.Builder boundsCreator = new LatLngBounds.Builder();
            LatLng pos = cluster.get(0).getPosition();
            boolean isTheSame = true;
            for (Marker m : cluster) {
                boundsCreator = boundsCreator.include(m.getPosition());

                double lat = m.getPosition().latitude;
                double lon = m.getPosition().longitude;
                if (lat != pos.latitude || lon != pos.longitude) {
                    isTheSame = false;
                }
            }

            if (isTheSame) {
                PLog.d(context, "clickMarker, isTheSame " + isTheSame);
                // Returns RESULT_OK to the caller with the extra markerClicked=true, keeps the
                // cluster in markerClickedParameter, then closes the activity.
                Intent data = new Intent();
                markerClickedParameter = markerClicked;
                data.putExtra("markerClicked", true);
                context.setResult(context.RESULT_OK, data);
                context.finish();

            } else {
                LatLngBounds bounds = boundsCreator.build();
                LatLngBounds.Builder boundsCreator2 = new LatLngBounds.Builder();

                // Makes the members' bounds square in degrees, centred on their midpoint, with
                // half-side equal to the larger half-extent. For latitudes 45.0 to 45.2 and
                // longitudes 9.0 to 9.1: the centre is 45.1,9.05, halflat is 0.1 and halflong is
                // 0.05, so the square spans 45.0 to 45.2 and 8.95 to 9.15.
                LatLng center = new LatLng((bounds.northeast.latitude + bounds.southwest.latitude) / 2.0, (bounds.northeast.longitude + bounds.southwest.longitude) / 2.0);
                double halflat = Math.abs(bounds.northeast.latitude - bounds.southwest.latitude) / 2.0;
                double halflong = Math.abs(bounds.northeast.longitude - bounds.southwest.longitude) / 2.0;
                double halfsum = Math.max(halflat, halflong);
                boundsCreator2.include(new LatLng(center.latitude - halfsum, center.longitude - halfsum));
                boundsCreator2.include(new LatLng(center.latitude + halfsum, center.longitude + halfsum));
                LatLngBounds bounds2 = boundsCreator2.build();

                // Diagonal of the square in degrees. Below 0.0007 the camera stays still;
                // otherwise it animates over 300 ms to fit the square with 90 dp padding. In the
                // example above the diagonal is about 0.283, so it animates.
                if (Math.sqrt(Math.pow((bounds2.northeast.latitude - bounds2.southwest.latitude), 2) + Math.pow((bounds2.northeast.longitude - bounds2.southwest.longitude), 2)) < 0.0007) {
                    // marker troppo vicini: la camera resta ferma
                } else {
                    final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds2, Utils.dpToPx(context, 90));
                    this.getExtendedMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap map) {
                            map.animateCamera(update, 300, null);
                        }
                    });
                }
            }

        } else {
            // A new descriptor is made on each tap; the restore step on the next tap replaces this
            // icon.
            pin1 = BitmapDescriptorFactory.fromResource(R.drawable.event_pin_selected);
            markerClicked.setIcon(pin1);

            // IMPOSTA L'EVENTO AL MARKER CORRISPONDENTE ed APRI LA SCHEDA
            if(selectedMarker != null) {
                // Looks up the event for the tapped marker through the session list.
                final Event event = getEventFromMarker(selectedMarker);

                if(event.isReserved()) {

                    // The sheet opens straight away when the saved code equals the event's access
                    // code, ignoring case. Otherwise a popup asks for the code.
                    final String save = PreferencesManager.getSharedPreferenceEventCode(event.id, context);
                    if(save == null || !save.equalsIgnoreCase(event.getAccessCode())) {
                        PopupInsertCode rt = new PopupInsertCode(context, 0, R.string.event_code_hint) {
                            @Override
                            public void method(String text) {
                                PLog.d("code " + text);
                                // The input passes when Utils.md5 of the lowercased text equals
                                // the lowercased access code; null input or a null access code
                                // counts as wrong.
                                if(text == null || event.getAccessCode() == null || !Utils.md5(text.toLowerCase()).equals(event.getAccessCode().toLowerCase())) {
                                    BlockAlert.showSimpleAlert(context, context.getString(R.string.attenzione), context.getString(R.string.event_code_wrong));
                                } else {
                                    // Saves the same Utils.md5 value, so the check above matches
                                    // on the next tap and the popup is skipped.
                                    PreferencesManager.saveSharePreferenceEventCode(Utils.md5(text.toLowerCase()), event.id, context);

                                    parentFragment.setEventAndFillScheda(event);
                                }
                            }
                        };
                        rt.show();
                    } else {
                        parentFragment.setEventAndFillScheda(event);
                    }
                } else {
                    parentFragment.setEventAndFillScheda(event);
                }

            }

        }

        PLog.d(context, "markerClicked.getTitle(): " + markerClicked.getTitle());
    }

    /**
     * Scans the session events in order, skipping null entries, and returns the first whose stored
     * marker equals the argument, or null.
     */
    private Event getEventFromMarker(Marker marker) {
        Event event;
        ArrayList<Event> array = PineventApplication.getInstance().getSession().listaEventi;
        Iterator<Event> it = array.iterator();
        while (it.hasNext()) {
            if ((event = it.next()) != null) {
                if (getMarkerFromEvent(event.id).equals(marker)) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when no marker is stored for eventId.
     */
    public Marker getMarkerFromEvent(int eventId) {
        return mappaMarker.get(eventId);
    }

    /**
     * Linear search by id through the session list; returns the first match, or null.
     */
    public Event getEventFromId(int id) {
        ArrayList<Event> array = PineventApplication.getInstance().getSession().listaEventi;
        Iterator<Event> it = array.iterator();
        while(it.hasNext()) {
            Event em = it.next();
            if(em.id == id) return em;
        }
        return null;
    }

    /**
     * Enables the location layer when CommonFunctionsPermission reports the permission for this
     * action; otherwise it goes to the request path.
     */
    public void checkForLocalizationPermissionAndDoRequest(int action, String textDialog, GoogleMap map) {

        PLog.d("checkForLocalizationPermission");
        if (CommonFunctionsPermission.checkForLocalizationPermission(context, action)) {
            createLocationRequest(map);

        } else {

            requestForLocalizationPermission(textDialog);
        }
    }

    protected void createLocationRequest(GoogleMap map) {

        map.setMyLocationEnabled(true);
    }

    /**
     * If the system says a rationale should be shown, it shows the explanation with textDialog
     * instead of asking. Otherwise it requests ACCESS_FINE_LOCATION with request code 4; the
     * result is delivered to the activity.
     */
    public void requestForLocalizationPermission(String textDialog) {
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        PLog.d("shouldShowRequestPermissionRationale: " + shouldProvideRationale);

        if (shouldProvideRationale) {
            PLog.d(getString(R.string.permission_localization_rationale));
            CommonFunctionsPermission.explainPermissionLocalization(getActivity(), textDialog);
        } else {
            ActivityCompat.requestPermissions(context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    4);
        }
    }
}
