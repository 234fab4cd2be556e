/*
 * Host activity that builds a fragment from a class name passed in the intent extras and places it
 * in its layout, optionally sized as a dialog. Most flags in the extras are presence-only:
 * containsKey decides and the values are ignored. The flags and theme are settled before
 * super.onCreate, because BasicActivity's onCreate calls the overridden setRotationLock and sets
 * the content view. Menu building, item clicks and back presses go to the fragment first when it
 * is a BasicFragment. The home button finishes the activity when nothing else handles it.
 */
package com.sollario.infinity.activities;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.sollario.infinity.R;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.utils.StaticUtils;

public class FragmentHolderActivity extends BasicActivity {

	protected static final int REQUEST_MAPLOCATIONS = 54321;
	protected static final int REQUEST_MAPLAYERSETTING = 12345;
	
	public static final String FRAGMENT_CLASS = "loadThisFragment";
	public static final String ARGS_IS_DIALOG = "isDialog";
	public static final String FRAGMENT_TITLE = "fragmentTitle";
	public static final String ARGS_ACTIONBAR_ALTERED = "alteredActionBar";
	public static final String ARGS_OVERRIDE_ANIMATION = "overrideAnimation";
	public static final String ARGS_ALLOW_ROTATION = "allowRotation";
	
	protected Fragment displayedFragment;
	protected boolean isDialog = false;
	protected boolean actionBarAltered = false;
	protected boolean overrideAnimations = false;	
	protected boolean allowRotation = false;	

	@Override
	protected int getLayout() {
		return R.layout.activity_fragmentholder;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			Bundle args = getIntent().getExtras();
	
			if (args != null) {
				// A dialog keeps the manifest theme because setTheme is never called. Without a
				// title it uses NormalTheme, and with one it uses AppTheme. The theme must be set
				// before super.onCreate inflates the layout.
				if (args.containsKey(ARGS_IS_DIALOG)) {
					isDialog = true;
				} else if (!args.containsKey(FRAGMENT_TITLE)){
					setTheme(R.style.NormalTheme);
				} else {
					setTheme(R.style.AppTheme);
				}
	
				if (args.containsKey(ARGS_OVERRIDE_ANIMATION)) {
					overrideAnimations = true;
				}
	
				if (args.containsKey(ARGS_ACTIONBAR_ALTERED)) {
					actionBarAltered = true;
				}
				
				if (args.containsKey(ARGS_ALLOW_ROTATION)) {
					allowRotation = true;
				}
			} else {
				setTheme(R.style.NormalTheme);
			}
	
			if (actionBarAltered) {
				// requestWindowFeature must come before the setContentView in super.onCreate.
				requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			}

			// This runs setRotationLock below, which reads allowRotation, so the extras must
			// already be parsed.
			super.onCreate(savedInstanceState);
	
			// The dialog is 600 dp wide and "dialogHeight" dp tall, defaulting to 550. For
			// example, at density 2.0 with dialogHeight 400 the window becomes 1200 × 800 px.
			if (isDialog) {
				float density = StaticUtils.getScreenDensityScale(this);
				if (args != null && args.containsKey("dialogHeight")) {
					int diagH = args.getInt("dialogHeight");
					getWindow().setLayout((int) (600 * density),
							(int) (diagH * density));
				} else {
					getWindow().setLayout((int) (600 * density),
							(int) (550 * density));
				}
	
				LinearLayout fragCont = (LinearLayout) findViewById(R.id.fragmentHolder_container);
				if (fragCont != null) {
					// setBackground exists from API 16. Older devices use the deprecated
					// setBackgroundDrawable.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						fragCont.setBackground(getResources().getDrawable(
								R.drawable.rounded_dialog));
					} else {
						fragCont.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.rounded_dialog));
					}
				}
			}
	
			if (args != null) {
				if (getActionBar() != null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
					getActionBar().setIcon(android.R.color.transparent);
					getActionBar().setDisplayUseLogoEnabled(false);
				}
	
				// An empty class name loads nothing. The whole extras bundle, including these
				// flags, becomes the fragment's arguments.
				if (args.containsKey(FRAGMENT_CLASS)) {
					String loadThisFragment = args.getString(FRAGMENT_CLASS);
					if (!loadThisFragment.equals("")) {
						loadByReflection(loadThisFragment, args);
						loadFragment();
					}
				} else {
					//No fragment class was supplied to create
					new Exception("FragmentHolderActivity is missing what class to open!").printStackTrace();
				}
				
				if (getActionBar() != null && args.containsKey(FRAGMENT_TITLE)) {
					getActionBar().setDisplayShowTitleEnabled(true);
					getActionBar().setTitle(args.getString(FRAGMENT_TITLE));
				}
			} else {
				setupActionBar();
			}
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	/**
	 * The class needs an accessible no-argument constructor. A class that is not a Fragment leaves
	 * displayedFragment unchanged, so loadFragment then does nothing.
	 */
	protected void loadByReflection(String loadThisFragment, Bundle args) {
		try {
			Class<?> cls = Class.forName(loadThisFragment);
			Object obj = cls.newInstance();

			if (obj instanceof Fragment) {
				displayedFragment = (Fragment) obj;
				displayedFragment.setArguments(args);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	protected void loadFragment() {
		try {
			if (displayedFragment != null) {
				FragmentManager fm = getSupportFragmentManager();
				// After recreation the FragmentManager has already restored the earlier fragment
				// into the slot. That fragment replaces the freshly built instance so that menu
				// and back handling reach the visible one.
				Fragment restored = fm.findFragmentById(R.id.fragmentHolder_fragment);
				if (restored != null) {
					displayedFragment = restored;
					return;
				}
				// The fragment is added only when none was restored. The caught exceptions
				// hide any failure from commit.
				fm.beginTransaction().add(R.id.fragmentHolder_fragment,
						displayedFragment).commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}

	protected void setupActionBar() {
		try {
			if (getActionBar() != null) {
				getActionBar().setDisplayHomeAsUpEnabled(true);
				getActionBar().setHomeButtonEnabled(true);
				getActionBar().setDisplayShowTitleEnabled(false);
				getActionBar().setIcon(android.R.color.transparent);
				getActionBar().setDisplayUseLogoEnabled(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			if (displayedFragment != null && displayedFragment instanceof BasicFragment) {
				// A menu layout of -1 means the fragment has no menu. Returning false then shows
				// none.
				if (((BasicFragment)displayedFragment).getMenuLayout() != -1) {
					// Inflate the menu items for use in the action bar
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(((BasicFragment)displayedFragment).getMenuLayout(), menu);
					((BasicFragment)displayedFragment).setupMenu(menu);
					return true;
				}
			}
		} catch (Exception ex) { 
			ex.printStackTrace(); 
		} catch (Error e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			// The fragment gets the first chance at the click. If it is not consumed, home
			// finishes the activity, and any other item goes to super.
			if (displayedFragment != null) {
				if (displayedFragment instanceof BasicFragment) {
					boolean consumed = ((BasicFragment) displayedFragment)
							.processMenuClick(item);
					if (consumed) {
						return true;
					} else {
						if (item.getItemId() == android.R.id.home) {
							finish();
							return true;
						}
					}
				} else {
					//Right... so we have a "normal" fragment
					if (item.getItemId() == android.R.id.home) {
						finish();
						return true;
					}
				}
			} else {
				//Right... so we have no fragment
				if (item.getItemId() == android.R.id.home) {
					finish();
					return true;
				}
			}

		} catch (Exception ex) { 
			ex.printStackTrace(); 
		} catch (Error e) {
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		try {
			if (displayedFragment != null) {
				if (displayedFragment instanceof BasicFragment) {
					// When canGoBack returns false the back press is swallowed, leaving the
					// fragment to handle it.
					boolean hasFinished = ((BasicFragment) displayedFragment).canGoBack();
					if (hasFinished) {
						super.onBackPressed();
					}
				} else {
					super.onBackPressed();
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void setRotationLock() {
		try {
			// When the extras allow rotation, the portrait lock is skipped and the default
			// orientation applies.
			if (!allowRotation) {
				super.setRotationLock();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
