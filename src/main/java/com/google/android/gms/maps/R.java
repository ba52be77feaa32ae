package com.google.android.gms.maps;

public final class R {

  private R() {}

  public static final class attr {
    public static final int ambientEnabled = 2130968577;
    public static final int backgroundColor = 2130968585;
    public static final int cameraBearing = 2130968587;
    public static final int cameraMaxZoomPreference = 2130968588;
    public static final int cameraMinZoomPreference = 2130968589;
    public static final int cameraTargetLat = 2130968590;
    public static final int cameraTargetLng = 2130968591;
    public static final int cameraTilt = 2130968592;
    public static final int cameraZoom = 2130968593;
    public static final int latLngBoundsNorthEastLatitude = 2130968629;
    public static final int latLngBoundsNorthEastLongitude = 2130968630;
    public static final int latLngBoundsSouthWestLatitude = 2130968631;
    public static final int latLngBoundsSouthWestLongitude = 2130968632;
    public static final int liteMode = 2130968639;
    public static final int mapColorScheme = 2130968640;
    public static final int mapId = 2130968641;
    public static final int mapType = 2130968642;
    public static final int uiCompass = 2130968651;
    public static final int uiMapToolbar = 2130968652;
    public static final int uiRotateGestures = 2130968653;
    public static final int uiScrollGestures = 2130968654;
    public static final int uiScrollGesturesDuringRotateOrZoom = 2130968655;
    public static final int uiTiltGestures = 2130968656;
    public static final int uiZoomControls = 2130968657;
    public static final int uiZoomGestures = 2130968658;
    public static final int useViewLifecycle = 2130968659;
    public static final int zOrderOnTop = 2130968660;

    private attr() {}
  }

  public static final class id {
    public static final int dark = 2131230869;
    public static final int follow_system = 2131230885;
    public static final int hybrid = 2131230888;
    public static final int light = 2131230917;
    public static final int none = 2131230951;
    public static final int normal = 2131230952;
    public static final int satellite = 2131230965;
    public static final int terrain = 2131231001;

    private id() {}
  }

  public static final class styleable {
    public static final int MapAttrs_ambientEnabled = 0;
    public static final int MapAttrs_backgroundColor = 1;
    public static final int MapAttrs_cameraBearing = 2;
    public static final int MapAttrs_cameraMaxZoomPreference = 3;
    public static final int MapAttrs_cameraMinZoomPreference = 4;
    public static final int MapAttrs_cameraTargetLat = 5;
    public static final int MapAttrs_cameraTargetLng = 6;
    public static final int MapAttrs_cameraTilt = 7;
    public static final int MapAttrs_cameraZoom = 8;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 9;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 10;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 11;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 12;
    public static final int MapAttrs_liteMode = 13;
    public static final int MapAttrs_mapColorScheme = 14;
    public static final int MapAttrs_mapId = 15;
    public static final int MapAttrs_mapType = 16;
    public static final int MapAttrs_uiCompass = 17;
    public static final int MapAttrs_uiMapToolbar = 18;
    public static final int MapAttrs_uiRotateGestures = 19;
    public static final int MapAttrs_uiScrollGestures = 20;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 21;
    public static final int MapAttrs_uiTiltGestures = 22;
    public static final int MapAttrs_uiZoomControls = 23;
    public static final int MapAttrs_uiZoomGestures = 24;
    public static final int MapAttrs_useViewLifecycle = 25;
    public static final int MapAttrs_zOrderOnTop = 26;
    public static final int[] MapAttrs = {
      2130968577, 2130968585, 2130968587, 2130968588, 2130968589, 2130968590, 2130968591,
      2130968592, 2130968593, 2130968629, 2130968630, 2130968631, 2130968632, 2130968639,
      2130968640, 2130968641, 2130968642, 2130968651, 2130968652, 2130968653, 2130968654,
      2130968655, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660
    };

    private styleable() {}
  }
}
