/*
 * Wraps the Google Maps SDK behind a small map interface that tracks app-side markers, polylines
 * and camera positions keyed by integer ids. An activity calls init, which requests the map
 * asynchronously; isAva stays false until onMapReady stores a non-null map. Callers pass MyMarker
 * and MyPolyline values whose id either selects an SDK object already created for it, which is
 * then updated, or causes a new one to be added; removals drop both the SDK object and its id
 * entry. Camera requests are partial MyCameraPosition values merged into one stored position, so
 * unset fields keep their last values, and camera moves reported by the map are merged back into
 * that same object.
 */
package com.selnerix.apis;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.selnerix.dialog.MapActivity;
import com.selnerix.statusandroid.Constant;
import com.selnerix.statusandroid.MainActivity;
import com.selnerix.statusandroid.R;
import com.selnerix.statusandroid.Tools;

import java.util.Arrays;
import java.util.List;

public class MapsInterface {

    public static final String TAG = "MapsInterface";

    /**
     * Each map implementation fulfils this contract; the set and remove methods locate their
     * target by the id carried in the My* value, and the lifecycle methods receive the hosting
     * activity's events.
     */
    public interface MapInter {
        int getMapApiId();

        void init(Activity mapActivity);

        boolean isAva();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void setPoly(MyPolyline p);

        void removePoly(MyPolyline p);

        void setMarker(MyMarker m);

        void removeMarker(MyMarker m);

        void zoomAll();

        void setCamPos(MyCameraPosition dst);

        MyCameraPosition getCamPos();

        float getZoomDriving();

        float getZoomNoAngle();
    }

    /**
     * Registered with the SDK as the map-ready callback in init; the SDK-initialized callback only
     * logs which renderer was picked.
     */
    public static class GoogleMapsInterface implements MapInter, OnMapReadyCallback, OnMapsSdkInitializedCallback {
        private GoogleMap map;

        @Override
        public int getMapApiId() {
            // Constant identifier of this implementation, returned unchanged on every call.
            return 1;
        }

        @Override
        public float getZoomDriving() {
            return 18;
        }

        @Override
        public float getZoomNoAngle() {
            // Zoom threshold used by the camera listener: below it, bearing and tilt are reset and
            // rotate gestures are disabled.
            return 14.5f;
        }

        /**
         * Maps MyMarker.id to the SDK marker created for it, so repeated setMarker calls with one
         * id update a single marker.
         */
        private SparseArray<Marker> markers = new SparseArray<>();
        private SparseArray<Polyline> polys = new SparseArray<>();
        /**
         * Starts with every field set so that later partial merges always leave non-null bearing,
         * tilt and zoom for the Float unboxing in setCamPos.
         */
        private MyCameraPosition lastSetCamPos = new MyCameraPosition(new Tools.LatLon(7f, 47f), 0f, 40f, 10f);

        /**
         * Request code passed to getErrorDialog, so the result delivered back to the activity can
         * be matched to this dialog.
         */
        final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;

        @Override
        public boolean isAva() {
            // True only once onMapReady has received a non-null map; the set, remove and camera
            // methods need it.
            return map != null;
        }

        /**
         * Assigned in init and used later by onMapReady for finishing on failure and for inflating
         * info windows.
         */
        private Activity act;

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {

        }

        @Override
        public void onStop() {

        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void setMarker(final MyMarker m) {
            try {
                // An id with no stored marker creates one at the destination; a known id reuses
                // it, so the steps below also move existing markers.
                Marker marker = markers.get(m.id);
                if (marker == null) {
                    MarkerOptions markerOpt = new MarkerOptions().position(m.dest.toLatLng());
                    marker = map.addMarker(markerOpt);
                    markers.append(m.id, marker);
                    marker.setDraggable(false);
                }
                marker.setSnippet(m.text);
                // With the Default icon the marker keeps its current icon; otherwise the resource
                // is decoded, rotated by dir rounded to whole degrees (e.g. 44.6 becomes 45) and
                // mirrored when flip is set.
                if (m.icon != Constant.IconMap.Default) {
                    Bitmap bmp = Tools.RotateBitmap(BitmapFactory.decodeResource(MainActivity.mainActivity.getResources(), m.icon.res), Math.round(m.dir));
                    if (m.flip)
                        bmp = Tools.FlipBitmap(bmp);
                    marker.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                }
                marker.setTitle(m.head);
                marker.setPosition(m.dest.toLatLng());
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }

        @Override
        public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
            // Only logs which renderer was chosen; no other state depends on it.
            switch (renderer) {
                case LATEST:
                    Log.d(TAG, "The latest version of the renderer is used.");
                    break;
                case LEGACY:
                    Log.d(TAG, "The legacy version of the renderer is used.");
                    break;
            }
        }

        @Override
        public void removeMarker(MyMarker m) {
            try {
                Marker marker = markers.get(m.id);
                // Unknown ids are ignored, so removing twice is harmless.
                if (marker == null)
                    return;
                marker.remove();
                markers.remove(m.id);
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }

        @Override
        public void onMapReady(final GoogleMap googleMap) {
            try {
                map = googleMap;
                // Without a map the user is told, shown the Play services resolution dialog when
                // the error is one the user can resolve, and the activity is closed.
                if (map == null) {
                    Tools.showToast("is google maps installed?!?!?!?!?", Toast.LENGTH_LONG);

                    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                    int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainActivity.mainActivity);
                    if (resultCode != ConnectionResult.SUCCESS) {
                        if (apiAvailability.isUserResolvableError(resultCode)) {
                            Dialog googleWarningDialog = apiAvailability.getErrorDialog(MainActivity.mainActivity, resultCode, REQUEST_GOOGLE_PLAY_SERVICES);
                            if (googleWarningDialog != null) {
                                googleWarningDialog.show();
                            }
                        }
                    }
                    act.finish();
                    return;
                }
                // Turning on the my-location layer needs location permission; a SecurityException
                // from the SDK would land in the catch below and skip the remaining setup.
                map.setMyLocationEnabled(true);
                UiSettings uiSettings = map.getUiSettings();
                uiSettings.setZoomControlsEnabled(true);
                // Returning null from getInfoWindow makes the SDK keep its default frame and fill
                // it with getInfoContents.
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoContents(Marker marker) {
                        LayoutInflater inflater = act.getLayoutInflater();
                        final View myContentView = inflater.inflate(R.layout.info_windows_layout, (ViewGroup) act.getWindow().getDecorView(), false);
                        try {
                            TextView tvText = ((TextView) myContentView.findViewById(R.id.tv_text));
                            tvText.setText(marker.getSnippet());
                            tvText.setTextColor(Color.BLACK);
                            // Empty snippet or title hides its text view so the window does not
                            // show a blank line; any exception is passed to handleException and
                            // the view is still returned.
                            if (marker.getSnippet().length() <= 0)
                                tvText.setVisibility(View.GONE);
                            else
                                tvText.setVisibility(View.VISIBLE);

                            TextView tvCaption = ((TextView) myContentView.findViewById(R.id.tv_Caption));
                            tvCaption.setText(marker.getTitle());
                            tvCaption.setTextColor(Color.BLACK);
                            if (marker.getTitle().length() <= 0)
                                tvCaption.setVisibility(View.GONE);
                            else
                                tvCaption.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            Tools.handleException(ex);
                        }
                        return myContentView;
                    }

                    @Override
                    public View getInfoWindow(final Marker marker) {
                        return null;
                    }
                });
                map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        try {
                            // Every reported camera state, including user gestures, is merged so
                            // getCamPos follows what is on screen.
                            lastSetCamPos.merge(new MyCameraPosition(new Tools.LatLon(cameraPosition.target), cameraPosition.bearing, cameraPosition.tilt, cameraPosition.zoom));
                            // Example: zoom 12 with bearing 30 snaps back to north-up and flat
                            // with rotation disabled, while zoom 16 keeps the bearing and
                            // re-enables rotation.
                            if (cameraPosition.zoom < getZoomNoAngle()) {
                                if (cameraPosition.bearing > 1) {
                                    MyCameraPosition cp = new MyCameraPosition();
                                    // setCamPos needs a destination: the camera stays where it is.
                                    cp.dest = new Tools.LatLon(cameraPosition.target);
                                    cp.bearing = 0f;
                                    cp.tilt = 0f;
                                    setCamPos(cp);
                                }
                                map.getUiSettings().setRotateGesturesEnabled(false);
                            } else {
                                map.getUiSettings().setRotateGesturesEnabled(true);
                            }
                        } catch (Exception ex) {
                            Tools.handleException(ex);
                        }
                    }
                });

                map.getUiSettings().setMapToolbarEnabled(true);
                // Bearing, tilt and zoom are null here, so the merge below replaces only the
                // destination and keeps the stored view settings.
                MyCameraPosition cam = new MyCameraPosition(new Tools.LatLon(MainActivity.da.actLocation), null, null, null);
                lastSetCamPos.merge(cam);
                setCamPos(lastSetCamPos);
                // Notifies the activity only after the initial camera request has been issued.
                MapActivity.mapReady();
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }

        /**
         * act must be set before onMapReady runs, because both its failure branch and the info
         * window adapter use it.
         */
        @Override
        public void init(final Activity mapActivity) {
            ((MapFragment) mapActivity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
            act = mapActivity;
        }

        /**
         * Builds bounds over every marker, every polyline point and the current location, then
         * moves without animation with 20 px padding; LatLngBounds.Builder.build throws if none of
         * these was included.
         */
        @Override
        public void zoomAll() {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (int i = 0, mcount = markers.size(); i < mcount; i++) {
                int key = markers.keyAt(i);
                Marker m = markers.get(key);
                builder.include(m.getPosition());
            }
            for (int i = 0, mcount = polys.size(); i < mcount; i++) {
                int key = polys.keyAt(i);
                Polyline poly = polys.get(key);
                List<LatLng> points = poly.getPoints();
                for (LatLng pd : points)
                    builder.include(pd);
            }
            if (MainActivity.da.actLocation != null)
                builder.include(new LatLng(MainActivity.da.actLocation.getLatitude(), MainActivity.da.actLocation.getLongitude()));
            LatLngBounds bounds = builder.build();
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, 20);
            map.moveCamera(update);
        }

        /**
         * Set while an animation is running so overlapping requests are dropped instead of
         * cancelling it.
         */
        boolean isCamStillChanging = false;
        /**
         * Animation duration in milliseconds, passed to animateCamera.
         */
        int camChangeSpeed = 1000;
        double camYOffset = 0d, offsetZoom = 0;

        @Override
        public void setCamPos(MyCameraPosition destCam) {
            try {
                if (isCamStillChanging) {
                    // Each dropped request shortens later animations by 5%: 1000 becomes 950, then
                    // 902 after integer truncation.
                    camChangeSpeed = (int) (camChangeSpeed * 0.95);
                    return;
                }
                // Requests without a valid destination are ignored before merging, so rejected
                // calls leave the stored position unchanged.
                if (destCam == null || destCam.dest == null || !destCam.dest.isValid())
                    return;
                lastSetCamPos.merge(destCam);

                Point point = map.getProjection().toScreenLocation(new LatLng(destCam.dest.getLatY(), destCam.dest.getLongX()));
                point.set(point.x, point.y - 500);

                // Built from the merged stored position, so fields left null in destCam reuse
                // their previous values.
                CameraUpdate update = CameraUpdateFactory.newCameraPosition(new CameraPosition(lastSetCamPos.dest.toLatLng(), lastSetCamPos.zoom, lastSetCamPos.tilt, lastSetCamPos.bearing));

                isCamStillChanging = true;
                // A 500 px bottom padding makes the SDK centre the target within the area above
                // it, placing the target higher on screen.
                map.setPadding(0, 0, 0, 500);
                // Both completion paths clear the busy flag; onFinish also records a fifth of the
                // longitude span between the far-left and near-left corners of the visible region.
                map.animateCamera(update, camChangeSpeed, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        isCamStillChanging = false;
                        camYOffset = (map.getProjection().getVisibleRegion().farLeft.longitude - map.getProjection().getVisibleRegion().nearLeft.longitude) * 0.2;
                    }

                    @Override
                    public void onCancel() {
                        isCamStillChanging = false;
                    }
                });

            } catch (Exception ex) {
                Tools.handleException(ex);
                // Cleared here as well, since after an exception no animation callback will arrive
                // to reset it.
                isCamStillChanging = false;
            }
        }

        /**
         * Converts element by element into a new array the same length as the input.
         */
        private LatLng[] convertLatLng(Tools.LatLon[] p) {
            LatLng[] res = new LatLng[p.length];
            for (int i = 0; i < p.length; i++)
                res[i] = p[i].toLatLng();
            return res;
        }

        @Override
        public void setPoly(MyPolyline p) {
            try {
                // Same id-keyed reuse as setMarker: the first call adds the polyline, and each
                // call replaces its points and colour.
                Polyline poly = polys.get(p.id);
                if (poly == null) {
                    poly = map.addPolyline(new PolylineOptions().add(convertLatLng(p.points)));
                    polys.append(p.id, poly);
                }
                poly.setPoints(Arrays.asList(convertLatLng(p.points)));
                poly.setColor(p.color);
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }

        @Override
        public void removePoly(MyPolyline p) {
            try {
                Polyline poly = polys.get(p.id);
                if (poly == null)
                    return;
                poly.remove();
                polys.remove(p.id);
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
        }

        @Override
        public MyCameraPosition getCamPos() {
            return lastSetCamPos;
        }
    }

    /**
     * Plain value describing one polyline; id selects the SDK object and points must hold at least
     * two entries to be valid.
     */
    public static class MyPolyline {
        public int id = 0, color = Color.BLACK;
        public Tools.LatLon[] points = new Tools.LatLon[0];

        public MyPolyline() {
        }

        public MyPolyline(int idK, Tools.LatLon[] p, int c) {
            id = idK;
            points = p;
            color = c;
        }

        /**
         * Requires a positive id and two or more points, e.g. id 3 with a single point is invalid.
         */
        public boolean isValid() {
            if (id <= 0)
                return false;
            return points != null && points.length > 1;
        }

        /**
         * Only the argument's validity is checked; equality then needs the same id, colour and
         * pairwise equal points in the same order.
         */
        @Override
        public boolean equals(Object obj) {
            try {
                if (!(obj instanceof MyPolyline))
                    return false;
                if (obj == this) return true;
                MyPolyline rhs = (MyPolyline) obj;
                if (!rhs.isValid())
                    return false;
                if (!(id == rhs.id && color == rhs.color))
                    return false;
                if (points.length != rhs.points.length)
                    return false;
                for (int i = 0; i < points.length; i++) {
                    if (!points[i].equals(rhs.points[i]))
                        return false;
                }
                return true;
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            return false;
        }

        /**
         * Copies every point via its own clone so the result shares no LatLon with this one;
         * returns null if copying fails.
         */
        public MyPolyline clone() {
            try {
                MyPolyline res = new MyPolyline();
                res.color = color;
                res.id = id;
                res.points = new Tools.LatLon[points.length];
                for (int i = 0; i < points.length; i++)
                    res.points[i] = points[i].clone();
                return res;
            } catch (Exception ex) {
                Tools.handleException(ex);
            }
            return null;
        }
    }

    /**
     * Plain value describing one marker; head becomes the title and text the snippet shown in the
     * info window.
     */
    public static class MyMarker {
        public int id = 0;
        public String head = "", text = "";
        public Tools.LatLon dest = new Tools.LatLon(0.0f, 0.0f);
        public Constant.IconMap icon = Constant.IconMap.Default;
        public float dir = 0.0f;
        public boolean flip = false;

        public MyMarker() {

        }

        public MyMarker(int idK, String st, String sn, Tools.LatLon p) {
            // Delegates with icon type 0, direction 0 and no flip.
            this(idK, st, sn, p, 0, 0, false);
        }

        public MyMarker(int idK, String st, String sn, Tools.LatLon p, int iconType, float d, boolean flipm) {
            id = idK;
            head = st;
            text = sn;
            dest = p;
            icon = Constant.IconMap.getTypeValue(iconType);
            dir = d;
            flip = flipm;
        }

        /**
         * Requires a positive id and non-null head, text and destination.
         */
        public boolean isValid() {
            if (id <= 0)
                return false;
            return head != null && text != null && dest != null;
        }

        /**
         * Compares id, head, text, destination, icon and direction within 1e-7 degrees; flip takes
         * no part in the comparison.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MyMarker))
                return false;
            if (obj == this) return true;
            MyMarker rhs = (MyMarker) obj;
            if (!rhs.isValid())
                return false;
            if (!(id == rhs.id))
                return false;
            if (!(head.equals(rhs.head)))
                return false;
            if (!(text.equals(rhs.text)))
                return false;
            if (!(dest.equals(rhs.dest)))
                return false;
            if (!(icon.equals(rhs.icon)))
                return false;
            if (Math.abs(dir - rhs.dir) > 0.0000001)
                return false;
            return true;
        }
    }

    /**
     * Any field may be null, meaning "leave unchanged" when merged into another position.
     */
    public static class MyCameraPosition {
        public Tools.LatLon dest = null;
        public Float bearing = null, tilt = null, zoom = null;

        public MyCameraPosition() {

        }

        public MyCameraPosition(Tools.LatLon pos, float b, float t, float z) {
            dest = pos;
            bearing = b;
            tilt = t;
            zoom = z;
        }

        /**
         * Goes through merge, so a null argument leaves that field null rather than overwriting
         * anything.
         */
        public MyCameraPosition(Tools.LatLon pos, Float b, Float t, Float z) {
            MyCameraPosition cam = new MyCameraPosition();
            cam.dest = pos;
            cam.bearing = b;
            cam.tilt = t;
            cam.zoom = z;
            merge(cam);
        }

        /**
         * Copies only the non-null fields of cam; e.g. merging {dest=P, zoom=null} into {dest=Q,
         * zoom=15} gives {dest=P, zoom=15}.
         */
        public void merge(MyCameraPosition cam) {
            if (cam.dest != null)
                this.dest = cam.dest;
            if (cam.bearing != null)
                this.bearing = cam.bearing;
            if (cam.tilt != null)
                this.tilt = cam.tilt;
            if (cam.zoom != null)
                this.zoom = cam.zoom;
        }
    }
}
