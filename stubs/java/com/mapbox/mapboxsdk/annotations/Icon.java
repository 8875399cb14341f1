// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk; its MapView is a native renderer): a marker image.
package com.mapbox.mapboxsdk.annotations;

/**
 * Nothing is drawn by the stand-in map, so an icon carries no image.
 */
public class Icon {
}
