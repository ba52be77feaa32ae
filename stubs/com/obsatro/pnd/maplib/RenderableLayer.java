// Stand-in for the obsatro map library (maplib).
package com.obsatro.pnd.maplib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The primitives (polylines) drawn over the map.
 */
public class RenderableLayer {

	private final AbstractMapController mOwner;
	private final List<Renderable> mRenderables = new CopyOnWriteArrayList<Renderable>();

	RenderableLayer(AbstractMapController owner) {
		mOwner = owner;
	}

	public void add(Renderable renderable) {
		mRenderables.add(renderable);
		mOwner.onMapChanged();
	}

	public void remove(Renderable renderable) {
		if (mRenderables.remove(renderable)) {
			mOwner.onMapChanged();
		}
	}

	public boolean contains(Renderable renderable) {
		return mRenderables.contains(renderable);
	}

	/** The primitives in the order they were added. */
	public List<Renderable> getRenderables() {
		return new ArrayList<Renderable>(mRenderables);
	}
}
