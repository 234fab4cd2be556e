/*
 * Adds an optional month-and-year picker to the edition archive list. When the arguments contain
 * ARGS_SHOW_SELECTOR, onActivityCreated shows the selector text, prepares a progress dialog, fills
 * the publication GUID into the archive URL and creates a download listener; tapping the selector
 * opens the date dialog. Confirming a date turns it into a dd/MM/yy filter, which is answered from
 * ReaderManager.mEditionStubs when cached and otherwise downloaded through ReaderManager with the
 * listener installed. Either way the adapter's edition list is replaced and the view switches
 * between the list and the no-results text.
 */
package com.sollario.readersdk.fragments.subsections;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.sollario.readersdk.R;
import com.sollario.readersdk.adapters.ArchiveAdapter;
import com.sollario.readersdk.components.Listeners;
import com.sollario.readersdk.components.objects.EditionStub;
import com.sollario.readersdk.components.statics.ReaderManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Fragment_EditionArchiveWithSelector extends Fragment_EditionArchive {

    public static final String ARGS_SHOW_SELECTOR = "showSelector";
    /**
     * Each is -1 until the picker first reports a change; after that it keeps the last picked
     * value, and OK applies it to myCalendar.
     */
    protected int mUpdatedYear = -1, mUpdatedMonth = -1, mUpdatedDay = -1;
    protected AlertDialog mDatePickerDialog;
    protected DatePicker mDatePicker;
    /**
     * mFilterDate is the last requested dd/MM/yy date, used to skip repeat requests; mArchiveUrl
     * still contains a {DATE} placeholder that each request fills.
     */
    protected String mFilterDate, mArchiveUrl;
    protected Listeners.EditionsDownloadListener mEditionsDownloadListener;
    protected ProgressDialog mProgressDialog;
    protected Calendar myCalendar;

    protected TextView mNoResultsText;
    protected TextView mSelectorText;

    @Override
    protected int getLayout() {
        return R.layout.fragment_reader_archive_selector;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the layout lacks these ids the fields become null, and a null mSelectorText makes the
        // selector setup in onActivityCreated throw at its first step and be skipped.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            mSelectorText = view.findViewById(R.id.selector_textView);
            mNoResultsText = view.findViewById(R.id.selector_noResultsTextView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            Bundle extras = getArguments();
            // Only the key's presence matters, not its value. Without it nothing below runs, so
            // the listener, progress dialog and archive URL stay null and tapping the selector
            // does nothing.
            if (extras != null && extras.containsKey(ARGS_SHOW_SELECTOR)) {
                //Set up selector
                mSelectorText.setVisibility(View.VISIBLE);

                mProgressDialog = new ProgressDialog(getActivity());
                // getTranslatedString is an overridable hook that by default returns the plain
                // resource string.
                mProgressDialog.setMessage(getTranslatedString(R.string.str_loading) + getString(R.string.ellipsis));

                mArchiveUrl = getString(R.string.urls_getArchiveForDate);
                // publicationGuid comes from the base class; if it is null, replace throws and the
                // remaining setup is skipped.
                mArchiveUrl = mArchiveUrl.replace("{PUB_GUID}", publicationGuid);

                // Called back after a download started in updateSelectedMonth, which installs this
                // listener just before requesting.
                mEditionsDownloadListener = new Listeners.EditionsDownloadListener() {
                    @Override
                    public void editionsDownloaded(ArrayList<EditionStub> stubs) {
                        try {
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            // A null or empty result shows no results and leaves the adapter's
                            // previous list in place.
                            if (stubs != null && stubs.size() > 0) {
                                showResults();
                                ((ArchiveAdapter) recyclerView.getAdapter()).editionStubs = stubs;
                                recyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                showNoResults();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void editionsFailed() {
                        try {
                            // Clearing mFilterDate lets the same date be requested again;
                            // otherwise updateSelectedMonth would see it as unchanged and do
                            // nothing.
                            mFilterDate = null;
                            if (mProgressDialog != null) {
                                mProgressDialog.dismiss();
                            }
                            showNoResults();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };

                // Starts at the current date; it seeds the picker and supplies every filter date.
                myCalendar = Calendar.getInstance();
                mSelectorText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            showDatePicker(v);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected String getTranslatedString(int id){
        return getString(id);
    }

    protected void showResults() {
        try {
            // Visibility changes are posted to the view's queue so they run on the UI thread,
            // whichever thread called this method.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            hideNoResults();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showNoResults() {
        try {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        recyclerView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // instanceof also serves as the null check, since mNoResultsText is null when the
            // layout lacks its id.
            if (mNoResultsText instanceof TextView) {
                mNoResultsText.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mNoResultsText.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideNoResults() {
        try {
            if (mNoResultsText instanceof TextView) {
                mNoResultsText.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mNoResultsText.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void showDatePicker(View view) {
        try {
            // The dialog and picker are built on first use and then reused, so the picker keeps
            // showing the last chosen values between openings.
            if (mDatePickerDialog == null) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(view.getContext());
                LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                mDatePicker = (DatePicker) inflater.inflate(R.layout.dialog_datepicker, null);
                // The listener only records values; nothing reaches myCalendar until OK. Cancel
                // leaves the recorded values in place, so a later OK still applies them.
                mDatePicker.init(myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        try {
                            mUpdatedDay = dayOfMonth;
                            mUpdatedMonth = monthOfYear;
                            mUpdatedYear = year;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Dates after the current moment cannot be chosen.
                mDatePicker.setMaxDate(System.currentTimeMillis());

                // Hide the day column so only month and year can be picked
                View dayPicker = mDatePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
                // If the platform picker has no view with that id the lookup gives null,
                // instanceof skips the hide and the day column stays visible.
                if (dayPicker instanceof View) {
                    dayPicker.setVisibility(View.GONE);
                }
                dialogBuilder.setView(mDatePicker);

                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Each field is set only once the picker has reported it. If nothing
                            // was changed, myCalendar keeps its current date and
                            // updateSelectedMonth still runs.
                            if (mUpdatedYear != -1) {
                                myCalendar.set(Calendar.YEAR, mUpdatedYear);
                            }
                            if (mUpdatedMonth != -1) {
                                myCalendar.set(Calendar.MONTH, mUpdatedMonth);
                            }
                            if (mUpdatedDay != -1) {
                                myCalendar.set(Calendar.DAY_OF_MONTH, mUpdatedDay);
                            }
                            updateSelectedMonth();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mDatePickerDialog = dialogBuilder.create();
            }
            mDatePickerDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected void updateSelectedMonth() {
        try {
            // The day stays in the filter although its column is hidden, so it is whatever day
            // myCalendar holds. Calendar months are zero-based, but MM prints them one-based, so
            // month index 0 becomes "01".
            String myFormat = "dd/MM/yy";
            SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.ENGLISH);

            String newFilterDate = sdf.format(myCalendar.getTime());

            // equalsIgnoreCase is false against a null mFilterDate, so the first confirmation
            // always proceeds, while confirming the same date again does nothing.
            if (!newFilterDate.equalsIgnoreCase(mFilterDate)) {
                mFilterDate = newFilterDate;
                // mArchiveUrl is null when the selector was not set up; then only mFilterDate is
                // stored.
                if (!TextUtils.isEmpty(mArchiveUrl)) {
                    // The cache key is the publication GUID followed directly by the dd/MM/yy
                    // date. A stored empty list counts as a cached answer; only a missing entry
                    // starts a download.
                    ArrayList<EditionStub> list = ReaderManager.mEditionStubs.get(publicationGuid + mFilterDate);
                    if (list == null) {
                        hideNoResults();
                        if (mProgressDialog != null) {
                            mProgressDialog.show();
                        }
                        // This is one static field on ReaderManager, so it is assigned on every
                        // request rather than once at setup.
                        ReaderManager.mEditionsDownloadlistener = mEditionsDownloadListener;
                        // Only {DATE} is filled here; {PUB_GUID} was filled in onActivityCreated.
                        ReaderManager.downloadEditions(publicationGuid, mArchiveUrl.replace("{DATE}", mFilterDate));
                    } else {
                        // As for a download: an empty list is shown as no results.
                        if (list.size() > 0) {
                            showResults();
                        } else {
                            showNoResults();
                        }
                        ((ArchiveAdapter) recyclerView.getAdapter()).editionStubs = list;
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
