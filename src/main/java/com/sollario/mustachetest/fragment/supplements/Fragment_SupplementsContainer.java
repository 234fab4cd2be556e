/*
 * Builds a supplements screen: getLayout names the layout resource, onCreateView finds the
 * selection text, and onActivityCreated reads the showZones argument, fills mSupplements, themes
 * the text and reports a tracking event. setupSupplements picks the list from one of three
 * sources, and subclasses override both setupSupplements and applyTheme to build their views from
 * mSupplements. The order showZones, then setupSupplements, then applyTheme matters, because each
 * step reads what the one before set. Every step catches and prints its exceptions instead of
 * passing them on.
 */
package com.sollario.mustachetest.fragment.supplements;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sollario.infinitypro.object.config.AppConfig_Publication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.fragment.Fragment_MustacheBasic;
import com.sollario.mustachetest.object.config.AppConfig_ColourScheme;
import com.sollario.mustachetest.object.config.AppConfig_Zone;

import java.util.ArrayList;

public class Fragment_SupplementsContainer extends Fragment_MustacheBasic {

    /**
     * Argument key read in onActivityCreated; when present, its boolean replaces the default false
     * of showZones.
     */
    public static final String ARGS_SHOW_ZONES = "showZones";

    protected boolean showZones = false;
    /**
     * Filled by setupSupplements and may stay null, for example when zones exist but none is
     * selected, or when a lookup throws.
     */
    protected ArrayList<AppConfig_Publication> mSupplements;
    protected TextView mSelectPublicationText;

    public Fragment_SupplementsContainer() {
        super();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        try {
            // A missing id leaves the field null; applyTheme's calls on it then throw and are
            // caught there.
            mSelectPublicationText = (TextView) rootView.findViewById(R.id.supplements_selectionText);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_supplements_container;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            //Did we ask for zones?
            Bundle args = getArguments();
            // showZones must be set before setupSupplements runs, since that method branches on
            // it.
            if (args != null && args.containsKey(ARGS_SHOW_ZONES)) {
                this.showZones = args.getBoolean(ARGS_SHOW_ZONES);
            }

            //Get Supplements
            setupSupplements();

            //Theme
            applyTheme();

            // No tracking event is sent when the application flag is off.
            if (mMustacheApplication.mUsesTracking) {
                mMustacheApplication.mTrackingHelper.trackViewEditionSupplements();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void applyTheme() {
        try {

            // The text colour comes from the "App" entry of the colour scheme map; with no config
            // or no such entry the text keeps its layout colour, but the typeface below is still
            // applied.
            if (mMustacheApplication.mAppConfigRoot != null && mMustacheApplication.mAppConfigRoot.mColourScheme != null) {
                AppConfig_ColourScheme mColourSchemeList = mMustacheApplication.mAppConfigRoot.mColourScheme.get("App");
                if (mColourSchemeList != null) {
                    mSelectPublicationText.setTextColor(mColourSchemeList.mForegroundColour);
                }
            }
            mSelectPublicationText.setTypeface(mMustacheApplication.mStyleHandler.mAppTypeface);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setupSupplements() {
        try {
            if (showZones) {
                // Takes the publications of the first configured zone; an empty zone list throws,
                // which is caught and leaves mSupplements unchanged.
                mSupplements = mMustacheApplication.mAppConfigRoot.mReader.mZones.get(0).mPublications;
            } else {
                if (mMustacheApplication.mZoneHelper.hasZones()) {
                    AppConfig_Zone currentZone = mMustacheApplication.mZoneHelper.getSelectedZone();
                    // With zones but no selection, mSupplements is not assigned.
                    if (currentZone != null) {
                        //Show the supplements list for this zone
                        mSupplements = currentZone.mSupplements;
                    }
                } else {
                    //Use supplements in config
                    mSupplements = new ArrayList<>();
                    // Copies the list so the remove below leaves the config's own list intact.
                    mSupplements.addAll(mMustacheApplication.mAppConfigRoot.mReader.mPublications);
                    // Drops the first publication, so config entries A, B, C give B, C; an empty
                    // config list makes remove(0) throw, which is caught and leaves an empty list.
                    mSupplements.remove(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
