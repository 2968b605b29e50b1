/*
 * Loads the puzzle level list from /res/puzz.bin once into static fields shared by all instances,
 * and keeps one solved flag per level. The accessors look up a level by index and cache the entry
 * and value in instance fields.
 */
package com.obvilio.game;

import com.obvilio.puzzle.PuzzleHeader;
import com.obvilio.puzzle.PuzzleSet;
import java.io.IOException;
import java.util.Vector;

public final class PuzzleCatalog {
	protected static boolean[] solved;
	
	private static PuzzleSet puzzleFile;
	private static Vector puzzleList = new Vector(100);
	private PuzzleHeader currentEntry;
	private int currentId;
	private String currentName;
	private String currentTitle;
	
	public PuzzleCatalog() throws IOException {
		// A later construction skips the reload and keeps the existing solved flags.
		if(solved != null) {
			return;
		}
		
		puzzleFile = PuzzleSet.load("/res/puzz.bin", 0);
		puzzleList = puzzleFile.getLevels();
		solved = new boolean[puzzleList.size()];
		
		for(int i = 0; i < solved.length; i++) {
			solved[i] = false;
		}
	}
	
	public final void resetSolved() {
		for(int i = 0; i < solved.length; i++) {
			solved[i] = false;
		}
	}
	
	public final int getId(int level) {
		this.currentEntry = (PuzzleHeader)puzzleList.elementAt(level);
		this.currentId = this.currentEntry.count;
		
		return this.currentId;
	}
	
	public final String getTitle(int level) {
		this.currentEntry = (PuzzleHeader)puzzleList.elementAt(level);
		this.currentTitle = this.currentEntry.description;
		
		return this.currentTitle;
	}
	
	public final String getName(int level) {
		this.currentEntry = (PuzzleHeader)puzzleList.elementAt(level);
		this.currentName = this.currentEntry.name;
		
		return this.currentName;
	}
	
	public final void markSolved(int level) {
		// Before any catalog is built the flags don't exist, and the call is ignored.
		if(solved == null) {
			return;
		}
		
		if(!solved[level]) {
			solved[level] = true;
		}
	}
}
