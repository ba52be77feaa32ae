package com.obsatro.pnd.maplib;

import android.content.Context;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;

import com.obsatro.mapviewer2.MapViewer2Wrapper;
import com.obsatro.mapviewer2.utils.ConfigChooser;
import com.obsatro.mapviewer2.utils.ContextFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A {@link GLSurfaceView} showing the map.
 * <p>
 * The map is driven by a renderer specific {@link MapController}; touch gestures on
 * the view are passed on to the map once it is ready and panning or zooming is enabled.
 */
public class MapView
    extends GLSurfaceView {

    private static final String TAG;

    /** Current map API version number. */
    private static final Version VERSION;

    /**
     * Bundle keys. SAVED_INSTANCE wraps the superclass state so both sets of state go into one
     * Bundle.
     */
    private static final String SAVED_ZOOM_ENABLED = "saved-zoom-enabled";

    private static final String SAVED_PAN_ENABLED = "saved-pan-enabled";

    private static final String SAVED_AUTO_CENTER = "saved-auto-center";

    private static final String SAVED_LON = "saved-lon";

    private static final String SAVED_LAT = "saved-lat";

    private static final String SAVED_ZOOM_LEVEL = "saved-zoom-level";

    private static final String SAVED_INSTANCE = "saved-instance";

    static {
        TAG = MapView.class.getSimpleName();
        VERSION = new Version(16, 1);
    }

    /**
     * The underlying map controller.
     */
    private final MapController mMapController;

    /**
     * The list of added map listeners.
     */
    private final List<MapListener> mMapListenerList = Collections.synchronizedList(new ArrayList<MapListener>());

    /**
     * A touch gesture listener, passes actions on to the Map.
     */
    private MapGestureListener mMapGestureListener;

    /**
     * The layout listener, used to detect changes to the view's width and height.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        // Only the Richfield controller receives the view size.
        @Override
        public void onGlobalLayout() {
            // Update the map controller with the map view's width and height.
            if (mMapController instanceof MapControllerRichfield) {
                ((MapControllerRichfield)mMapController).setViewDimensions(getWidth(),
                    getHeight());
            }
        }
    };

    /**
     * Get the current API version number as a {@link Version}.
     * 
     * @return The API version number, never {@code null}.
     */
    public static Version getVersion() {
        return VERSION;
    }

    /**
     * Constructs the map view and the renderer specific map controller.
     * 
     * @param context - the context the view runs in.
     * @param attrs - the layout attributes; may give the reflection port.
     */
    public MapView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // In edit mode no controller and no gesture listener are created.
        if (!isInEditMode()) { // IDE compliance
            if (MapControllerRichfield.isRichfieldCapable()) {
                // The attribute is read without a namespace and defaults to -1 when it is absent
                // or no attributes are given.
                mMapController = initRichfield(context, attrs != null ? attrs.getAttributeIntValue(null,
                    "reflectionPort", -1) : -1);
            } else {
                // Null when the Michi controller could not be created.
                mMapController = initMichi(context);
            }
        } else {
            mMapController = null;
        }
        // Registered in every mode and removed again in onDestroy.
        getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * Adds a MapListener that receives the map events.
     * 
     * @param mapListener The MapListener to be added to the list of MapListeners.
     */
    public void addMapListener(final MapListener mapListener) {
        // Synchronized because the same list is handed to MapActionListenerImp.
        mMapListenerList.add(mapListener);
    }

    /**
     * Removes this specific map listener from the lifecycle call-back events.
     * 
     * @param mapListener - the {@link MapListener} object to remove from the list of
     *            callback objects.
     * @see #addMapListener
     */
    public void removeMapListener(final MapListener mapListener) {
        mMapListenerList.remove(mapListener);
    }

    /**
     * Gives access to the currently added map listeners.
     * 
     * @return An iterator over all the map listeners.
     */
    Iterator<MapListener> enumerateMapListeners() {
        // The iterator itself is not synchronized. Changes to the list during iteration can throw
        // ConcurrentModificationException.
        return mMapListenerList.iterator();
    }

    /**
     * Registers a {@link MapEventCallbacks} object with the underlying {@link MapController}.
     * 
     * @param eventCallbacks A {@link MapEventCallbacks} object that will be called on map events.
     */
    public void getMapControllerAsync(final MapEventCallbacks eventCallbacks) {
        // Without a controller the callbacks are never called.
        if (mMapController != null) {
            mMapController.registerMapEventCallbacks(eventCallbacks);
        }
    }

    /**
     * Sets the id of the underlying {@link MapController} and registers a
     * {@link MapEventCallbacks} object with it.
     * 
     * @param target - the id given to the map controller.
     * @param eventCallbacks A {@link MapEventCallbacks} object that will be called on map events.
     */
    public void getMapControllerAsync(final int target, final MapEventCallbacks eventCallbacks) {
        // The id is set before the callbacks are registered. Without a controller neither happens.
        if (mMapController != null) {
            mMapController.setId(target);
            mMapController.registerMapEventCallbacks(eventCallbacks);
        }
    }

    /**
     * Tells whether the map has been initialized or not.
     * 
     * @return <code>true</code> if the map is initialized, and
     *         considered ready for use. Otherwise returns <code>false</code>.
     */
    public boolean isReady() {
        return mMapController != null && mMapController.isMapReady();
    }

    /**
     * Resumes the view and the map controller.
     * 
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        // Without a controller setRenderer never ran, so there is no render thread to resume.
        if (mMapController != null) {
            super.onResume();
            mMapController.onResume();
        }
    }

    /**
     * Pauses the view and the map controller. {@inheritDoc}
     */
    @Override
    public void onPause() {
        // Without a controller there is no render thread to pause.
        if (mMapController != null) {
            super.onPause();
            mMapController.onPause();
        }
    }

    /**
     * Releases the map controller, the gesture listener and the layout listener.
     */
    public void onDestroy() {
        // The gesture listener drops its own callbacks after this, but touch forwarding still
        // depends on isReady.
        if (mMapController != null) {
            mMapController.onDestroy();
        }
        if (mMapGestureListener != null) {
            mMapGestureListener.onDestroy();
        }
        getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
    }

    /**
     * Passes touch events on to the gesture listener when panning or zooming is enabled
     * and the map is ready.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false lets the event propagate and leaves the gesture state untouched.
        if (isUserInteractionAllowed()) {
            if (mMapController.isMapReady()) {
                return mMapGestureListener.onTouch(event);
            }
        }
        return false;
    }

    /**
     * Saves out instance state, remembers map parameters. {@inheritDoc}
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(SAVED_INSTANCE, super.onSaveInstanceState());
        if (mMapController == null) {
            return bundle;
        }
        bundle.putBoolean(SAVED_AUTO_CENTER, mMapController.isAutoCenterEnabled());
        bundle.putBoolean(SAVED_PAN_ENABLED, mMapController.isPanEnabled());
        bundle.putBoolean(SAVED_ZOOM_ENABLED, mMapController.isZoomEnabled());
        // Zoom and center are saved only when the map is ready. Restore uses sentinel defaults for
        // the missing keys.
        if (mMapController.isMapReady()) {
            bundle.putInt(SAVED_ZOOM_LEVEL, mMapController.getZoomLevel());
            final Location position = mMapController.getMapCenter();
            bundle.putDouble(SAVED_LAT, position.getLatitude());
            bundle.putDouble(SAVED_LON, position.getLongitude());
        }
        return bundle;
    }

    /**
     * Restores instance state, remembers map parameters.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(final Parcelable parcelable) {
        final Bundle bundle = (Bundle)parcelable;
        // Requires the Parcelable to be the Bundle built in onSaveInstanceState.
        super.onRestoreInstanceState(bundle.getParcelable(SAVED_INSTANCE));
        if (mMapController == null) {
            return;
        }
        mMapController.setAutoCenterEnabled(bundle.getBoolean(SAVED_AUTO_CENTER));
        mMapController.setPanEnabled(bundle.getBoolean(SAVED_PAN_ENABLED));
        mMapController.setZoomEnabled(bundle.getBoolean(SAVED_ZOOM_ENABLED));
        // -1 marks a zoom level that was not saved.
        final int zoomLevel = bundle.getInt(SAVED_ZOOM_LEVEL, -1);
        if (zoomLevel != -1) {
            mMapController.setZoomLevel(zoomLevel);
        }
        // Out of range defaults mark a missing location
        final double lat = bundle.getDouble(SAVED_LAT, -91.0);
        final double lon = bundle.getDouble(SAVED_LON, -181.0);
        // -91 and -181 are outside the valid latitude and longitude ranges, so a missing center is
        // never applied.
        if (MapUtils.isValidLocation(lat, lon)) {
            mMapController.setMapCenter(lat, lon);
        }
    }

    /**
     * Indicates whether pan or zoom are enabled or not.
     * 
     * @return {@code true} if pan or zoom are enabled, otherwise {@code false}.
     */
    private boolean isUserInteractionAllowed() {
        return mMapController != null && (mMapController.isPanEnabled() || mMapController.isZoomEnabled());
    }

    /**
     * Initializes the map with the Richfield renderer.
     * 
     * @param context Used to create the gesture listener.
     * @param reflectionPort The reflection port specified in the layout.
     * 
     * @return The richfield map controller;
     */
    private MapController initRichfield(final Context context, final int reflectionPort) {
        final MapControllerRichfield mapController = new MapControllerRichfield(context, reflectionPort);
        final MapViewer2Wrapper mapViewer = mapController.getMapViewer();
        // Requests an OpenGL ES 2 context.
        setEGLContextFactory(new ContextFactory(2));
        setEGLConfigChooser(new ConfigChooser(2, 1, 16, true));
        // Keeps the EGL context over pause so GL resources need not be rebuilt on resume.
        setPreserveEGLContextOnPause(true);
        setRenderer(mapViewer);
        // The gesture listener shares the view's listener list, so later additions reach it.
        mMapGestureListener = new MapGestureListener(context, new MapActionListenerImp(mapViewer, mapController, mMapListenerList));
        return mapController;
    }

    /**
     * Initializes the map with the Michi renderer.
     * 
     * @param context Used to create the gesture listener.
     * 
     * @return The michi map controller; <code>null</code> if unable to create one.
     */
    private MapController initMichi(final Context context) {
        MapControllerMichi mapController;
        try {
            mapController = new MapControllerMichi(this, this);
        } catch (final InitialisationException exception) {
            Log.e(TAG, "Unable to initialise Michi renderer. " + exception);
            // No renderer or gesture listener is set up in this case, and the surface's events,
            // which GLSurfaceView hands to the render thread, are not taken.
            getHolder().removeCallback(this);
            return null;
        }
        setEGLContextFactory(new ContextFactory(2));
        setEGLConfigChooser(new ConfigChooser(2, 2, 24, true));
        setPreserveEGLContextOnPause(true);
        setRenderer(mapController);
        // Michi redraws only on request, while Richfield keeps GLSurfaceView's continuous default.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mMapGestureListener = new MapGestureListener(context, new MapActionListenerImp(mapController.getHolder(), mapController, mMapListenerList));
        return mapController;
    }
}
