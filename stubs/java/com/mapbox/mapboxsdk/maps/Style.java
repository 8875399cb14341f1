// Stand-in for the Mapbox Maps SDK (com.mapbox.mapboxsdk; its MapView is a native renderer): a loaded map style.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.style.layers.TransitionOptions;

public class Style {

    private final String uri;
    private TransitionOptions transition;

    Style(String uri) {
        this.uri = uri;
    }

    /**
     * The transition is only stored here; Mapbox applies it to style changes.
     */
    public void setTransition(TransitionOptions transition) {
        this.transition = transition;
    }

    public interface OnStyleLoaded {

        void onStyleLoaded(Style style);
    }
}
