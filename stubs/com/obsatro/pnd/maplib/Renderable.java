// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

/**
 * A primitive drawn by a {@link RenderableLayer}.
 */
public interface Renderable {
}
