/*
 * Shows the application's puzzles as a grid and opens a tapped puzzle in Activity_Puzzle.
 * setupViews finds the RecyclerView, and setupComponents then gives it a GridLayoutManager and an
 * Adapter_Puzzles that takes its puzzles and typeface from proApplication. Portrait gets two
 * columns and any other orientation gets three, both at setup and on configuration change. Each
 * cell's tag carries its Puzzle, and one shared click listener reads that tag to launch the
 * puzzle.
 */
package com.sollario.infinitypro.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.sollario.infinitypro.R;
import com.sollario.infinitypro.adapter.Adapter_Puzzles;
import com.sollario.infinitypro.object.Puzzle;

public class Activity_Puzzles extends Activity_BasicTitleToolbar {
	
	protected RecyclerView mRecyclerView;
	protected GridLayoutManager mLayoutManager;
	protected Adapter_Puzzles mAdapter;
	protected View.OnClickListener mPuzzleClickListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void setupViews(){
		super.setupViews();
		try{
			mRecyclerView = (RecyclerView) findViewById(R.id.puzzlesActivity_recyclerView);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void setupComponents(){
		super.setupComponents();
		try{
			// Views whose tag is not a Puzzle, including a null tag, are ignored by this listener.
			mPuzzleClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						Object tag = v.getTag();
						if(tag instanceof Puzzle){
							Puzzle puzzle = (Puzzle)tag;
							loadPuzzle(puzzle);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			
			// Any orientation other than portrait gets three columns, including landscape and
			// undefined.
			int spanNumber = 2;
			if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
				spanNumber = 3;
			}
			
			mLayoutManager = new GridLayoutManager(this,spanNumber);
			// This needs setupViews to have run first; otherwise mRecyclerView is null and the
			// catch below swallows the failure, leaving no adapter.
			mRecyclerView.setLayoutManager(mLayoutManager);
			
			mAdapter = new Adapter_Puzzles(proApplication);
			mAdapter.mPuzzleClickListener = mPuzzleClickListener;

			Typeface tf = proApplication.mStyleHandler.mAppTypeface;
			// The adapter's own typeface is replaced only when the style handler supplies one.
			if(tf != null){
				mAdapter.mTypeface = tf;
			}
			
			// If any link in this chain is null, the adapter keeps whatever list it was built
			// with.
			if(proApplication.mPuzzlesHelper != null && proApplication.mPuzzlesHelper.mPuzzles != null && proApplication.mPuzzlesHelper.mPuzzles.mPuzzles != null){
				mAdapter.mPuzzles = proApplication.mPuzzlesHelper.mPuzzles.mPuzzles;
			}
			
			mRecyclerView.setAdapter(mAdapter);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		try{
			int spanNumber = 2;
			if (newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
				spanNumber = 3;
			}
			// The same two-or-three rule is reapplied, and the adapter rebinds so cells fit the
			// new column width.
			mLayoutManager.setSpanCount(spanNumber);
			mAdapter.notifyDataSetChanged();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	protected void loadPuzzle(Puzzle puzzle){
		try{
			Intent intent = new Intent(this,Activity_Puzzle.class);
			// The puzzle travels as the "puzzle" extra, so Puzzle must be Parcelable or
			// Serializable for putExtra to accept it.
			intent.putExtra("puzzle", puzzle);
			startActivity(intent);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	@Override
	protected int getLayout() {
		return R.layout.activity_puzzles;
	}
	
	@Override
	protected void trackPage(){
		super.trackPage();
		try {
			if(proApplication.mTrackingHandler != null){
				proApplication.mTrackingHandler.trackViewPuzzles();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
