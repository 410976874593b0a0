/*
 * Holds the music player's shared state for the whole app: a library map from each song item to
 * the grid cell that owns it, a grid of PlayList cells addressed by row (page) and column, a play
 * queue with the current item and position, the user's ticked request list, a clipboard cell for
 * cut, copy and paste, icon caches, equalizer settings and help flags. readSongList restores the
 * grid, settings and library from private files, and saveSongList writes them back whenever
 * mSaveRequired has been raised by a mutator. Folder scanning runs as prepareFolderPlayLists,
 * markAllForDeletion, addSong for each file found, then prepareApplication to sweep the rest.
 * getNextItem and processRewindRequest navigate the queue from currentPlayItem and
 * mCurrentPlayPosition, which setCurrentPlayItem, setPlayerStatus and moveToPlaylist keep in step.
 */
package com.galvino.android.muzigridplayer;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.util.LruCache;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.galvino.android.muzigridplayer.MusicRetriever.Item;
import com.galvino.android.muzigridplayer.MusicService.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single instance is created by the platform; onCreate stores it in the static singleton so
 * getInstance can hand it out.
 */
public class GalvinoApplication extends Application {
	enum GridMode {NORMAL,EDIT,RAPIDMOVE}
	enum ListContent {ALL,PLAYLIST,SEARCH}
	enum RetrievingStatus {RETREIVED, RETRIEVING, JUSTRETRIEVED, NOTSTARTED};
	enum RepeatMode{All, ONE, NONE} 
	enum PlayerMode {EDIT_MODE,PLAY_MODE,ADD_MODE,NONE}
	enum IconMakerMode {Icon,Album,Tags,Lyrics,None};

	final String TAG = "GalvinoApplication";
	/**
	 * getNextItem reads this: ONE replays the current item, All wraps past the end of the queue to
	 * index 0, NONE ends playback there.
	 */
	RepeatMode mRepeatMode = RepeatMode.All;
    /**
     * Assigned in onCreate; getInstance returns null before that runs.
     */
    private static GalvinoApplication singleton;
	public GridMode mGridMode = GridMode.NORMAL;
	public ListContent mListContentType = ListContent.ALL;
	public ListContent mListContentTypeOld = ListContent.ALL;
	public PlayList mListContentPlayList = null;
	public RetrievingStatus mRetrievingStatus = RetrievingStatus.NOTSTARTED;
	/**
	 * Raised by nearly every method that changes cells, songs or settings; only saveSongList
	 * clears it.
	 */
	protected boolean mSaveRequired = false;
    PlayerMode mPlayerMode = PlayerMode.PLAY_MODE;
	/**
	 * getNextIcon keeps this in the range 0..4.
	 */
	protected int mCurrentColor = 1;
    
    /**
     * Drawable ids; getNextIcon hands out indices among the last five entries of this array.
     */
    protected static int[] backGroundList = new int[] {R.drawable.plbg0,R.drawable.folder,R.drawable.playlist,
			R.drawable.musiclib,
			R.drawable.iblues, 
			R.drawable.iclub, R.drawable.icountry, R.drawable.idance, R.drawable.idancedisco,
			R.drawable.idisco, R.drawable.ieasy, R.drawable.ielectro, R.drawable.ipunk, R.drawable.ihiphop,
			R.drawable.ijazz, R.drawable.ilove, R.drawable.imetal, R.drawable.ipiano,
			R.drawable.ipopfemale, R.drawable.ipopmale,R.drawable.irap,  R.drawable.irock,
			R.drawable.irocknroll, R.drawable.ir_n_b,R.drawable.isalsa,
			R.drawable.ilatin,
			R.drawable.ireggae, R.drawable.isoundtrack, R.drawable.itabla, R.drawable.iviolin
        	, R.drawable.iy2k,R.drawable.ininetees,R.drawable.ieightees,
           	R.drawable.ipumpup, R.drawable.irelax, R.drawable.itrash, R.drawable.irecycle    
    };
    
    protected static int[] skinList = new int[] {
    };

    
    public short[] range;
    
    public String[] bandNames;
	public String[] presetNames;
	
    
    /**
     * Persisted under the key "skin" in the .settings file.
     */
    protected int skinBackground = 0;
    protected boolean showItemMoveAlert = true;
    /**
     * Raised only for the duration of copy(); while set, and with checksum at zero or above,
     * moveToPlaylist records a path on the target instead of changing ownership.
     */
    protected boolean isCopyItems = false;


    /**
     * Each library item maps to the one cell that owns it; a cell's count includes these owned
     * items plus the paths in its own songs string.
     */
    protected ConcurrentHashMap<MusicRetriever.Item,PlayList> songs 
    								= new ConcurrentHashMap<MusicRetriever.Item, PlayList>();
    /**
     * The grid; a cell's row is its page and its column is its position on that page.
     */
    protected ArrayList<PlayList> cells = new ArrayList<PlayList>();
    /**
     * List view of the library, used for path lookups, random picks and the mark-and-sweep on
     * rescan.
     */
    protected ArrayList<MusicRetriever.Item> mSongItems = new ArrayList<MusicRetriever.Item>();
    /**
     * Cells whose contents were put in the queue; cut strips the cut paths from the songs strings
     * of these cells.
     */
    protected ArrayList<PlayList> mSelectedPlayLists = new ArrayList<PlayList>();
    
    protected boolean mShowNotice = true;
    protected boolean mShowList = false;
    protected boolean mShowDetails =false;
    protected boolean mShownInitialHelp = false;
    protected boolean mShowPallette = false;
    protected boolean mShowIconDialog = false;
    protected String mSearchParams = "";
    protected boolean mShowEqualizerDialog = false;
    protected boolean mShowBgDialog = false;
    protected boolean mShowTagEditorDialog = false;
	
    /**
     * 0 shuffles, 1 sorts by full name, 2 by album then track then full name, 3 by date then full
     * name; sortItems applies it.
     */
    protected int mSortOrder = 1;
    
    
    
    public IconMakerMode mIconMakerMode = IconMakerMode.Lyrics;

	/**
	 * Passed with myName to checkSignatures in evaluate.
	 */
	private String otherName = "com.galvino.galvino_unlocker";
	protected long life = 2421;
	/**
	 * Filled with this app's own package name at the start of readSongList, before evaluate reads
	 * it.
	 */
	protected String myName= "";

	/**
	 * Setting Stopped through setPlayerStatus also releases the current item; setCurrentPlayItem
	 * sets Playing directly.
	 */
	private State mPlayerStatus = State.Stopped;
	
	private Bitmap currentAlbumArt = null;
	private Item currentPlayItem = null;
	/**
	 * -1 means no position, so the next getNextItem starts at index 0.
	 */
	private int mCurrentPlayPosition = -1;
    private  ArrayList<Item> mPlayQueue = new ArrayList<Item>();
    // Set when the playing item leaves the queue, whose successor then stands at mCurrentPlayPosition.
    private boolean mCurrentLeftQueue = false;
    /**
     * Reset to the queue size by sortItems and skipPlayListRoundRobin and clamped down when
     * moveToPlaylist shrinks the queue.
     */
    private  int mRemainingCount = 0;
    /**
     * Only grows: prepareSearchTokens adds to it and nothing in this class clears it.
     */
    Set<String> mSearchTokens =new HashSet<String>();
    /**
     * Index into cells of the last cell played by skipPlayListRoundRobin.
     */
    private int roundRobinPlayListIndex = 0;
    private int crossFade = 0;
    private int autoJump = 0;
    
    /**
     * Stopping clears the playing flag, the current item and the position together, so a later
     * getNextItem computes -1 + 1 and starts at queue index 0.
     */
    public void setPlayerStatus(State s) {
    	mPlayerStatus = s;
    	if (mPlayerStatus == State.Stopped && currentPlayItem != null) {
    			currentPlayItem.setIsPlaying(false);
    			currentPlayItem = null;
    			mCurrentPlayPosition = -1;
    	}
    }

    public State getPlayerStatus() {
    	return mPlayerStatus;
    }
    
    /**
     * The cached art is cleared first so getCurrentAlbumArt never returns a previous song's
     * picture when nothing is current.
     */
    public Bitmap prepareAlbumArt() {
    	currentAlbumArt = null;
    	if (currentPlayItem != null) {
    		currentAlbumArt = Utility.prepareAlbumArt(currentPlayItem.getPath(),false);
    		return currentAlbumArt;
    	}
    	return null;
    }
    
    public Bitmap getCurrentAlbumArt() {
    	return currentAlbumArt;
    }

    /**
     * Returns display text: quoted title, artist, album and composer on their own lines when
     * non-empty, then the lyrics, then a run of blank lines. Returns the empty string when the
     * file has no ID3v2 tag, the tag has no lyrics, or reading the file throws.
     */
    public String getLyrics(String path) {
    	try {
    		Mp3File mp3file = new Mp3File(path);
    		if (mp3file.hasId3v2Tag()) {
    			  ID3v2 id3v2Tag = mp3file.getId3v2Tag();
    			  String lyrics = id3v2Tag.getLyrics();
    			  if (lyrics != null && lyrics.length() > 0) {
    				  StringBuilder sb = new StringBuilder();
    				  String name = id3v2Tag.getTitle();
    				  if (name != null && name.length() >0)
    					  sb.append("\"" + name + "\"\n");
    				  name = id3v2Tag.getArtist();
    				  if (name != null && name.length() >0)
    					  sb.append(name + "\n");
    				  name = id3v2Tag.getAlbum();
    				  if (name != null && name.length() >0)
    					  sb.append(name + "\n");
    				  name = id3v2Tag.getComposer();
    				  if (name != null && name.length() >0)
    					  sb.append(name + "\n");
    				  sb.append("\n\n" + lyrics + "\n");
    				  sb.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    				  return sb.toString();
    			  }
    		}
    	} catch(Exception e) {}
    	return "";
    }
    
    /**
     * The position moves only when the item is in the queue; otherwise the old position is kept,
     * so getNextItem continues from that slot. i must not be null, since the log call dereferences
     * it.
     */
    public void setCurrentPlayItem(Item i) {
    	currentPlayItem = i;
    	mCurrentLeftQueue = false;
    	int pos = mPlayQueue.indexOf(i); 
    	if (pos >= 0) {
       		mCurrentPlayPosition = pos;
    	}
    	// Loads art for the new item so getCurrentAlbumArt matches it.
    	prepareAlbumArt();
    	mPlayerStatus = State.Playing;
    	Log.e("==APP", "Current POS:" + mCurrentPlayPosition + "ITEM:" + i.getPath());
    }
    
    public Item getCurrentPlayItem() {
    	return currentPlayItem;
    }
    
    public int getCurrentPosition() {
    	return mCurrentPlayPosition;
    }
    
    public PlayList getPlayList(Item i) {
    	return songs.get(i);
    }
    
    /**
     * Has no body; prepareApplication still calls it between the sweep and the token build.
     */
    public void ensurePlaySetup() {
    }
    
    /**
     * Queues every cell on the given page; a page with no cells yields the whole library, because
     * prepareSongList treats an empty set as "all".
     */
    public void setForPlay(int page) {
    	mPlayQueue = prepareSongList(page);
		sortItems(mPlayQueue);
		Log.e("==setForPlay", "Songs:" + mPlayQueue.size());
    }
    
    /**
     * Queues the selected cells; with none selected the whole library is queued.
     */
    public void setForPlay() {
    	mPlayQueue = prepareSongList();
		sortItems(mPlayQueue);
		Log.e("==setForPlay", "Songs:" + mPlayQueue.size());
    }
    
    /**
     * Builds a new list, so later changes to items do not alter the queue; the order and the
     * current position are left as they are.
     */
    public void setItemsToPlay(ArrayList<Item> items) {
    	mPlayQueue = new ArrayList<Item>(items.size());
    	for (Item i: items) {
    		mPlayQueue.add(i);
    	}
    }
    
    /**
     * Clears the current item and position so playback of the new queue starts from index 0.
     */
    public void setForPlay(ArrayList<PlayList> playSets) 
    {
    	mPlayQueue = prepareSongList(playSets);
		sortItems(mPlayQueue);
		mCurrentPlayPosition = -1;
		currentPlayItem = null;
    }

    /**
     * Also makes this cell the only entry in mSelectedPlayLists.
     */
    public void setForPlay(PlayList playList) 
    {
    	ArrayList<PlayList> playSets = new ArrayList<GalvinoApplication.PlayList>();
    	playSets.add(playList);
    	setForPlay(playSets);
    	mSelectedPlayLists.clear();
    	mSelectedPlayLists.add(playList);
    }

    
    /**
     * Merges the cell's songs into the queue with Utility.union and re-sorts; the return value is
     * the cell's song count whether or not those songs were already queued.
     */
    public int addToQueue(PlayList playList) 
    {
    	ArrayList<PlayList> playSets = new ArrayList<GalvinoApplication.PlayList>();
    	playSets.add(playList);
    	ArrayList<Item> items = prepareSongList(playSets);
    	int count = items.size();
    	mPlayQueue = Utility.union(mPlayQueue, items);
		sortItems(mPlayQueue);
    	mSelectedPlayLists.add(playList);
    	return count;
    }

    /**
     * Each request goes directly after the current item, so the last one ticked plays first: with
     * queue [A(current), B] and requests [X, Y], X gives [A, X, B] and then Y gives [A, Y, X, B].
     */
    public int addSelectedToQueue() {
    	int count = mRequests.size();
    	for (Item i : mRequests) {
    		addToQueue(i);
    		i.setSelected(false);
    	}
    	mRequests.clear();
    	return count;
    }

    
    /**
     * Places the item right after the current one, moving it if already queued. With [A, B,
     * C(current), D] and item A: A sits before C, so pos drops from 2 to 1, removing A leaves [B,
     * C, D], and insertion at 2 gives [B, C, A, D]. With no current item, or one no longer queued,
     * the item is appended at the end.
     */
    public void addToQueue(Item i) 
    {
    	Log.e("===Queue Item", "Current POS:" + mCurrentPlayPosition);
    	if (currentPlayItem != null) {
    		int pos = mPlayQueue.indexOf(currentPlayItem);
    		if (pos >= 0) {
    			if (mPlayQueue.contains(i)) {
    				// An item taken out before the current one shifts it one slot left.
    				if (mPlayQueue.indexOf(i) < pos)
    					pos--;
    				mPlayQueue.remove(i);
    			}
    			pos++;
    			Log.e("==Queue Item", "Adding AT:" + pos );
    			if (pos < mPlayQueue.size()) {
    				mPlayQueue.add(pos,i);
    				return;
    			}
    			mPlayQueue.add(i);
    			return;
    		} else {
    			Log.e("==Queue Item", "Current Item is there but.." );
    		}
    	}
    	Log.e("==Queue Item", "Added at End" );
    	mPlayQueue.add(i);
    }
    
    /**
     * Leaves mCurrentLeftQueue as it is; the null current item makes getNextItem ignore it.
     */
    public void clearPlayQueue() {
    	currentPlayItem = null;
    	mCurrentPlayPosition = -1;
    	mPlayQueue.clear();
    }
    
    /**
     * Deselects every request before emptying the list, so no item keeps a stale checkbox state.
     */
    public void clearSelections() {
    	for (Item i:mRequests)
    		i.setSelected(false);
    	mRequests.clear();
    }
    
    /**
     * Splits each library item's fullName on single spaces and keeps words longer than two
     * characters, so "Hey Jude - The Beatles" contributes "Hey", "Jude" and "Beatles". Results
     * accumulate in mSearchTokens across calls.
     */
    public Set<String> prepareSearchTokens() {
    	for (Item i :songs.keySet()) {
    		for (String s: i.fullName.split(" ")) {
    			if (s.length() >2)
    				mSearchTokens.add(s);
    		}
    	}
    	return mSearchTokens;
    }
    
    /**
     * Same rule as the library-wide version, but builds and returns a fresh set for the given
     * items only.
     */
    public Set<String> prepareSearchTokens(ArrayList<Item> items) {
    	Set<String> qsearchTokens =new HashSet<String>();
    	for (Item i :items) {
    		for (String s: i.fullName.split(" ")) {
    			if (s.length() >2)
    				qsearchTokens.add(s);
    		}
    	}
    	return qsearchTokens;
    }
    
    /**
     * Collects the cells on one page and delegates; an empty page falls through to the
     * whole-library case.
     */
    public ArrayList<Item>  prepareSongList(int page) {
    	ArrayList<PlayList> playSet = new ArrayList<PlayList>();
    	for (PlayList p: cells) {
    		if (p.getRow() == page) {
       			playSet.add(p);
    		}
    	}
    	return prepareSongList(playSet);
    }

    /**
     * Collects the selected cells and delegates, with the same whole-library fallback when none
     * are selected.
     */
    public ArrayList<Item>  prepareSongList() {
    	ArrayList<PlayList> playSet = new ArrayList<PlayList>();
    	for (PlayList p: cells) {
    		if (p.getIsSelected()) {
    			playSet.add(p);
    		}
    	}
    	return prepareSongList(playSet);
    }
    
    /**
     * A null or empty set returns every library item. Otherwise it returns the union of the items
     * the cells own and the items named by the paths in their songs strings, with duplicates
     * removed by the set. The result is sorted by mSortOrder.
     */
    public ArrayList<Item>  prepareSongList( ArrayList<PlayList> playSets ) 
    {    	
    	ArrayList<Item> list = new ArrayList<Item>();
    	if (playSets == null || playSets.size() == 0) {
    		for (HashMap.Entry<Item, PlayList> entry : this.songs.entrySet()) {
    			Item item = entry.getKey();
   				list.add(item);
    		}
    	} else {
    		Set<Item> set = new HashSet<Item>();
    		for (HashMap.Entry<Item, PlayList> entry : this.songs.entrySet()) {
    			Item item = entry.getKey();
    			if (playSets.contains(entry.getValue())) {
    				set.add(item);
    			}
    		}
    		for (PlayList p: playSets) {
    			if (p.getSongs().length() > 0) {
   					// The songs string puts a double quote before each path, so "\"/a.mp3\"/b.mp3"
   					// splits to "", "/a.mp3" and "/b.mp3"; the empty piece is skipped.
   					String[] songs = p.getSongs().split("\"");
	    			for (String song :songs) {
	        			if (song.length() > 0) {
	        				// Paths resolve case-insensitively through getItemBySongPath; a path
	        				// no longer in the library gives null and is dropped.
	        				Item item = getItem(song);
	        				if (item != null)
	        					set.add(item);
	    				}
	    			}
    			}
    		}
    		list.addAll(set);
    	}
    	sortItems(list);
    	return list;
    }
    
    /**
     * Advances to the next cell, wrapping, until one with a non-zero count is found. It then
     * refills the queue with the items that cell owns, in map order and unsorted. It returns null
     * once the index has advanced cells.size() times, before that last cell is checked. An empty
     * grid makes the modulo throw ArithmeticException.
     */
    public ArrayList<Item> skipPlayListRoundRobin() 
    {
    	int tried = 0;
    	PlayList p;
    	do {
	    	roundRobinPlayListIndex = (roundRobinPlayListIndex + 1) % cells.size();
	    	p = cells.get(roundRobinPlayListIndex);
	    	tried++;
	    	if (tried >= cells.size()) {
	    		return null;
	    	}
    	} while (p.getCount() == 0);
    	mPlayQueue.clear();
    	for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
    		Item item = entry.getKey();
    		Integer cellId = entry.getValue().getId();
    		// Cells are matched by id, not by object.
    		if (p.getId() == cellId.intValue()) {
    			mPlayQueue.add(item);
    		}
    	}
    	// The round-robin queue starts fully unplayed.
    	mRemainingCount = mPlayQueue.size();
    	return mPlayQueue;
    }


    public int getCrossFade() {
    	return crossFade;
    }

    public void setCrossFade(int c) {
    	crossFade = c;
    }
 
    
    public int getAutoJump() {
    	return autoJump;
    }

    public void setAutoJump(int c) {
    	autoJump = c;
    }

	/**
	 * Null-tolerant wrapper; returns null for a null path without scanning.
	 */
	public Item getItem(String s) {
		Item playingItem = null;
		if (s != null) {
			playingItem = getItemBySongPath(s);
		} 
		return playingItem;
	}


	/**
	 * Order of precedence: an explicit path, then repeat-one on the current item, then a
	 * single-item queue, then the slot after the current item. The position falls back to
	 * mCurrentPlayPosition when the item is no longer in the queue; if the playing item itself
	 * left it, its successor stands at that slot and is next. Past the end it wraps to 0 only in
	 * repeat-all, otherwise null.
	 */
	public Item getNextItem(String s) {
		Item playingItem = null;
		if (s != null) {
			playingItem = getItemBySongPath(s);
		} else if (mRepeatMode == RepeatMode.ONE && currentPlayItem != null) {
			playingItem = currentPlayItem;
		} else  if (mPlayQueue.size() == 1 && (mRepeatMode == RepeatMode.ONE || mRepeatMode == RepeatMode.All)){
			playingItem = mPlayQueue.get(0);
		} else {
			if (mPlayQueue.size() > 0) {
				int pos = -1;
				if (currentPlayItem != null)
					pos = mPlayQueue.indexOf(currentPlayItem); 
				if (pos < 0)
					pos = mCurrentLeftQueue && currentPlayItem != null ? mCurrentPlayPosition - 1 : mCurrentPlayPosition;
				pos++; 	
				if (pos < mPlayQueue.size())
				{
					playingItem = mPlayQueue.get(pos);
			    } else  if (mRepeatMode == RepeatMode.All){
					playingItem = mPlayQueue.get(0);
			    } else {
			    	playingItem = null;
			    }
			}
		} 
		return playingItem;
	}
	
    public RepeatMode getRepeatMode() {
    	return mRepeatMode;
    }
    
    public void setRepeatMode(RepeatMode r) {
    	mRepeatMode = r;
    }

	public ArrayList<Item> getCurrentQueue() {
		return mPlayQueue;
	}
	
	/**
	 * Works only while playing or paused and with at least two queued items, and returns the
	 * previous slot without wrapping, so index 0 gives null. Repeat mode is ignored. After the
	 * current item left the queue, the stored position minus one is the item before it: [A, C]
	 * with position 1 gives A.
	 */
	public Item processRewindRequest() {
		Item playingItem = null;
		if (mPlayerStatus == State.Playing || mPlayerStatus == State.Paused) {
			if (mPlayQueue.size() > 1) {
				int pos = mPlayQueue.indexOf(currentPlayItem); 
				if (pos < 0)
					pos = mCurrentPlayPosition;
				pos--; 	
				if (pos >= 0) {
					playingItem = mPlayQueue.get(pos);
			    } 
			}
		} 
		return playingItem;
	}
	 
	/**
	 * ConcurrentHashMap.get throws NullPointerException for a null key, so a current item is
	 * required here.
	 */
	public PlayList getCurrentPlayList() {
		return songs.get(currentPlayItem);
	}



	/**
	 * Acts only while an item is current and the player is not stopped. Whether the target had no
	 * icon (icon 0 and an empty icon path) is checked before the move, so the moved song's art can
	 * become its icon. Returns the cell that owned the song before.
	 */
	public PlayList moveCurrentSongToPlaylist(PlayList playList) {
		PlayList p = null;
		if (currentPlayItem != null && mPlayerStatus != State.Stopped) {
			boolean bSetIcon = (playList.getIcon() == 0 && "".equals(playList.getIconPath()));
			p = moveToPlaylist(playList, currentPlayItem);
			if (bSetIcon) {
				assignIconFromItems(playList);
			}
		} 
		return p;
	}

	
	
	/**
	 * Runs in three passes: items owned by source are handed to target with counts adjusted;
	 * source's recorded paths are moved to target unless target now owns that item; finally
	 * target's string drops any path of an item it owns, so no song is counted twice. Cells are
	 * compared by identity.
	 */
	public void mergePlayLists(PlayList source, PlayList target) {
		ArrayList<Item> items = new ArrayList<Item>();
		for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
			if (entry.getValue() == source) {
				items.add(entry.getKey());
			}
		}
		for (Item item : items) {
			songs.remove(item);
			songs.put(item,target);
			target.increment();
			source.decrement();
		}
		// Split once up front, so removing paths from source inside the loop does not disturb the
		// iteration.
		String[] list = source.getSongs().split("\"");
		// Starts at 1 because element 0 is the empty string before the first quote. A path no
		// longer in the library is only dropped from source.
		for (int i = 1; i<list.length; i++) {
			Item item = getItem(list[i] );
			PlayList p = (item == null) ? target : songs.get(item);
			if (p != target) {
				target.addSong(list[i]);
			}
			source.removeSong(list[i]);
		}
		for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
			if (entry.getValue() == target) {
				target.removeSong(entry.getKey().getPath());
			}
		}
		invalidatePlayListIcon(source);
		invalidatePlayListIcon(target);
		mSaveRequired = true;
	}

	

	/**
	 * In copy mode (isCopyItems with checksum at zero or above) only the path is recorded on the
	 * target and ownership is unchanged; with a negative checksum the same call performs a move. A
	 * move needs the item in the library, since a null previous owner makes the decrement throw.
	 * Either way the item is dropped from the requests and deselected, and the previous owner is
	 * returned.
	 */
	public PlayList moveToPlaylist(PlayList playList, Item item) {
		PlayList p = songs.get(item);
		if (isCopyItems && checksum >= 0) {
			playList.addSong(item.getPath());
			invalidatePlayListIcon(playList);
		} else {
			songs.put(item, playList);
			p.decrement();
			playList.increment();
			invalidatePlayListIcon(p);
			invalidatePlayListIcon(playList);
			// The target now owns the item, so a recorded copy of its path would list it twice.
			if (playList.getSongs().contains(item.getPath()))
				playList.removeSong(item.getPath());
			if (mPlayQueue.contains(item)) {
				// Remembers where the playing item stood so getNextItem can pick its successor,
				// which slides into that index after the removal.
				if (item == currentPlayItem) {
					mCurrentPlayPosition = mPlayQueue.indexOf(item);
					mCurrentLeftQueue = true;
				}
				mPlayQueue.remove(item);
				if (mRemainingCount > mPlayQueue.size()) {
					mRemainingCount = mPlayQueue.size();
				}
			}
		}
		if (mRequests.contains(item)) {
			mRequests.remove(item);
		}
		item.setSelected(false);
		mSaveRequired = true;
		return p;
	}


	/**
	 * Uniform over mSongItems; null when the library is empty.
	 */
	public Item getRandomItem() {
		return mSongItems.size() <= 0 ? null :
				mSongItems.get(mRandom.nextInt(mSongItems.size()));
	}

	/**
	 * Linear scan with a case-insensitive match; the first match wins and null means not found.
	 * prepareSongList calls this once per recorded path.
	 */
	public Item getItemBySongPath(String path) {
		for (int i = 0 ; i< mSongItems.size(); i++) {
			Item item = mSongItems.get(i);
			if (item.path.equalsIgnoreCase(path)) {
				return item;
			}
		}
		return null;
	}
	
	public ArrayList<Item> getSongItems() {
		return mSongItems;
	}

	public ArrayList<PlayList> getPlayLists() {
		return cells;
	}

	/**
	 * Returns a new list of the page's cells sorted left to right by column.
	 */
	public ArrayList<PlayList> getPlayLists(int page) {
		ArrayList<PlayList> pl = new ArrayList<PlayList>();
		for (PlayList p: cells) {
			if (p.getRow() == page) {
				pl.add(p);
			}
		}
		Collections.sort(pl, new Comparator<PlayList>() {
	        @Override
	        public int compare(PlayList a, PlayList b) {
	            return a.getColumn() - b.getColumn();
	        }
	    });
		return pl;
	}

	
    /**
     * The id is the list size plus one, which stays unique only while ids run 1..n in list order,
     * as createEmptyPlayLists assigns them. With an empty songs string the constructor computes
     * count 0.
     */
    public PlayList addPlayList(int row, int col) {
		PlayList p = new PlayList(cells.size()+1,col, row, 0, 0, 
				"", "", "PlayList " + row +"," + col, "");
		cells.add(p);
		return p;
    }
    

	/**
	 * Adds a new row below the largest row and a new column right of the largest column. With max
	 * row 6 and max column 29 it fills row 7 for columns 0..30 and column 30 for rows 0..6.
	 * Returns the last cell created.
	 */
	public PlayList addExtraPlayLists() {
		int rows = 0;
		int cols = 0;
		PlayList newPL = null;
		for (PlayList p: cells) {
			if (p.getRow() > rows) {
				rows = p.getRow();
			}
			if (p.getColumn() > cols) {
				cols = p.getColumn();
			}
		}
		rows++;
		cols++;
		// The inclusive bound adds the corner cell to the new row, so the column loop stops one
		// row short.
		for (int i = 0; i<= cols; i++) {
			newPL = addPlayList(rows, i);
		}
		for (int j = 0; j< rows; j++) {
			newPL = addPlayList(j, cols);
		}
		mSaveRequired = true;
		return newPL;
	}
	

	/**
	 * Replaces the grid reference only; folderPlayLists and folderRows are not rebuilt here.
	 */
	public void setPlayLists(ArrayList<PlayList> list) {
		cells = list;
	}


	/**
	 * Requests come out in the order they were added.
	 */
	public Item getNextRequest() {
		Item item = null;
		if (mRequests.size() == 0)
			return null;
		item = mRequests.remove(0);
		item.setSelected(false);
		return item;
	}

	/**
	 * With checksum 0 any number of items may be requested; otherwise an item is taken only while
	 * the list holds at most two, so at most three can wait. A duplicate is marked selected but
	 * not added twice, and a refused item is deselected.
	 */
	public void addNextRequest(Item i) {
		 if (checksum == 0 || mRequests.size() <= 2) {
			 i.setSelected(true);
			if (!mRequests.contains(i)) {
				mRequests.add(i);
			}
		} else {
			i.setSelected(false);
		}
	}

	public void removeRequest(Item item) {
		item.setSelected(false);
		mRequests.remove(item);
	}

	/**
	 * Shared by the shuffle order, getRandomItem and the coin toss in evaluate.
	 */
	Random mRandom = new Random();
	/**
	 * Items ticked by the user, in the order ticked; cut, copy, addSelectedToQueue and
	 * getNextRequest consume it.
	 */
	ArrayList<Item> mRequests = new ArrayList<Item>();
	/**
	 * Format of the date field in .songlist, used when saving and when parsing it back.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	/**
	 * Builds the display name: the sanitized file name, then any title words it lacks, then " - "
	 * artist, album and composer where missing, then the year moved to the end, then a leading
	 * number stripped off (and used as the track if none is set), then capitalized. Path "/m/01
	 * hey jude.mp3", title "hey jude", artist "the beatles", year 1968 and no album or composer
	 * gives "01 hey jude - the beatles - 1968", track 1, then "Hey Jude - The Beatles - 1968 ".
	 */
	public void processMetadata(Item item) {	
			String fullName = item.getPath().substring(item.getPath().lastIndexOf('/') + 1);
			fullName = sanitize(fullName);
			String[] tokens = sanitize(item.getTitle()).split(" ");
			for (String s: tokens) {
				if (!fullName.contains(s)) {
					fullName += " " +s;
				}
			}
			int year = item.getYear();
			// A tag year outside 1900..2050 is replaced by the first four-digit run starting with
			// 1 or 2 found in the path, if there is one.
			if (year < 1900 || year > 2050) {
				Matcher matcher = yearPattern.matcher(item.getPath());
				if(matcher.find()) {
					try {
						year = Integer.parseInt(matcher.group());
					} catch(Exception e) {}
				} 
			}
			item.artist = sanitize(item.getArtist());
			fullName=addToken(fullName, item.getArtist());
			item.album = sanitize(item.album);
	        fullName=addToken(fullName, item.getAlbum());
	        item.composer = sanitize(item.composer);
	        fullName=addToken(fullName, item.getComposer());
	        // Removing every occurrence before appending keeps the year only at the end of the
	        // name.
	        if (year > 1900 && year < 2050) {
	        	String y = "" + year;
	        	fullName = addToken(fullName.replaceAll(y, ""),y);
	        }
			Matcher matcher = numberPattern.matcher(fullName);
			if (matcher.find()) {
				String s = matcher.group();
				if (item.getTrack() == 0) {
					try {
						int track = Integer.parseInt(s);
						item.track = track;
					} catch(Exception e) {}
				}
				// Cuts the matched leading digits whether or not they were used as the track.
				fullName = fullName.substring(s.length()).trim();
			}
			item.fullName = capitalize(fullName);
	}

	/**
	 * Appends " - token" unless the token is null, empty or already present anywhere in the name.
	 */
	private String addToken(String fullName, String token) {
		if (token != null && token.length() != 0 && !fullName.contains(token))
			fullName += " - " + token;
		return fullName;
	}

	
	/**
	 * Lowercases and replaces with spaces: URLs and domain-like words, bracketed file-like names,
	 * the characters - _ ( ) [ ] © = ! ;, the words ".mp3", "artist", "title" and "<unknown>",
	 * runs of spaces, '|' and line separators, then trims. Null gives the empty string. Because
	 * '|' is removed, names built from this text cannot break the '|'-separated .songlist lines.
	 */
	private String sanitize(String s) {
		 if (s == null) return "";
		 return s.toLowerCase()
				 .replaceAll("\"(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\"", " ") 
				 .replaceAll("www\\.[a-z0-9]+\\.[a-z0-9]+", " ")  
				 .replaceAll("http://[a-z0-9]+\\.[a-z0-9]+", " ") 
				 .replaceAll("(\\(|\\[)[a-z0-9]+\\.[a-z]+(\\)|\\])", " ") 
				 .replaceAll("[a-z0-9]+\\.(com|edu|net|org)", " ") 
				 .replaceAll("[-_\\(\\)\\[\\]©\\=\\!;]+", " ") 
				 .replaceAll("(\\.mp3|artist|title|<unknown>)", " ")
				 .replaceAll("[ ]+", " ").replace('|', ' ')
				 .replaceAll(System.getProperty("line.separator")," ").trim().toLowerCase();
	}


    
    /**
     * Steps the counter through 0..4; with the 37-entry array, a counter of 1 becomes 2 and index
     * 34 is returned.
     */
    public int getNextIcon() {
    	mCurrentColor = (mCurrentColor + 1) % 5;
    	return backGroundList.length - 1 - mCurrentColor;
    }
    
    protected Map<String, Integer> folderIcons = new HashMap<String, Integer>();
    protected Map<String, Integer> folderRows = new HashMap<String, Integer>();
    protected Map<String, PlayList> folderPlayLists = new HashMap<String, PlayList>();
 
    Pattern yearPattern = Pattern.compile("(1|2)[0-9][0-9][0-9]"); 
    Pattern numberPattern = Pattern.compile("^[0-9]+"); 
    SimpleDateFormat yearformat= new SimpleDateFormat("yyyy");
    
  
	/**
	 * Each folder keeps the icon it got first; a null folder draws a fresh one on every call.
	 */
	public int getNextFolderColor(String f) {
		if (f== null) {
			return getNextIcon();
		} else {
			Integer i = folderIcons.get(f);
		
			if (i  == null) {
				int n = getNextIcon();
				folderIcons.put(f, new Integer(n));
				return n; 
			} else {
				return i;
			}
		}
	}

	
	/**
	 * Uses the abbreviated makeTitle form, and records the cell's row under the parent folder.
	 */
	public void prepareNewPlayList(PlayList playList,String folder,String parentFolder) {
			playList.name = folder;
			playList.icon = 1;
			playList.title = makeTitle(new File(folder).getName());
			folderRows.put(parentFolder, playList.getRow());
			folderPlayLists.put(folder, playList);
			mSaveRequired = true;
	}
	
	
	/**
	 * Names the cell after the full folder path, which prepareFolderPlayLists later uses to find
	 * folder cells, and titles it with the folder's last path part.
	 */
	public void prepareNewPlayList(PlayList playList,String folder) {
			playList.name = folder;
			playList.icon = 1;
			playList.title = new File(folder).getName();
			folderPlayLists.put(folder, playList);
			mSaveRequired = true;
	}

	/**
	 * Call before scanning: it presizes the library containers when empty and rebuilds the
	 * folder-to-cell index from cells whose name contains '/', so addSong reuses existing folder
	 * cells instead of claiming new ones.
	 */
	public void prepareFolderPlayLists(int songCount) {
    	if (songs.isEmpty()) 
    		songs = new ConcurrentHashMap<MusicRetriever.Item,PlayList>(songCount);
    	if (mSongItems.isEmpty())
    		mSongItems = new ArrayList<MusicRetriever.Item>(songCount);
		folderRows.clear();
		folderPlayLists.clear();
		for (PlayList p: cells) {
			if (p.getName().contains("/")) {
				folderPlayLists.put(p.getName(), p);
				folderRows.put(new File(p.getName()).getParent(),p.getRow());
			}
		}
	}
	
	/**
	 * makeTitle takes one letter per match: digit runs, capital-lowercase pairs, a letter after a
	 * separator, and lower-capital-capital triples.
	 */
	Pattern capsPattern = Pattern.compile("[0-9]+|[A-Z][a-z]|(_|-| )[A-Za-z]|[a-z][A-Z][A-Z]"); 

	
	
	/**
	 * A new item is processed, listed and assigned to its folder's cell. Without one, the first
	 * empty cell becomes that folder's cell, and failing that the grid grows and the last new cell
	 * is used. A known item only has its deletion mark cleared, so the sweep after a rescan keeps
	 * it.
	 */
	public void addSong(Item item) {
		String path = item.path;
		if (songs.containsKey(item) == false) {
			// Metadata errors are swallowed so one bad tag cannot stop a scan.
			try {
				processMetadata(item);
			} catch(Exception e) {}
			mSongItems.add(item);
			String folder = new File(path).getParent();
			PlayList playList = folderPlayLists.get(folder);
			if (playList == null) {
				for (int i = 0; i< cells.size(); i++) {
					PlayList p = cells.get(i);
					if (p.getCount() == 0) {
						playList = p;
						prepareNewPlayList(playList,folder);
						break;
					}
				}
			} 
			if (playList == null) {
				playList = addExtraPlayLists();
				prepareNewPlayList(playList,folder);
			}
			if(playList != null) {
				playList.increment();
				songs.put(item,playList);
			}
		}else {
			mSongItems.get(mSongItems.indexOf(item)).markedForDeletion = false;
		}
		mSaveRequired = true;
	}

	
	/**
	 * Names up to five characters, or null, are returned unchanged. Longer ones keep 6 - l leading
	 * characters plus the collected letters after the first, where l is the number of letters.
	 * "MyMusicFolder" collects M, M and F (l = 3), giving "MyM" + "MF" = "MyMMF"; "rockmusic"
	 * collects none and gives "rockmu". Seven or more letters make the substring bound negative,
	 * and the catch returns "fldr".
	 */
	String makeTitle(String title) {
		String s = "fldr";
		try {
			String result = "";
			if (title != null && title.length() >5)  {
				Matcher matcher = capsPattern.matcher(title);
				while (matcher.find()) {
					String s1 = matcher.group();
					char c = s1.charAt(0);
					if (s1.startsWith("_")  || s1.startsWith("-") || s1.startsWith(" ") || 
							(s1.length() > 2 && (c >= '0' && c <= '9') == false)) {
						result += s1.substring(1,2);
					} else {
						result += s1.substring(0,1);
					}
				}
				int l = result.length(); 
				s = title.substring(0, 6 - l) + (l > 1 ? result.substring(1): "");
			} else {
				s = title;
			}
		} catch(Exception e) {}
		return s;
	}
	
	int getSortOrder() {
		return mSortOrder;
	}
	
	/**
	 * Re-sorts the queue and forgets the current item, so the next getNextItem starts at index 0.
	 */
	void setSortOrder(int sortOrder) {
		mSortOrder = sortOrder;
		sortItems(mPlayQueue);
		currentPlayItem = null;
		mCurrentPlayPosition= -1;
	}	
	/**
	 * Uppercases the first letter of each space-separated word and puts a space after every word,
	 * so the result always ends in a space.
	 */
	public String capitalize(String input) {
		  String[] exampleSplit = input.split(" ");
		  StringBuffer sb = new StringBuffer();
		  for (String word: exampleSplit) {
		    sb.append(word.length() > 1 ? word.substring(0, 1).toUpperCase() + word.substring(1) : word.toUpperCase());
		    sb.append(" ");
		  }
		  return sb.toString();
	}


	void sortItems(ArrayList<Item> list) {
		sortItems(list,mSortOrder);
	}
	
	/**
	 * Order 0 shuffles by moving a random item from the unshuffled front of i items to the end,
	 * for i from size down to 1. Unknown orders leave the list as is. mRemainingCount is always
	 * reset from the queue, even when another list is sorted.
	 */
	public void sortItems(ArrayList<Item> list,int sortOrder) {
		if (sortOrder == 0)
		{
			for (int i = list.size(); i >0; i -- ) {
				int next = mRandom.nextInt(i);
				Item item = list.remove(next);
				list.add(item);
			}
		} else if (sortOrder == 1) {
	       Collections.sort(list, new Comparator<Item>() {
	            public int compare(Item s1, Item s2) {
   	                      return s1.getFullName().compareTo(s2.getFullName());
	            }
	       });
	    }  else if (sortOrder == 2) {
	       Collections.sort(list, new Comparator<Item>() {
	            public int compare(Item s1, Item s2) {
	            	 int result = s1.getAlbum().compareTo(s2.getAlbum());
	            	 if (result == 0) {
                       result = s1.getTrack() - s2.getTrack();
	            	 }
	            	 if (result == 0) {
	            		  result = s1.getFullName().compareTo(s2.getFullName());
	            	 }
	            	 return result;
	            }
	       });
	    }  else if (sortOrder == 3) {
	       Collections.sort(list, new Comparator<Item>() {
	            public int compare(Item s1, Item s2) {
	            	 int result = s1.getDate().compareTo(s2.getDate());
	            	 if (result == 0) {
	            		  result = s1.getFullName().compareTo(s2.getFullName());
	            	 }
	            	 return result;
	            }
	       });
	    } 
		mRemainingCount = mPlayQueue.size();
	}
	
	
	/**
	 * Holds at most 20 bitmaps; the oldest is dropped first.
	 */
	ArrayList<Bitmap> recentArtPics =new ArrayList<Bitmap>();
	
	void addArtBitmap(Bitmap bmp) {
		recentArtPics.add(bmp);
		if (recentArtPics.size() > 20) {
			recentArtPics.remove(0);
		}
	}
	
	/**
	 * Writes a PNG named after the current millisecond into private storage and registers a
	 * rounded copy in privateIcons; readSongList reloads every .png from there at startup. The
	 * file name is returned even when writing failed and a toast reported it.
	 */
	String saveBitmap(Bitmap bmp) {
		FileOutputStream out = null;
		String filename = System.currentTimeMillis() + ".png";
		try {
		       out = this.openFileOutput(filename, MODE_PRIVATE);
		       bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		       out.close();
		       addBitmap(filename, Utility.getRoundedCornerBitmap(bmp, 24));
		       Toast.makeText(getApplicationContext(),"New icon is saved to your private collection.",Toast.LENGTH_LONG).show();
	    } catch (Exception e) {
	      Toast.makeText(getApplicationContext(),"Exception:" + e.getMessage(),Toast.LENGTH_LONG).show();
	    } finally {
	        try{
	         if (out != null){
	             out.close();
	         }
	        }catch(IOException e){
		        Toast.makeText(getApplicationContext(),"Exception:" + e.getMessage(),Toast.LENGTH_LONG).show();
	       }
	    }
		mSaveRequired = true;
		return filename;	
	}
	
	
	/**
	 * Per-cell icon cache; noIconPlayLists remembers cells where the search found nothing.
	 * invalidatePlayListIcon clears both for a cell.
	 */
	ConcurrentHashMap<PlayList, Bitmap>playListIcons = new ConcurrentHashMap<PlayList,Bitmap>();
	HashSet<PlayList>noIconPlayLists = new HashSet<PlayList>();
    /**
     * Starts at -1. evaluate sets 0 on a signature match; validate sets 1 on first run, 2 while
     * the stored stamp lies ahead and -1 after it. 0 lifts the request limit in addNextRequest,
     * and any value of zero or above enables copy mode in moveToPlaylist.
     */
    int checksum = -1;
	
	
	/**
	 * Found or created lazily by getTrashPlayList.
	 */
	PlayList mTrashPlayList = null;

	/**
	 * Keyed by saved icon file name or by song path; assignIconFromItems stores album art under
	 * the song path it sets as a cell's icon.
	 */
	ConcurrentHashMap<String, Bitmap>privateIcons = new ConcurrentHashMap<String, Bitmap>();

	/**
	 * Uses the first owned item whose file has album art: the rounded art is cached under the
	 * item's path and that path becomes the cell's icon. It gives up on the seventh miss, as count
	 * must pass 5 before the check fires.
	 */
	public void assignIconFromItems(PlayList playList) {
		if (playList.getCount() == 0) return;
		int count = 0;
		Log.e("==PL Icon Set", playList.getName());
		for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
			Item item = entry.getKey();
			PlayList p = entry.getValue();
			if(playList.equals(p)) {
				Log.e("==PL Icon TRYING...", playList.getName() + ":" + item.getPath());
				Bitmap bitmap = privateIcons.get(item.getPath());
				Bitmap b = Utility.prepareAlbumArt(item.getPath(),false);
				if (b != null) {
					privateIcons.put(item.getPath(), Utility.getRoundedCornerBitmap(b, 24));
					playList.setIcon(item.getPath());
					Log.e("==PL Icon Set", playList.getName() + ":" + item.getPath());
					return;
				} else if (count > 5) {
					Log.e("==PL Icon", playList.getName() + ":: No Icon Set...");
					return;
				} else {
					count++;
				}
			}
		}
		Log.e("==PL Icon Set", playList.getName() + "??? Exhaustive search No Icon Set...");
	}
	
	
	public void invalidatePlayListIcon(PlayList p) {
		playListIcons.remove(p);
		noIconPlayLists.remove(p);
	}
	
	/**
	 * Returns the cached icon when there is one. Otherwise it computes one unless the cell is a
	 * known miss or isQuick is set, so quick calls never load files.
	 */
	public Bitmap getIconFromItems(PlayList playList, boolean isQuick) {
		if (playList.getCount() == 0) return null;
		Bitmap b = null;
		
		if (playListIcons.containsKey(playList)) {
			b = playListIcons.get(playList);
		} else if (noIconPlayLists.contains(playList) || isQuick) {
		} else {
			b = prepareIconFromItems(playList);
		}
		return b;
	}
	
	
	/**
	 * Tries the recorded paths first, giving up on the twelfth miss, then the owned items with the
	 * same counter, so the second phase stops at once if the first used up its allowance. After 3
	 * misses in the first phase, the second allows 3 more and breaks on the fourth.
	 */
	public Bitmap prepareIconFromItems(PlayList playList) {
		Bitmap b = null;
		Log.e("==PlayList Icon", playList.getName());
		int triedCount = 0;
		String[] songlist = playList.getSongs().split("\"");
		for (String path: songlist) {
			if (path.length() > 0) {
				b = Utility.prepareAlbumArt(path,false);
				if (b != null) {
					b = Utility.getRoundedCornerBitmap(b,24);
					playListIcons.put(playList,b);
					return b;
				} else if (triedCount > 10) {
					break;
				} else  {
					triedCount++;
				}
			}
		}
		for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
			Item item = entry.getKey();
			PlayList p = entry.getValue();
			if(playList.equals(p)) {
				b = Utility.prepareAlbumArt(item.getPath(),false);
				if (b != null) {
					b = Utility.getRoundedCornerBitmap(b, 24);
					playListIcons.put(playList,b);
					return b;
				} else if (triedCount > 5) {
					break;
				} else {
					triedCount++;
				}
			}
		}
		// Remember the miss so the search is not repeated until the playlist changes
		noIconPlayLists.add(playList);
		return null;
	}
		
	/**
	 * Writes three private files, each in its own try so one failure does not stop the others.
	 * .songlist holds one line per library item: cell id, path, album, composer, artist, full
	 * name, duration, year, track and date, each followed by '|'. .gridlist holds id, column, row,
	 * icon, count, title, icon path, songs and name. .settings holds key:value lines. The field
	 * positions must match the token indices in readSongList, and the flag is cleared even if
	 * writing failed.
	 */
	public void saveSongList() {
			BufferedWriter out;
			FileOutputStream fos ;
			try {
	            fos = openFileOutput(".songlist", Context.MODE_PRIVATE);
	            out = new BufferedWriter(new OutputStreamWriter(fos));
				for (HashMap.Entry<Item, PlayList> entry : songs.entrySet()) {
					String line = entry.getKey().path;
					Integer cellId= entry.getValue().getId();
					Item item = entry.getKey();
					line = "" + cellId + "|" + item.getPath() + "|" + item.getAlbum()
							+ "|" + item.getComposer() + "|" + item.getArtist() + "|" 
							+ item.getFullName() + "|" + item.getDuration() + "|" + item.getYear()
							+ "|" + item.getTrack() + "|" + (item.getDate()==null?"2015/01/01":dateFormat.format(item.getDate()));
					out.write(line + '|');
					out.newLine();
				}
		        out.close();
			}
	        catch (Exception ex) 
	        {
	            Log.e(TAG,"====Exception:" + ex.getMessage());
	        }
			try {
		        fos = openFileOutput(".gridlist", Context.MODE_PRIVATE);
		        out = new BufferedWriter(new OutputStreamWriter(fos));
				for (PlayList entry: this.cells) {
					String line = "" + entry.getId() + "|" + entry.getColumn() + "|" + entry.getRow() 
							+ "|" + entry.getIcon() + "|" + entry.getCount() + "|" + entry.getTitle()
							+ "|" + entry.getIconPath() + "|" + entry.getSongs() + "|" + entry.getName();
					out.write(line );
					out.newLine();
				}
		        out.close();
			}
	        catch (Exception ex) 
	        {
	            Log.e(TAG,"====Exception:" + ex.getMessage());
	        }
			try {
				fos = openFileOutput(".settings", Context.MODE_PRIVATE);
		        out = new BufferedWriter(new OutputStreamWriter(fos));
		        out.write("skin:" + skinBackground);
				out.newLine();
				out.write("helpStatus:" + helpStatus);
				out.newLine();
				out.write("isEqualizerEnabled:" + isEqualizerEnabled);
				out.newLine();
				out.write("bassBoost:" + bassBoost);
				out.newLine();
				out.write("presetEq:" + presetEq);
				out.newLine();
				out.write("virtualizerStrength:" + virtualizerStrength);
				out.newLine();
				out.write("leftVolume:" + leftVolume);
				out.newLine();
				out.write("rightVolume:" + rightVolume);
				out.newLine();
				// Band levels are joined with '|' inside one settings value; readSongList splits
				// them back and resizes bands to match.
				String bstr = "" + bands[0];
				for(int i = 1; i< bands.length; i++) {
					bstr += "|" + bands[i];
				}
				out.write("bands:" + bstr);
				out.newLine();
		        out.close();
			}
	        catch (Exception ex) 
	        {
	            Log.e(TAG,"====Exception:" + ex.getMessage());
	        }
			mSaveRequired = false;
	}
	
	
	
	
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * True for mounted storage, including read-only mounts.
	 */
	public boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/**
	 * Empties the grid and library, then rebuilds the empty grid, which createEmptyPlayLists does
	 * only because cells is now empty.
	 */
	public void eraseConfiguration() {
		cells.clear();
		songs.clear();
		mSongItems.clear();
		createEmptyPlayLists();
	}
	
	/**
	 * First half of a rescan: addSong clears the mark for each file still present, and
	 * deleteAllMarkedForDeletion removes the rest.
	 */
	public void markAllForDeletion() {
		for (Item k: mSongItems) {
			k.markedForDeletion = true;
		}
	}
	
	/**
	 * Removes marked items from the library and their paths from every cell, then recomputes every
	 * count from scratch: the number of recorded paths, e.g. "\"a\"b" gives 3 pieces minus 1 = 2,
	 * plus one per owned item.
	 */
	public void deleteAllMarkedForDeletion() {
		ArrayList<Item> deletions = new ArrayList<Item>(); 
		for (Item i:mSongItems) {
			if(i.markedForDeletion) {
				deletions.add(i);
			}
		}
		for (Item i:deletions) {
			mSongItems.remove(i);
			songs.remove(i);
			mSongItems.remove(i);
			for (PlayList p:cells) {
				p.removeSong(i.getPath());
			}
		}
		for (PlayList p:cells) {
			// Inside this loop the local array shadows the field; the iterator below walks the
			// library map.
			String[] songs = p.getSongs().split("\"");
			p.count  = songs.length - 1;
		}
		clipboard.count = clipboard.getSongs().split("\"").length - 1;
		Iterator<HashMap.Entry<Item, PlayList>> it = songs.entrySet().iterator();
	    while (it.hasNext()) {
	        HashMap.Entry<Item, PlayList> pair = it.next();
	        pair.getValue().increment();
	    }
	}
	
	/**
	 * Only pages 0..6 are accepted. The cell swaps column, row and id with the first empty cell on
	 * the target page, so ids stay with grid positions. Returns false when the page is out of
	 * range or has no empty cell.
	 */
	public boolean movePlayListToPage(PlayList p, int page) {
		PlayList newPlayList = null;
		if (page > 6 || page < 0) return false;
		for (PlayList pl : cells) {
			if (pl.getRow() == page && pl.getCount() == 0) {
				newPlayList = pl;
				break;
			}
		}
		if (newPlayList != null) {
			int oldRow = p.getRow();
			int col =  p.getColumn();
			int id = p.getId();
			p.setColumn(newPlayList.getColumn());
			p.setRow(newPlayList.getRow());
			p.setId(newPlayList.getId());
			newPlayList.setColumn(col);
			newPlayList.setRow(oldRow);
			newPlayList.setId(id);
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * A grid cell. Its songs string records paths prefixed with a double quote, and count covers
	 * those paths plus the library items owned by the cell, kept in step by increment, decrement,
	 * addSong and removeSong.
	 */
	public static class PlayList {
		private int id;
		private int icon = 0;
		private int count = 0;
		private String name;
		private String title = "";
		private int column;
		private int row;
		private String iconPath = "";
		private  String  songs = "";
		private boolean isSelected;
	
		public PlayList() {
		}
		
		/**
		 * Count starts as the number of recorded paths ("" gives 0, "\"/a\"/b" gives 2); owned
		 * items are added afterwards through increment.
		 */
		public PlayList(int id, int column, int row,
				int icon, int count, String title,  String iconPath, String name, String songs) {
			this.id = id;
			this.column = column;
			this.row = row;
			this.icon = icon;
			this.name = name;
			this.title  = title; 
			this.iconPath = iconPath;
			this.songs = songs;
			String[] list = songs.split("\"");
			this.count = list.length - 1;
		}
		
		public void setId(int id) {
			this.id =id;
		}
		public void setColumn(int col) {
			this.column =col;
		}
		public void setRow(int row) {
			this.row =row;
		}
		
		/**
		 * Setting a resource icon clears the path icon, so only one of the two is ever in effect.
		 */
		public void setIcon(int ic) {
			icon = ic;
			iconPath= "";
		}
		
		public void setName(String n) {
			name = n;
		}
		
		public void setTitle(String n) {
			title = n;
		}
		public void setIsSelected(boolean b) {
			isSelected = b;
		}
		
		public void setSongs(String s) {
			songs = s;
		}
		
		/**
		 * Setting a path icon resets the resource icon to 0, the value that means no icon.
		 */
		public void setIcon(String s) {
			iconPath = s.toString();
			icon = 0;
		}

		public int getId(){
			return this.id;
		}
		
		public int getColumn(){
			return this.column;
		}

		public int getRow(){
			return this.row;
		}
		
		public int getIcon(){
			return this.icon;
		}
		public String getName(){
			return this.name;
		}
		public String getTitle(){
			return this.title;
		}
		public String getIconPath(){
			return this.iconPath;
		}
		public String getSongs(){
			return this.songs;
		}
		public int getCount(){
			return this.count;
		}
		public boolean getIsSelected() {
			return this.isSelected;
		}
		public void increment() {
			this.count++;
		}
		/**
		 * Appends only when the path text is not already in the string, so count does not rise for
		 * a repeat.
		 */
		public void addSong(String path) {
			if (!songs.contains(path)) {
				songs += "\"" + path;
				count++;
			}
		}
		public void removeSong(String path) {
			if (songs.contains(path)) {
				Log.e("--PlayList", "Remove:" + path);
				songs = songs.replace("\"" +path, "");
				Log.e("---PlayList", songs);
				count--;
			}
		}
	
		/**
		 * Never goes below zero.
		 */
		public void decrement() {
			if (count > 0) this.count--;
		}
	}
	


	/**
	 * Id 0 is reserved for the clipboard, whose no-argument constructor leaves its id at 0; any
	 * other id is searched in the grid, and null is returned if absent.
	 */
	public PlayList getPlayList(int id) {
		if (id!= 0) {
			for (PlayList l: cells) {
				if (l.getId()==id) {
					return l;
				}
			}
		} else {
			Log.e("=====CLIPBOARd","CLIPBOARD:" + clipboard.getCount());
			return clipboard;
		}
		return null;
	}
	
	
	/**
	 * Returns the cell with exactly this name; otherwise it claims the first empty cell by
	 * renaming it, giving it icon 2 and an abbreviated title. Claiming leaves count at 0, so two
	 * new names in a row get the same cell. Returns null when no cell is free.
	 */
	public PlayList getPlayList(String name) {
		for (PlayList l: cells) {
			if (l.getName().equals(name)) {
				return l;
			}
		}
		for (PlayList l: cells) {
			if (l.getCount() == 0) {
				l.setName(name);
				l.setIcon(2);
				l.setTitle(makeTitle(name));
				return l;
			}
		}
		return null;
	}

	/**
	 * Unless checksum is already 0, it calls checkSignatures on the package manager through
	 * reflection, comparing this package with otherName; a result of 0 (signatures match) sets
	 * checksum 0. Any reflection failure falls back to the time check. Half the time it then also
	 * runs validate, and readSongList calls validate again right after.
	 */
	public void evaluate() {
		try {
			if (checksum != 0) {
				Method m = this.getClass().getMethod("getPackageManager");
				Object o = m.invoke(this);
				Method evaluator = (Method)o.getClass().getMethod("checkSignatures",String.class,String.class);
				Integer result = (Integer)evaluator.invoke(o, myName,otherName);
				if (new Integer(0).equals(result)) {
					checksum = 0;
				}
			}
		} catch(Exception exx) {
			Log.e(TAG,exx.getMessage());
			evaluate(12009212L);
		}
		if (mRandom.nextInt(2) == 1 ) {
			validate();
		}
	}
	
	/**
	 * Reads expiryTime as epoch milliseconds: checksum becomes 0 if it lies after now and -1
	 * otherwise.
	 */
	private void evaluate(long expiryTime) {
		Time time= new Time();
		time.setToNow();
		checksum = (expiryTime > time.toMillis(true))? 0:-1;
	}
	
	// Reads the stored expiry stamp; on first run clears private data and writes a new one
	private void validate() {
		if (checksum != 0) {
			try {
				try {
					FileInputStream fos = openFileInput(".mydata");
				    BufferedReader br = new BufferedReader(new InputStreamReader(fos));
				    String line = br.readLine();
					// A missing or non-numeric line throws NumberFormatException, caught below,
					// leaving checksum as it was.
					checksum = (Long.parseLong(line) > System.currentTimeMillis() ? 2 : -1 );
				} catch(FileNotFoundException e) {
					// This wipe runs before readSongList reads any file, so a first run starts
					// from an empty grid and library.
					File dirFiles = getFilesDir();
				    for (String strFile : dirFiles.list())
				    {
				        deleteFile(strFile);
				    }
					eraseConfiguration();
					FileOutputStream fos = openFileOutput(".mydata", Context.MODE_PRIVATE);
			        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			        bw.write("" + (System.currentTimeMillis() + 1295978301L));
			        bw.newLine();
			        bw.close();
					checksum = 1;
				}
			} catch(Exception e1) {
				Log.e(TAG, e1.getMessage());
			}
		}
	}

	
	/**
	 * Builds 7 rows of 30 columns only when the grid is empty, with ids in row-major order, id =
	 * row * 30 + column + 1; row 2, column 5 gets id 66.
	 */
	private void createEmptyPlayLists() {
		if (this.cells.size() ==0) {
			int id = 1;
			for (int i = 0; i< 7; i++) {
				for (int j = 0; j < 30; j++) {
					this.cells.add(new PlayList(id++, j, i, 0, 0, 
							"", "", "PL Page:" + i + ",Cell " + j, ""));
				}
			}
		}
	}


	/**
	 * Prefers a cell already named "Trash". Otherwise the loop keeps overwriting the choice, so
	 * the last empty cell wins, and with none free the grid grows. A newly chosen cell is then
	 * named and given icon 7; a found "Trash" cell is returned as it is.
	 */
	public PlayList getTrashPlayList() {
		if (mTrashPlayList == null) {
			for (PlayList l : cells) {
				if (l.getName().equals("Trash")) {
					mTrashPlayList = l;
					return mTrashPlayList;
				} else if (l.getCount() == 0) {
					mTrashPlayList = l;
				}
			}
			if (mTrashPlayList == null) {
				mTrashPlayList = addExtraPlayLists();
			}
			mTrashPlayList.setName("Trash");
			mTrashPlayList.setIcon(7);
		}
		return mTrashPlayList;
	}
	
	/**
	 * Adds a new item carrying only path, full name and title, owned by the trash cell; the
	 * original item stays in its own cell, and the copy is not added to mSongItems.
	 */
	public void addToTrash(Item item) {
		PlayList trash = getTrashPlayList();
		Item newItem = new Item();
		newItem.path = item.path;
		newItem.fullName = item.fullName;
		newItem.title = item.title;
		songs.put(newItem,trash);
		trash.increment();
		mSaveRequired = true;
	}

	
	public void addBitmap(String filename, Bitmap bmp) {
		privateIcons.put(filename, bmp);
	}
	
	public Bitmap getBitmap(String filename) {
		return privateIcons.get(filename);
	}

	/**
	 * Null until setupSmallBitmapCache runs; the cache accessors below need it created first.
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;
	

	/**
	 * Order matters: the package name is set before evaluate and validate, which may wipe private
	 * files; saved .png icons load next; then .gridlist fills cells and .settings the equalizer.
	 * createEmptyPlayLists supplies a grid if none was read, and .songlist then places each item
	 * in a cell by id. Each section has its own try, so a failure abandons only the rest of that
	 * section. Returns whether any song line was read, and prepares the app when one was.
	 */
	public boolean readSongList() {
		boolean foundSavedData = false;
		String line = "";
		Log.e("===PlayList","ReadSongList");
		try {
			myName = this.getPackageName();
			evaluate();
			validate();
			File dirFiles = getFilesDir();
		    for (String strFile : dirFiles.list())
		    {
		    	if (strFile.endsWith(".png")) {
			    	Bitmap bitmap;
			    	try {
				    	BitmapFactory.Options options = new BitmapFactory.Options();
				    	
				    	options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				    	FileInputStream fos = this.openFileInput(strFile);
						bitmap = BitmapFactory.decodeStream(fos);
						fos.close();
				    	privateIcons.put(strFile, Utility.getRoundedCornerBitmap(bitmap,24));
			    	}
			    	catch(Exception exx)
			    	{
			    		exx.getMessage();
			            Log.e(TAG,"====Exception 1:" + exx.getMessage());
			    	}
		    	}
		    }
			FileInputStream fos = openFileInput(".gridlist");
		    BufferedReader br = new BufferedReader(new InputStreamReader(fos));
		    while ((line = br.readLine()) !=null) {
		    	// split drops trailing empty fields, so a line ending in an empty name yields
		    	// fewer tokens and getStringFromTokens returns "" for them. Token 4, the saved
		    	// count, is not read: the constructor derives count from the songs field and owned
		    	// items are counted as .songlist loads.
		    	String[] tokens = line.split("\\|");
		    	cells.add(new PlayList(getIntFromTokens(tokens,0), getIntFromTokens(tokens,1),
		    			getIntFromTokens(tokens,2),
		    			getIntFromTokens(tokens,3), 
		    			0,
		    			getStringFromTokens(tokens,5), 
		    			getStringFromTokens(tokens,6),
		    			getStringFromTokens(tokens,8),
		    			getStringFromTokens(tokens,7)));
		    }
		    br.close();
		} catch(Exception ex)  {
			ex.getMessage();
            Log.e(TAG,"====Exception 2:" + ex.getMessage());
        }
		try {
			FileInputStream fos = openFileInput(".settings");
		    BufferedReader br = new BufferedReader(new InputStreamReader(fos));
		    while ((line = br.readLine()) !=null) {
		    	// Keys and values are split on ':'; the bands value is split again on '|'.
		    	String[] tokens = line.split("\\:");
		    	if (tokens[0].equals("skin")) {
		    		skinBackground = getIntFromTokens(tokens,1);
		    	} else if(tokens[0].equals("isEqualizerEnabled")) { 
		    		 isEqualizerEnabled = getBooleanFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("bassBoost")) { 
		    		 bassBoost = getShortFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("presetEq")) { 
		    		 presetEq = getShortFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("virtualizerStrength")) { 
		    		virtualizerStrength = getShortFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("leftVolume")) { 
		    		leftVolume = getFloatFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("rightVolume")) { 
		    		rightVolume = getFloatFromTokens(tokens, 1);
		    	} else if(tokens[0].equals("helpStatus")) { 
		    		helpStatus = getIntFromTokens(tokens, 1);
		    	}  else if(tokens[0].equals("bands")) {
		    		String[] tokens1 = tokens[1].split("\\|");
		    		bands = new short[tokens1.length];
					for(int i = 0; i< tokens1.length; i++) {
						bands[i] = getShortFromTokens(tokens1, i);
					}
		    	}
		    }
		    br.close();
		} catch(Exception ex)  {
			Log.e(TAG,"====Exception 3:" + ex.getMessage());
			Log.e(TAG,"====Line:" + line);
        }
		// Builds the default grid only if .gridlist yielded no cells.
		createEmptyPlayLists();
		try {
			FileInputStream fos = openFileInput(".songlist");
		    BufferedReader br = new BufferedReader(new InputStreamReader(fos));
		    while ((line = br.readLine()) !=null) {
		    	foundSavedData = true;
		    	String[] tokens = line.split("\\|");
		    	// Token 0 is the owning cell id; the other fields follow the order saveSongList
		    	// writes.
		    	Item item = new Item(0L, 
		    			getStringFromTokens(tokens,3),
		    			getStringFromTokens(tokens,4),
		    			 " ", 
		    			 getStringFromTokens(tokens,2),
		    			 getStringFromTokens(tokens,1),
		    			 getStringFromTokens(tokens,5),
		    			 getLongFromTokens(tokens,6),
		    			 getDateFromTokens(tokens,9),
		    			 getIntFromTokens(tokens,7),
		    			 getIntFromTokens(tokens,8));
		    	// An id not in the grid gives null, and the resulting exception ends this loop at
		    	// the catch, leaving the later lines unread.
		    	PlayList p = getPlayList(getIntFromTokens(tokens,0));
		    	p.increment();
		    	songs.put(item, p);
		    	mSongItems.add(item);
		    }
		    br.close();
		} catch(Exception ex)  {
			Log.e(TAG,"====Exception 4:" + ex.getMessage());
			Log.e(TAG,"====Line:" + line);
        }
		if (foundSavedData) {
			prepareApplication();
		}
		Log.e("===PlayList","ReadSongList Done.");
		return foundSavedData;
	}
	
	
	/**
	 * Sweeps marked items before building search tokens, so tokens come only from surviving items.
	 */
	public void prepareApplication() 
	{
		deleteAllMarkedForDeletion();
		ensurePlaySetup();
		this.prepareSearchTokens();
	}


	public float leftVolume = 1.0f;
	public float rightVolume = 1.0f;
	public boolean isEqualizerEnabled = false;
	/**
	 * Bit set of help pages already dismissed; a set bit suppresses that page's help text and
	 * title.
	 */
	private int helpStatus = 0;
	
	public short bassBoost = 0;
	public short presetEq = 0;
	public short virtualizerStrength = 0;
	/**
	 * Five bands by default; readSongList resizes the array to the saved count.
	 */
	public short[] bands=new short[5];
	public boolean isEqualizerInitialized = false;
	public void setSaveRequired() {
		mSaveRequired = true;
	}

	public boolean isSaveRequired() {
		return mSaveRequired;
	}
	
	public void saveIfRequired() {
		if (mSaveRequired) {
			saveSongList();
		}
	}
	
	
	/**
	 * Runs once. The budget is one eighth of the maximum heap in KiB, and sizeOf also counts in
	 * KiB so the units match: a 64 MiB heap gives 65536 / 8 = 8192 KiB.
	 */
	public void setupSmallBitmapCache(){
			if (mMemoryCache == null) {
				final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
				final int cacheSize = maxMemory / 8;
		        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
		                @Override
		                protected int sizeOf(String key, Bitmap bitmap) {
		                    return bitmap.getByteCount() / 1024;
		                }
		                
		           };
			 }
	}
	
	
	/**
	 * The first bitmap stored under a key stays; later ones for that key are ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
	    if (getBitmapFromMemCache(key) == null) {
	        mMemoryCache.put(key, bitmap);
	    }
	}

	public Bitmap getBitmapFromMemCache(String key) {
	    return mMemoryCache.get(key);
	}

	public void removeFromMemCache(String key) {
		mMemoryCache.remove(key);
	}

	/**
	 * Holds cut and copied songs outside the grid. getPlayList(0) returns it, and paste merges it
	 * into a target cell.
	 */
	PlayList clipboard = new PlayList();
	
	/**
	 * Distinct powers of two, so the flags combine in helpStatus and are tested with a mask.
	 */
	final int mainHelp = 1;
	final int listHelp = 2;
	final int detailsHelp = 4;
	final int iconHelp = 8;
	final int tagHelp = 16;
	final int artHelp = 32;
	final int paletteHelp = 64;
	final int bgHelp = 128;
	
	/**
	 * Returns text only while the page's bit is clear; unknown ids give null. With helpStatus 5
	 * (main and details), id 2 gives text because 5 & 2 = 0, while id 4 gives null because 5 & 4 =
	 * 4.
	 */
	public String getHelp(int helpId) {
		String s = null;
		if ((helpStatus & helpId) != helpId) {
			switch(helpId) {
			case mainHelp: 
				s = "Tap once on a cell to select/deselect.\n\nTap twice to clear all selections.\n\n"
						+ "Long press a cell to assign icon/title.\n\n"
						+ "PLAY: Select one or more cells and click on Play button\n\n"
						+ "LIST: To view list of items in selected cells, click on top left button.\n\n"
						+ "MOVE: Click on Rapid Move button to move currently playing song to different cell.\n\n"
						+ "Use arrow keys to move selected selcted cells around the grid.\n\n"
						+ "Use scan button to get newly added files, folders or playlists onto the grid.\n\n"
						+ "Expand menu to do operations like Merge cells, add or remove columns or rows of grid.\n\n";
				break; 
			case listHelp :					
				s = "PLAY : Click a list item to play a song immediately.\n\n"
						+ "QUEUE: Check a list item to queue\n\n" 
						+ "LIST: To see contents of different cell, Long press a grid cell\n\n" 
						+ "LIST ALL: Long press an empty grid cell to display ALL songs on your device.\n\n"
						+ "To move songs to different playlist:\n\n"
						+ "Step 1: Expand grid by clicking grid-arrow button\n\n"
						+ "Step 2: Check the checkboxes of items to be moved\n\n"
						+ "Step 3 : To move a list of cheked items to different playlist, 'Tap' a target grid cell\n\n";
				break;
			case detailsHelp :
				s = "Swipe Right to go to next song.\n\n" 
						+ "Swipe Left to go to previous song.\n\n"
						+ "Swipe Down to rewind by few seconds.\n\n"
						+ "Swipe Up to forward by few seconds. Longer swipes forward further.\n\n"
						+ "Double tap: pause/resume.\n\n"
						+ "Long Press: Stop or Play\n\n"
						+ "To sort songs, use Title/Album Track/Date radio buttons\n\n";
				break;
			case iconHelp:
				s = "Step 1: Enter keywords and search for an image on web\n\n"
						+ "Step 2: Click on Camera button to pick a picture\n\n"
						+ "Step 3: Use Seekbar to resize view\n\n"
						+ "Step 4: Click on Capture button to make icon\n\n"
						+ "Step 5: Long press 'icon' button to save it\n\n"
						+ "Use back button to navigate back to previous page\n\n"
						+ "Repeat 1-5 steps to make more icons while you are in this screen.";
				break; 
			
			case tagHelp:
				s = "Enter text into the fields and click on Save button to set ID3V2 Tag\n\n"
						+ "You can get the information online by clicking 'Artwork Maker' button\n\n"
						+ "It searches web using keywords entered in text box next to 'Artwork Maker' button.\n\n"
						+ "Once you are in Artwork Maker, You can also search for an image online and set as Album Cover.\n\n"
						+ "To save data as ID3V1 tag, use 'Save V1' button. Note, you will lose album cover and composer information.";
				break;
			
			case artHelp:
				s = "Search in browser, select text on a webpage and click on one of the buttons like title, album etc to set corresponding metadata.\n\n"
						+ "Select text for lyrics from webpage and click Lyrics. To add to lyrics click Lyrics++\n\n"
						+ "To set an image for artwork:\n\n"
						+ "To set an image for artwork, use camera, seekbar and capture buttons.\n\n"
						+ "Once image is selected, long press image icon to change art work.\n\n"
						+ "Once you are done selecting all information, go back to Tag Editor, and hit save.\n\n";
				break;
			
			case paletteHelp:
				s = "Select an icon and/or enter title and click save button.\n\n" 
				+ "To just change icon, long press an icon.\n\n"
				+"Click on 'Icon Maker' button to create new icons from images on web."; 
				break; 
			case bgHelp:
				s ="Click on a pattern to change Galvino's skin.";
				break;
			}
		}
		return s;
	}
	
	/**
	 * Same rule as getHelp: null once the page's bit is set or for an unknown id.
	 */
	public String getHelpTitle(int helpId) {
		String s = null;
		if ((helpStatus & helpId) != helpId) {
			switch(helpId) {
			case mainHelp: 
				s = "Help - Grid View";
				break; 
			case listHelp:					
				s = "Help - List View";
				break;
			case detailsHelp :
				s = "Help - Play View";
				break;
			case iconHelp:
				s = "Help - Icon Maker";
				break; 
			case tagHelp:
				s = "Help - Tag Editor";
				break;
			case artHelp:
				s = "Help - Artwork Maker";
				break;
			case paletteHelp:
				s = "Help - Icon Palette."; 
				break; 
			case bgHelp:
				s = "Help - Change Skin";
			}
		}
		return s;
	}
	
	/**
	 * Enabling sets the bit and so hides that help; disabling clears it. With helpStatus 7,
	 * resetHelp(2, false) gives 7 & ~2 = 5.
	 */
	public void resetHelp(int helpId, boolean enable) {
		if (enable) {
			helpStatus |= helpId;
		} else {
			helpStatus &= (0xFFFFFFFF & ~helpId);
		}
		mSaveRequired = true;
	}


	
	public GalvinoApplication getInstance() {
	    return singleton;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onCreate() {
	    super.onCreate();
	    singleton = this;
	}
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}
	@Override
	public void onTerminate() {
	    super.onTerminate();
	}
	
	/**
	 * An index past the end gives the empty string, which lets older or shorter saved lines load.
	 */
	public String getStringFromTokens(String[] tokens,int pos) {
		if (pos < tokens.length)
			return tokens[pos];
		return "";
	}

	/**
	 * A missing or unparsable field gives 0, and a parse error is logged.
	 */
	public int getIntFromTokens(String[] tokens, int pos) {
		int i = 0;
		if (pos < tokens.length) {
			try {
				i = Integer.parseInt(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG,tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		return i;
	}

	public long getLongFromTokens(String[] tokens, int pos) {
		long i = 0;
		if (pos < tokens.length) {
			try {
				i = Long.parseLong(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG,tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		return i;
	}

	/**
	 * Boolean.parseBoolean returns false for anything except "true" in any case.
	 */
	public boolean getBooleanFromTokens(String[] tokens, int pos) {
		boolean b = false;
		if (pos < tokens.length) {
			try {
				b = Boolean.parseBoolean(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG,tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		return b;
	}
	
	public short getShortFromTokens(String[] tokens, int pos) {
		short s = 0;
		if (pos < tokens.length) {
			try {
				s = Short.parseShort(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG,tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		return s;
	}

	public float getFloatFromTokens(String[] tokens, int pos) {
		float f = 0;
		if (pos < tokens.length) {
			try {
				f = Float.parseFloat(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG,tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		return f;
	}

	/**
	 * A missing or unparsable date falls back to the same fixed default that saveSongList writes
	 * for an item without a date.
	 */
	public Date getDateFromTokens(String[] tokens, int pos) {
		Date d = null;
		if (pos < tokens.length) {
			try {
				d = dateFormat.parse(tokens[pos]);
			} catch(Exception ex) {
            	Log.e(TAG, tokens[pos] + ":Parse Error:" + ex.getMessage());
			}	
		}
		if (d == null) {
			try {
				d = dateFormat.parse("2015/01/01");
			} catch(Exception ex) {}
		}
		return d;
	}

	/**
	 * The requests are copied first because moveToPlaylist removes each item from mRequests during
	 * the loop. Each item moves to the clipboard, and its path is also removed from the selected
	 * cells and the listed cell. Returns false when nothing is ticked.
	 */
	public boolean cut() {
		if (mRequests.isEmpty()) return false;
		ArrayList<Item> list =new ArrayList<Item>();
		for (Item item: mRequests) {
			list.add(item);
		}
		for (Item item: list) {
			moveToPlaylist(clipboard, item);
			for (PlayList p: mSelectedPlayLists) {
				p.removeSong(item.getPath());
			}
			if (mListContentPlayList != null) {
				mListContentPlayList.removeSong(item.getPath());
			}
		}
		return true;
	}

	/**
	 * Single-item form of cut, applied whether or not the item is ticked.
	 */
	public void cut(Item item) {
		moveToPlaylist(clipboard, item);
		for (PlayList p: mSelectedPlayLists) {
			p.removeSong(item.getPath());
		}
		if (mListContentPlayList != null) {
			mListContentPlayList.removeSong(item.getPath());
		}
	}

	/**
	 * Copy mode makes moveToPlaylist record each path on the clipboard while ownership stays
	 * unchanged; with a negative checksum the items are moved instead. The flag is reset
	 * afterwards so later moves behave normally.
	 */
	public boolean copy() {
		if (mRequests.isEmpty()) return false;
		isCopyItems = true;
		ArrayList<Item> list =new ArrayList<Item>();
		for (Item item: mRequests) {
			list.add(item);
		}
		for (Item item: list) {
			moveToPlaylist(clipboard, item);
		}
		isCopyItems = false;
		return true;
	}

	public void copy(Item item) {
		isCopyItems = true;
		moveToPlaylist(clipboard, item);
		isCopyItems = false;
	}

	/**
	 * Hands the clipboard's owned items and recorded paths to the target through mergePlayLists,
	 * then picks an icon from the pasted songs if the target had none before.
	 */
	public void paste(PlayList target) {
		boolean bSetIcon = (target.getIcon() == 0 && "".equals(target.getIconPath()));
		mergePlayLists(clipboard, target);
		if (bSetIcon) {
			assignIconFromItems(target);
		}
	}
	
}
