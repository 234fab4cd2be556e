package com.sollario.infinitypro.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollario.infinitypro.InfinityProApplication;
import com.sollario.infinitypro.R;
import com.sollario.infinitypro.object.Puzzle;

import java.util.ArrayList;

/**
 * The puzzles as cells with their image and title. Each cell carries its Puzzle as tag for
 * mPuzzleClickListener.
 */
public class Adapter_Puzzles extends Adapter_Basic {

    public ArrayList<Puzzle> mPuzzles;
    public View.OnClickListener mPuzzleClickListener;

    public Adapter_Puzzles(InfinityProApplication _application) {
        super(_application);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PuzzleHolder holder = null;
        try {
            View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_puzzle, parent, false);
            holder = new PuzzleHolder(cell);
            if (application.mStyleHandler != null) {
                application.mStyleHandler.applyAppFontColour(holder.mTitle);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            Puzzle puzzle = mPuzzles.get(position);
            PuzzleHolder puzzleHolder = (PuzzleHolder) holder;
            loadText(puzzleHolder.mTitle, puzzle.mTitle, mTypeface, false);
            loadImage(puzzleHolder.mImage, puzzle.mImageUrl);
            puzzleHolder.itemView.setTag(puzzle);
            puzzleHolder.itemView.setOnClickListener(mPuzzleClickListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mPuzzles != null ? mPuzzles.size() : 0;
    }

    public static class PuzzleHolder extends RecyclerView.ViewHolder {
        public ImageView mImage;
        public TextView mTitle;

        public PuzzleHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.puzzle_image);
            mTitle = (TextView) itemView.findViewById(R.id.puzzle_title);
        }
    }
}
