/*
 * Generic host screen: onCreate reads the intent extras, sets the action bar title, and
 * instantiates the named fragment class by reflection into the fragmentHolder_fragment container.
 * The created fragment is kept in displayedFragment. Menu creation, item clicks and back presses
 * all consult that field, delegating to it only when it is a Fragment_Basic. Subclasses can swap
 * the layout through getLayout, but the layout must still contain a container with that id.
 */
package com.sollario.readersdk.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.sollario.readersdk.R;
import com.sollario.readersdk.components.objects.FauxMenuItem;
import com.sollario.readersdk.fragments.Fragment_Basic;

/**
 * Hosts the one fragment named by class in the extra "loadThisFragment", titled with
 * "fragmentTitle". The fragment gets all the extras as its arguments. A reader fragment
 * (Fragment_Basic) supplies the menu, handles its items and decides whether back leaves.
 */
public class FragmentHolderActivity extends AppCompatActivity {

    /**
     * Keys are read from the intent extras; the whole extras bundle, including these keys, also
     * becomes the fragment's arguments.
     */
    public static final String FRAGMENT_CLASS = "loadThisFragment";
    public static final String FRAGMENT_TITLE = "fragmentTitle";

    protected Fragment displayedFragment;

    /**
     * An overriding layout must keep the fragmentHolder_fragment container, because onCreate looks
     * the fragment up and adds it by that id.
     */
    protected int getLayout() {
        return R.layout.readersdk_activity_fragment_holder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(getLayout());
            Bundle args = getIntent().getExtras();

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // Without a title extra the title is hidden rather than falling back to the
                // activity label.
                String title = args != null ? args.getString(FRAGMENT_TITLE) : null;
                if (title != null) {
                    actionBar.setTitle(title);
                } else {
                    actionBar.setDisplayShowTitleEnabled(false);
                }
            }

            // After a restart the fragment manager has already put the fragment back.
            displayedFragment = getSupportFragmentManager().findFragmentById(R.id.fragmentHolder_fragment);
            // A new fragment is created only when none was restored and a class name was passed;
            // with no extras the screen stays empty.
            if (displayedFragment == null && args != null && args.containsKey(FRAGMENT_CLASS)) {
                displayedFragment = loadByReflection(args.getString(FRAGMENT_CLASS), args);
                if (displayedFragment != null) {
                    // Nothing is added when reflection fails, so displayedFragment stays null and
                    // the menu and back handlers fall back to default behaviour.
                    getSupportFragmentManager().beginTransaction().add(R.id.fragmentHolder_fragment, displayedFragment).commit();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Null when the class cannot be made or is not a fragment.
     */
    protected Fragment loadByReflection(String className, Bundle args) {
        try {
            // newInstance needs a public no-argument constructor; a missing class or a constructor
            // that throws is caught and yields null.
            Object object = Class.forName(className).newInstance();
            if (object instanceof Fragment) {
                Fragment fragment = (Fragment) object;
                fragment.setArguments(args);
                return fragment;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            if (displayedFragment instanceof Fragment_Basic) {
                Fragment_Basic fragment = (Fragment_Basic) displayedFragment;
                // A menu layout of -1 means the fragment has no menu, so neither inflate nor
                // setupMenu runs.
                if (fragment.getMenuLayout() != -1) {
                    getMenuInflater().inflate(fragment.getMenuLayout(), menu);
                    fragment.setupMenu(menu);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            if (displayedFragment instanceof Fragment_Basic) {
                // The platform item is wrapped in FauxMenuItem before it reaches the fragment; a
                // true result consumes the click, including the home button.
                if (((Fragment_Basic) displayedFragment).processMenuClick(new FauxMenuItem(item))) {
                    return true;
                }
            }
            // Home leaves the screen the same way back does.
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        try {
            // A Fragment_Basic that answers false to canGoBack swallows the press; if that check
            // throws, the activity goes back anyway.
            if (displayedFragment instanceof Fragment_Basic && !((Fragment_Basic) displayedFragment).canGoBack()) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onBackPressed();
    }
}
