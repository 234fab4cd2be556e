/*
 * Handles app-level actions: clearing cached feeds and PDFs, choosing a cache-expiry interval, and
 * restarting the app. The clear-cache path shows a yes/no dialog, and only a yes calls clearCache.
 * clearCache deletes downloaded editions through the dispatcher's download handler and wipes
 * stored feed timestamps. The settings dialog keeps its choice in mSelected between clicks and
 * writes it to the "CacheOptions" preferences when OK is pressed. resetZone resets the
 * application's zone and then relaunches the main activity.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion.handlers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;

public class EventHandler_App extends EventHandler_Basic {
	// Clear cache options
	private final int RB_3_DAYS = 0;
	/**
	 * The RB_* values are positions in the option list, in order 0 to 3. The PERIOD_* values are
	 * the day counts written to preferences, where 0 is the no-days choice.
	 */
	private final int RB_7_DAYS = 1;
	private final int RB_30_DAYS = 2;
	private final int RB_NO_DAYS = 3;
	private final int PERIOD_3_DAYS = 3;
	private final int PERIOD_7_DAYS = 7;
	private final int PERIOD_30_DAYS = 30;
	private final int PERIOD_NO_DAYS = 0;
	/**
	 * Holds a day count (PERIOD_*), not a list position. The dialog starts it at the saved count.
	 */
	private int mSelected = 0;

	public EventHandler_App(EventMinion eventMinion) {
		super(eventMinion);
	}
			
	public void confirmClearCache(){
		try{
			// Yes runs clearCache, which pops the bubble when it finishes. No and cancel pop it
			// directly, so each way out pops once unless an exception is thrown.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try{
							clearCache(mActivity);
						}catch(Exception ex){
							ex.printStackTrace();
						}
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						try{
							popEventBubble();
						}catch(Exception ex){
							ex.printStackTrace();
						}
						break;
					}
				}
			};
			
			String title = mApplication.getString(R.string.dialogs_clearCache_title);
			String message = mApplication.getString(R.string.dialogs_clearCache_message);
			String yes = mApplication.getString(R.string.str_yes);
			String no = mApplication.getString(R.string.str_no);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(title)
			.setMessage(message)
			.setPositiveButton(yes, dialogClickListener)
			.setNegativeButton(no, dialogClickListener);
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					popEventBubble();
				}
			});
			builder.show();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Deletes cached feed JSON, then downloaded PDFs, then feed timestamps, and finally pops the
	 * event bubble.
	 */
	protected void clearCache(Context context){
		try {
			// Clear JSON
			String fileDir = context.getFilesDir().getAbsolutePath().toString() + "/feeds";
			File targetDir = new File(fileDir);
			if(targetDir != null && targetDir.exists()){
				StaticUtils.deleteRecursive(targetDir);
			}
					
			// Clear Pdfs
			fileDir = context.getFilesDir().getAbsolutePath().toString() + "/pdfs";
			targetDir = new File(fileDir);
			long now = System.currentTimeMillis();
			if(targetDir != null && targetDir.exists() && targetDir.isDirectory()){
				// PDFs are stored as pdfs/publication/edition. Each edition goes through the
				// download handler's deleteEdition before the folder is removed. The folder is
				// removed only when it is non-empty.
				String[] publications = targetDir.list();
				if(publications != null && publications.length > 0){
					for(String publication : publications){
						File publicationDir = new File(fileDir + "/" + publication);
						if(publicationDir != null && publicationDir.exists() && publicationDir.isDirectory()){
							String[] editions = publicationDir.list();
							if(editions != null && editions.length > 0){
								for(String edition : editions) {
									mEventMinion.mDispatcher.mHandlerDownload.deleteEdition(publication, edition);
								}
							}
						}
					}
					// Nuke PDFs folder
					StaticUtils.deleteRecursive(targetDir);
				}
			}
			
			// Clear stored feed timestamps
			SharedPreferences sharedPrefs = context.getSharedPreferences("timestampsFile", Context.MODE_PRIVATE);
			// Clearing the editor removes every key in "timestampsFile". commit writes
			// synchronously on this thread.
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.clear();
			editor.commit();

			// Pop Event Bubble
			popEventBubble();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public void openCacheSettingsDialog(){
		try{
			// One listener serves both the list items and OK. BUTTON_POSITIVE is -1, so it cannot
			// clash with item positions 0 to 3. Tapping position 2 sets mSelected to 30, and OK
			// then saves 30.
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which){
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						try{
							SharedPreferences options = mActivity.getSharedPreferences("CacheOptions", Context.MODE_PRIVATE);
							// The time of the choice is saved together with the interval.
							options.edit()
							.putInt("CacheInterval", mSelected)
							.putLong("CacheTimeStamp", System.currentTimeMillis()).commit();
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						break;

					case RB_3_DAYS:
						try{
							mSelected = PERIOD_3_DAYS;
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						break;

					case RB_7_DAYS:
						try{
							mSelected = PERIOD_7_DAYS;
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						break;

					case RB_30_DAYS:
						try{
							mSelected = PERIOD_30_DAYS;
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						break;
					case RB_NO_DAYS:
						try{
							mSelected = PERIOD_NO_DAYS;
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						break;
					}
				}
			};

			String title = mApplication.getString(R.string.dialogs_cacheOptionsTitle);
			String[] options = mActivity.getResources().getStringArray(R.array.dialogs_clearCacheOptions);
			int selected = -1;
			SharedPreferences preferences = mActivity.getSharedPreferences("CacheOptions", Context.MODE_PRIVATE);
			// The saved day count is mapped back to a list position. For example, a saved 7
			// preselects position 1. An unknown count falls back to the no-days position.
			int preSelected = preferences.getInt("CacheInterval", PERIOD_NO_DAYS);
			mSelected = preSelected;
			switch (preSelected){
			case PERIOD_NO_DAYS:
				selected = RB_NO_DAYS;
				break;
			case PERIOD_3_DAYS:
				selected = RB_3_DAYS;
				break;
			case PERIOD_7_DAYS:
				selected = RB_7_DAYS;
				break;
			case PERIOD_30_DAYS:
				selected = RB_30_DAYS;
				break;
			default:
				selected = RB_NO_DAYS;
				break;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(title)
			.setSingleChoiceItems(options, selected, dialogClickListener)
			.setPositiveButton("OK", dialogClickListener)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog){
					popEventBubble();
				}
			})
			.show();
		}catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The three flags start the main activity as a fresh task and clear the existing back stack.
	 * The current activity is then finished.
	 */
	public void launchApp(){
		try{
			Intent appLauncher = new Intent(mActivity, InfinityApplication.getMainActivity());
					appLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					appLauncher.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					appLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(appLauncher);
			mActivity.finish();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public void resetZone() {
		try{
			// The zone is reset before the relaunch, so the restarted app starts in the new zone.
			mApplication.resetZone();
			launchApp();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
