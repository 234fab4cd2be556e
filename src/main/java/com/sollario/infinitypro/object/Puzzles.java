/*
 * Plain holder for the parsed list; the field stays null until it is set.
 */
package com.sollario.infinitypro.object;

import java.util.ArrayList;

/**
 * The parsed puzzles feed, in feed order.
 */
public class Puzzles {
    public ArrayList<Puzzle> mPuzzles;
}
