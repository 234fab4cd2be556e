/*
 * Gives the zone list from the loaded config, and reads and writes the user's chosen zone as a
 * GUID in private shared preferences. Every lookup reads the config afresh, so the saved choice is
 * matched against the current zone list each time. A GUID that no longer matches simply counts as
 * no selection. showZonesSelector ties these together: it ticks the saved zone, saves the one
 * picked and reports the outcome through Listener_Zones.
 */
package com.sollario.mustachetest.component.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sollario.mustachetest.MustacheApplication;
import com.sollario.mustachetest.R;
import com.sollario.mustachetest.component.Listeners;
import com.sollario.mustachetest.object.config.AppConfig_Zone;

import java.util.ArrayList;

/**
 * Reader zones from the config (Reader.Zones) and the user's choice among them, kept in
 * "userPreferences" under "selectedZone" as the zone's publication GUID.
 */
public class ZoneHelper {

    protected static final String PREFS_FILE = "userPreferences";
    protected static final String PREFS_SELECTED_ZONE = "selectedZone";

    protected MustacheApplication mApplication;

    public ZoneHelper(MustacheApplication application) {
        mApplication = application;
    }

    /**
     * Returns the config's own list, not a copy, or null when the config or its reader part is
     * missing.
     */
    protected ArrayList<AppConfig_Zone> getZones() {
        try {
            if (mApplication.mAppConfigRoot != null && mApplication.mAppConfigRoot.mReader != null) {
                return mApplication.mAppConfigRoot.mReader.mZones;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public boolean hasZones() {
        ArrayList<AppConfig_Zone> zones = getZones();
        return zones != null && zones.size() > 0;
    }

    public int getZoneCount() {
        ArrayList<AppConfig_Zone> zones = getZones();
        return zones != null ? zones.size() : 0;
    }

    public AppConfig_Zone getZone(int position) {
        try {
            ArrayList<AppConfig_Zone> zones = getZones();
            // Negative or out-of-range positions and a missing list give null instead of throwing.
            if (zones != null && position >= 0 && position < zones.size()) {
                return zones.get(position);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * The saved zone, or null when none was chosen or the saved one is no longer in the config.
     */
    public AppConfig_Zone getSelectedZone() {
        try {
            String selectedGuid = getPreferences().getString(PREFS_SELECTED_ZONE, null);
            ArrayList<AppConfig_Zone> zones = getZones();
            if (!TextUtils.isEmpty(selectedGuid) && zones != null) {
                for (AppConfig_Zone zone : zones) {
                    // GUIDs are compared ignoring case, and the first zone that matches wins.
                    if (selectedGuid.equalsIgnoreCase(zone.mPublicationGuid)) {
                        return zone;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public boolean hasSelectedDefaultZone() {
        return getSelectedZone() != null;
    }

    public void saveSelectedZone(AppConfig_Zone zone) {
        try {
            if (zone != null) {
                // commit writes synchronously, so a following getSelectedZone already sees the new
                // GUID. A null zone leaves the stored choice unchanged.
                getPreferences().edit().putString(PREFS_SELECTED_ZONE, zone.mPublicationGuid).commit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists the zones by name with the current one ticked. Picking one saves it and calls
     * zoneChanged (also when it was already the current one); backing out calls noSelection.
     */
    public void showZonesSelector(Activity activity, final Listeners.Listener_Zones listener) {
        try {
            final ArrayList<AppConfig_Zone> zones = getZones();
            // With no zones, no dialog is shown and the listener hears noSelection at once.
            if (zones == null || zones.size() == 0) {
                if (listener != null) {
                    listener.noSelection();
                }
                return;
            }

            String[] names = new String[zones.size()];
            // A value of -1 leaves no entry ticked, as when nothing was saved.
            int checked = -1;
            AppConfig_Zone selected = getSelectedZone();
            for (int i = 0; i < zones.size(); i++) {
                names[i] = zones.get(i).mPublicationName;
                // The reference comparison works because getSelectedZone returns an element of the
                // same config list read just above.
                if (selected == zones.get(i)) {
                    checked = i;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(mApplication.getTranslatedString(R.string.translations_selectZone));
            builder.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // which indexes names, built in the same order as zones, so the position
                        // picks the matching zone.
                        saveSelectedZone(zones.get(which));
                        dialog.dismiss();
                        if (listener != null) {
                            listener.zoneChanged();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            // Only cancelling the dialog reaches here; the dismiss after a pick does not. So
            // noSelection and zoneChanged are never both called for one showing.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        if (listener != null) {
                            listener.noSelection();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            builder.create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected SharedPreferences getPreferences() {
        return mApplication.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }
}
