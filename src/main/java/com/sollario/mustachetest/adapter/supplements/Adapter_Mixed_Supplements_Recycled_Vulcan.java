/*
 * Adds nothing of its own: the only constructor passes the application on to
 * Adapter_Mixed_Supplements_Recycled, so it behaves exactly as that adapter.
 */
package com.sollario.mustachetest.adapter.supplements;

import com.sollario.mustachetest.MustacheApplication;

/**
 * The same supplements list for the Vulcan supplements screens, which differ from the plain ones
 * only in their own "select publication" label.
 */
public class Adapter_Mixed_Supplements_Recycled_Vulcan extends Adapter_Mixed_Supplements_Recycled {

    public Adapter_Mixed_Supplements_Recycled_Vulcan(MustacheApplication application) {
        super(application);
    }
}
