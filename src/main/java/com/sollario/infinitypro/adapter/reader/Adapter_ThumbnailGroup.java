/*
 * Plugs the app's Adapter_Thumbnail into the base thumbnail grid, which keeps all its other
 * behaviour.
 */
package com.sollario.infinitypro.adapter.reader;

import com.sollario.readersdk.adapters.InfinityThumbnailAdapter;
import com.sollario.readersdk.adapters.InfinityThumbnailGroupAdapter;

/**
 * The reader's thumbnail grid, highlighting the page shown in the app's tint colour
 * (highlightColour, "#RRGGBB"); each column's thumbnails come from the app's Adapter_Thumbnail,
 * which prefers the cached page images.
 */
public class Adapter_ThumbnailGroup extends InfinityThumbnailGroupAdapter {

    public Adapter_ThumbnailGroup() {
        super();
    }

    @Override
    protected InfinityThumbnailAdapter getThumbnailAdapter() {
        // A new adapter is made on every call.
        return new Adapter_Thumbnail();
    }
}
