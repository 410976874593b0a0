/*
 * Runs music playback as a service that owns one MediaPlayer, plus a second one that is created
 * and swapped in for crossfades, and keeps the player status, queue, crossfade length and
 * equalizer settings in the shared application object. Intent actions arrive through
 * onStartCommand and are sent to the process methods, most of which end in playNextSong.
 * playNextSong asks the application for the next item, resolves its media store id and prepares it
 * asynchronously. onPrepared then starts the song under the current audio focus, starts a
 * one-second timer that drives the crossfade swap, and publishes the notification and lock-screen
 * metadata. Broadcast receivers for the screen, power, headset and user-present events, plus an
 * accelerometer listener, turn device events into pause, resume and skip calls.
 */
package com.galvino.android.muzigridplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusable,
		PrepareMusicRetrieverTask.MusicRetrieverPreparedListener, SensorEventListener{

	/**
	 * Incoming actions, matched one by one in onStartCommand; the pause, seek, play-this, URL and
	 * equalizer actions read the extras named there.
	 */
	public static final String ACTION_TOGGLE_PLAYBACK = "com.galvino.android.muzigridplayer.action.TOGGLE_PLAYBACK";
	public static final String ACTION_PLAY = "com.galvino.android.muzigridplayer.action.PLAY";
	public static final String ACTION_PAUSE = "com.galvino.android.muzigridplayer.action.PAUSE";
	public static final String ACTION_STOP = "com.galvino.android.muzigridplayer.action.STOP";
	public static final String ACTION_SKIP = "com.galvino.android.muzigridplayer.action.SKIP";
	public static final String ACTION_RESUME = "com.galvino.android.muzigridplayer.action.RESUME";
	public static final String ACTION_REWIND = "com.galvino.android.muzigridplayer.action.REWIND";
	public static final String ACTION_URL = "com.galvino.android.muzigridplayer.action.URL";
	public static final String ACTION_SEEK = "com.galvino.android.muzigridplayer.action.SEEK";
	public static final String ACTION_SCAN = "com.galvino.android.muzigridplayer.action.SCAN";
	public static final String ACTION_PLAYTHIS = "com.galvino.android.muzigridplayer.action.PLAYTHIS";
	public static final String ACTION_SKIPPLMODE = "com.galvino.android.muzigridplayer.action.SKIPPLMODE";
	public static final String ACTION_EQUALIZER = "com.galvino.android.muzigridplayer.action.EQUALIZER";
	/**
	 * Outgoing broadcast actions: status changes from setPlayerStatus, library readiness from
	 * onMusicRetrieverPrepared, and screen-on from userPresentReceiver.
	 */
	public static final String PLAYING = "com.galvino.android.muzigridplayer.action.PLAYING";
	public static final String STOPPED = "com.galvino.android.muzigridplayer.action.STOPPED";
	public static final String PAUSED = "com.galvino.android.muzigridplayer.action.PAUSED";
	public static final String MEDIA_LOADED = "com.galvino.android.muzigridplayer.action.MEDIA.LOADED";
	public static final String EQUALIZER_UPDATED = "com.galvino.android.muzigridplayer.action.EQUALIZER.UPDATE";
	public static final String SCREENON = "com.galvino.android.muzigridplayer.action.SCREEN.ON";
	
	
    // Indicates the state our service:
    enum State {
        Stopped,    // media player is stopped and not prepared to play
        Playing,    // playback active (media player ready!)
        Paused      // playback paused (media player ready!)
    };

    /**
     * Stores the state in the application object before broadcasting, so a receiver that reads the
     * status back sees the new value; each of the three states has its own broadcast action.
     */
    private void setPlayerStatus(State state) {
    	mApp.setPlayerStatus(state);
    	if (state == State.Playing) {
    		sendBroadcast(new Intent(PLAYING));
    	} else if (state == State.Stopped) {
    		sendBroadcast(new Intent(STOPPED));
    	} else if (state == State.Paused) {
    		sendBroadcast(new Intent(PAUSED));
    	}
    }
    
    /**
     * onStartCommand turns the ACTION_PAUSE "Reason" int extra into a constant through
     * values()[ordinal], so senders depend on this order and the extra must be a valid ordinal.
     */
    enum PauseReason {
        UserRequest,  // paused by user request
        FocusLoss,    // paused because of audio focus loss
        PowerOff,
        HeadPhone,
        None
    };

    // do we have audio focus?
    enum AudioFocus {
        NoFocusNoDuck,    // we don't have audio focus, and can't duck
        NoFocusCanDuck,   // we don't have focus, but can play at a low volume ("ducking")
        Focused           // we have full audio focus
    }

    // initial volume to duck
    static final float DUCK_VOLUME = 0.1f;

    // The tag we put on debug messages
    final static String TAG = "GalvinoMusicPlayer";

    // Media Player
    MediaPlayer mPlayer = null;

    // our AudioFocusHelper object, if it's available (it's available on SDK level >= 8)
    // If not available, this will be null. Always check for null before using!
    AudioFocusHelper mAudioFocusHelper = null;

    /**
     * Shared application object: player status, next and previous item selection, crossfade
     * seconds, auto-jump value, album art and equalizer settings all come from it.
     */
    GalvinoApplication mApp;
    
    // if paused, this indicates why we were paused.
    PauseReason mPauseReason = PauseReason.UserRequest;

    // do we have audio focus?
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

    // The audio manager
    AudioManager mAudioManager;

    // The data retriever
    MusicRetriever mRetriever;

    // the current song object being played
    MusicRetriever.Item mSongItem = null;
    
    /**
     * The same id is used by startForeground and by notify in updateNotification, so an update
     * replaces the foreground notification instead of adding a second one.
     */
    final int NOTIFICATION_ID = 1;

    // Dummy album art we will pass to the remote control (if the APIs are available).
    Bitmap mDummyAlbumArt;
    
    /**
     * Artwork used in the remote control metadata when the application has no album art for the
     * current item.
     */
    Bitmap mLogo;
    
    // The ComponentName of MusicIntentReceiver, which receives media button events.
    ComponentName mMediaButtonReceiverComponent;
    
    NotificationManager mNotificationManager;
    Notification mNotification = null;
    /**
     * Accelerometer manager; the listener registered in onCreate is removed in onDestroy.
     */
    SensorManager mySensorManager;
    private boolean firstUpdate = true;
    /**
     * Per-axis change that counts as a jolt in isAccelerationChanged; two axes must pass it in the
     * same reading.
     */
    private final float shakeThreshold = 2.5f; // m/S**2
    /**
     * Set by the first jolting reading; only a second jolting reading in a row reaches
     * executeShakeAction.
     */
    private boolean shakeInitiated = false;
    
    /**
     * Holds the song that is fading out during a crossfade, after PlayerTimerTask swaps it with
     * mPlayer; it stays null until the first swap.
     */
    MediaPlayer mOldPlayer = null;
    /**
     * Main-looper handler that carries the PlayerTimerTask ticks; onPrepared and onDestroy clear
     * all of its callbacks.
     */
    Handler mTimerHandler = new Handler(Looper.getMainLooper());
    /**
     * Returned by onBind, so a client in the same process can reach this instance through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();
    
	/**
	 * Created on the first call to notifyCurrentlyPlaying and kept after that, so every other
	 * method checks it for null before it sets the playback state.
	 */
	RemoteControlClientCompat mRemoteControlClientCompat;
	
	/**
	 * Registered for the whole system settings tree in onCreate and unregistered first in
	 * onDestroy.
	 */
	SettingsContentObserver mSettingsContentObserver;
    
    /**
     * mApp must be set before createMediaPlayer runs, because createEqualizer reads the equalizer
     * settings from it.
     */
    @Override
    public void onCreate() {
        Log.i(TAG, "debug: Creating service");
        mApp = (GalvinoApplication)getApplicationContext();
        
        mPlayer = createMediaPlayer();
        // The Handler is created on the thread that runs onCreate, so observer callbacks arrive on
        // that thread.
        mSettingsContentObserver = new SettingsContentObserver( this, new Handler() );
		getApplicationContext().getContentResolver().registerContentObserver(
				android.provider.Settings.System.CONTENT_URI, true,
				mSettingsContentObserver );
        
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create the retriever and start an asynchronous task that will prepare it.
        if (mApp.mRetrievingStatus ==  GalvinoApplication.RetrievingStatus.NOTSTARTED) {
            // Setting RETRIEVING before starting the task means a service created again later does
            // not start a second scan; in that case mRetriever stays null.
            mApp.mRetrievingStatus = GalvinoApplication.RetrievingStatus.RETRIEVING;
        	mRetriever = new MusicRetriever(getContentResolver()); 
        	// The task reports back through onMusicRetrieverPrepared, which marks the library
        	// JUSTRETRIEVED and broadcasts MEDIA_LOADED.
        	GalvinoApplication mApplication = (GalvinoApplication)getApplicationContext();
			(new PrepareMusicRetrieverTask(mRetriever,this,mApplication,false)).execute();
        }

        // create the Audio Focus Helper, if the Audio Focus feature is available (SDK 8 or above)
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        else
            mAudioFocus = AudioFocus.Focused; // no focus feature, so we always "have" audio focus

        // Used as notification art when the application has no album art.
        mDummyAlbumArt = BitmapFactory.decodeResource(getResources(), R.drawable.smalllogo);
        mLogo = BitmapFactory.decodeResource(getResources(), R.drawable.smalllogo);
        
        // The target of the media button PendingIntent built in notifyCurrentlyPlaying.
        mMediaButtonReceiverComponent = new ComponentName(this,
                MusicIntentReceiver.class);
        
        // screenOffReceiver and screenOnReceiver work as a pair: the screen-on time is recorded,
        // and a screen-off soon after it counts as a skip gesture.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);
        
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current plug
        // state at once, and later deliveries also come on every battery level change.
        registerReceiver(powerOnOffReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
        
        registerReceiver(headphonesReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        
        // SENSOR_DELAY_NORMAL readings feed the shake detection in onSensorChanged.
        mySensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mySensorManager.registerListener(this, 
        mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    /**
     * Every player gets its own equalizer, bass boost and virtualizer, attached to its audio
     * session before any data source is set. The partial wake lock keeps the CPU running while it
     * plays with the screen off. Both players report to this service, which is why onCompletion
     * checks which player finished.
     */
    MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        createEqualizer(player);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        return player;
    }
    
    /**
     * A null intent or null action does nothing. ACTION_SEEK takes a position in milliseconds,
     * with 0 as the default. ACTION_URL needs intent data. ACTION_EQUALIZER needs an "Action"
     * extra; without it, updateEqualizer logs the failure. ACTION_SCAN is ignored while a scan is
     * running, and otherwise rebuilds the retriever with the task's boolean set to true.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        String action = intent.getAction();
	        if (action != null) {
	            if (action.equals(ACTION_TOGGLE_PLAYBACK)) processTogglePlaybackRequest();
	            else if (action.equals(ACTION_PLAY)) processPlayRequest(null);
	            else if (action.equals(ACTION_PAUSE)) processPauseRequest(PauseReason.values()[intent.getIntExtra("Reason",PauseReason.UserRequest.ordinal())]);
	            else if (action.equals(ACTION_RESUME)) processResumeRequest();
	            else if (action.equals(ACTION_SKIP)) processSkipRequest();
	            else if (action.equals(ACTION_STOP)) processStopRequest();
	            else if (action.equals(ACTION_REWIND)) processRewindRequest();
	            else if (action.equals(ACTION_SEEK)) processPlayerSeek(intent.getIntExtra("SeekAmount",0));
	            else if (action.equals(ACTION_URL)) processAddRequest(intent);
	            else if (action.equals(ACTION_PLAYTHIS)) processPlayRequest(intent.getStringExtra("SongPath"));
		        else if (action.equals(ACTION_SKIPPLMODE)) processSkipPlMode();
	            else if (action.equals(ACTION_EQUALIZER)) updateEqualizer((EqualizerAction)intent.getSerializableExtra("Action"),intent.getShortExtra("Value",(short)0));
	            else if (action.equals(ACTION_SCAN) &&
	            		mApp.mRetrievingStatus != GalvinoApplication.RetrievingStatus.RETRIEVING) {	            		
	                // Marked before the task starts, so a second scan request that arrives
	                // meanwhile is refused by the condition above.
	                mApp.mRetrievingStatus = GalvinoApplication.RetrievingStatus.RETRIEVING;
	                mRetriever = new MusicRetriever(getContentResolver());
	                GalvinoApplication mApplication = (GalvinoApplication)getApplicationContext();
	                (new PrepareMusicRetrieverTask(mRetriever,this,mApplication,true)).execute();	            	
	            }
	        }
    	}
        // Means we started the service, but don't want it to
        // restart in case it's killed.
        return START_NOT_STICKY;
    }
    
    /**
     * Paused resumes the same player, Stopped starts the next item chosen by the application, and
     * any other status pauses as a user request.
     */
    void processTogglePlaybackRequest() {
        if (mApp.getPlayerStatus() == State.Paused) {
            processResumeRequest();
        }
        else if (mApp.getPlayerStatus() == State.Stopped) {
            processPlayRequest(null);
        }
        else {
            processPauseRequest(PauseReason.UserRequest);
        }
    }
    
    /**
     * Focus is requested before loading, so configAndStartMediaPlayer in onPrepared finds it; the
     * remote state is set to playing even though preparation only finishes later.
     */
    void processPlayRequest(String songPath) {
        tryToGetAudioFocus();
        playNextSong(songPath);
        if (mRemoteControlClientCompat != null)
        	mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
    }

    /**
     * Restarts the prepared player where it stopped, without preparing again and without going
     * through the focus checks in configAndStartMediaPlayer.
     */
    void processResumeRequest() {
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.start();
            setPlayerStatus(State.Playing);
            if (mRemoteControlClientCompat != null)
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        }
    }
    
    /**
     * The status changes only from Playing to Paused, so a pause while stopped leaves it Stopped.
     * The fading-out player is stopped rather than paused, so the old song does not come back on
     * resume. mPauseReason is recorded even when nothing was playing; the focus, headset and power
     * handlers read it to decide whether to resume.
     */
    void processPauseRequest(PauseReason reason) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            if (mApp.getPlayerStatus() == State.Playing) 
            	setPlayerStatus(State.Paused);
        }

        if (mOldPlayer != null && mOldPlayer.isPlaying()) {
            mOldPlayer.stop();
        }
        if (mRemoteControlClientCompat != null)
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        mPauseReason = reason;
        Log.e("===service","Pause Request " + reason);
    }
    
    /**
     * The application picks the previous item; a null result leaves playback as it is.
     */
    void processRewindRequest() {
    	MusicRetriever.Item item = mApp.processRewindRequest();
    	if (item != null)
    		playNextSong(item.getPath());
    }
    
    /**
     * Seeks only while a song is prepared; a seek during a crossfade also ends the fading-out
     * song.
     */
    void processPlayerSeek(int seekAmount) {
        if (mApp.getPlayerStatus() == State.Playing ||
                mApp.getPlayerStatus() == State.Paused) {
            mPlayer.seekTo(seekAmount);
            
            if (mOldPlayer != null && mOldPlayer.isPlaying()){
            	mOldPlayer.stop();
            }            
        }
    }

    /**
     * Ignored while stopped, so a skip gesture or notification button does nothing until playback
     * has started.
     */
    void processSkipRequest() {
        if (mApp.getPlayerStatus() == State.Playing ||
                mApp.getPlayerStatus() == State.Paused) {
            tryToGetAudioFocus();
            playNextSong(null);
        }
    }
    
    void processStopRequest() {
    	processStopRequest(false);
    }

    /**
     * Broadcasts Stopped first, then releases both players before their effects, gives up focus
     * and stops the service. Every step copes with being repeated, which matters because onDestroy
     * runs the same steps again.
     */
    void processStopRequest(boolean force) {
            setPlayerStatus(State.Stopped);
            relaxResources(true);
            giveUpAudioFocus();
            releaseEqualizers();
            if (mRemoteControlClientCompat != null)
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
            stopSelf();
    }
    
    /**
     * stopForeground(true) also removes the notification; notifyCurrentlyPlaying puts it back once
     * the next song is prepared. Passing false keeps both players, which is how playNextSong calls
     * it.
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media Player, if it's available
        if (releaseMediaPlayer) {
            if (mPlayer != null) {
                mPlayer.reset();
                mPlayer.release();
                mPlayer = null;
            }
            if (mOldPlayer != null){
                mOldPlayer.reset();
                mOldPlayer.release();
                mOldPlayer = null;
            }
        }
    }
    
    /**
     * The state changes only when abandoning succeeds; on old platforms the helper is null and the
     * state stays Focused.
     */
    void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
                    && mAudioFocusHelper.abandonFocus())
        		mAudioFocus = AudioFocus.NoFocusNoDuck;
    }
    
    /**
     * Chooses from the focus state: no focus pauses and marks FocusLoss, duck focus plays at
     * DUCK_VOLUME and full focus at 1.0. Start and seek happen only when the player is not already
     * playing, so a duck or unduck while playing only changes the volume.
     */
    void configAndStartMediaPlayer() {
    	if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause and
            // remember the focus loss so playback resumes once we get the focus back.
            mPauseReason = PauseReason.FocusLoss;
            // Marked Paused even though a freshly prepared player never started;
            // onGainedAudioFocus then resumes it through processResumeRequest.
            setPlayerStatus(State.Paused);
            if (mPlayer.isPlaying())
                mPlayer.pause();
            return;
        }
        else if (mAudioFocus == AudioFocus.NoFocusCanDuck)
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);  // we'll be relatively quiet
        else
            mPlayer.setVolume(1.0f, 1.0f); // we can be loud

        // If we were playing when we lost focus, we need to resume playing.
        if (!mPlayer.isPlaying()) {
            mPlayer.start();
            // Skips ahead by the auto-jump value in half-second steps, for example 20 becomes
            // seekTo(10000), ten seconds into the song.
            mPlayer.seekTo(mApp.getAutoJump()*500);
            
        }
        setPlayerStatus(State.Playing);
    }

    // Starts the new MediaPlayer URI	
    void processAddRequest(Intent intent) {
        // intent.getData() must not be null; its string is passed to the application as the manual
        // path for the next item.
        if (mApp.getPlayerStatus() == State.Playing || mApp.getPlayerStatus() == State.Paused || mApp.getPlayerStatus() == State.Stopped) {
            Log.i(TAG, "Playing from URL/path: " + intent.getData().toString());
            tryToGetAudioFocus();
            playNextSong(intent.getData().toString());
        }
    }
    
    /**
     * Stays unfocused when the request is refused; configAndStartMediaPlayer then pauses the
     * prepared song as a focus loss.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
                && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }
    
    /**
     * Only items whose id is still 0 are queried. The path is escaped with sqlEscapeString into
     * the selection, and only rows flagged as music match. With no row, or a null cursor, the id
     * stays 0, which playNextSong treats as a file that cannot be played. The finally block closes
     * the cursor on both early returns.
     */
    void fetchItemId(MusicRetriever.Item item) {
        // look up the media store id of the item by its file path
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cur = null;

        try {
        	if (item.getId() == 0) {
        		cur = getContentResolver().query(uri, null,
            			MediaStore.Audio.Media.IS_MUSIC + " = 1" +
        			    " AND " + MediaStore.Audio.Media.DATA + " = " +
        				DatabaseUtils.sqlEscapeString(item.getPath()), null, null);

        		if (cur == null)
        			return;
        		if (!cur.moveToFirst())
        			return;
        		item.id = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media._ID));
        	}
        } finally {
            if (cur != null && !cur.isClosed()) {
            	cur.close();
            }
        }
    }

    void notifyCurrentlyPlaying(MusicRetriever.Item item) {
    	// Set before the album art is read, so the art belongs to this item.
    	mApp.setCurrentPlayItem(item);
    	Bitmap album = mApp.getCurrentAlbumArt();
        try
        {
	        // The notification text comes from mSongItem while the metadata below uses item;
	        // onPrepared passes mSongItem, so they match. A failure here is only logged, so the
	        // media button and remote control setup still runs.
	        setUpAsForeground(mSongItem.getFullName(), album != null ? album : mDummyAlbumArt);
        }
        catch(Exception ex) {
        	Log.e("MusicService", "Exception notifyCurrentlyPlaying: "+ex.getMessage());
        }
        
        // Use the media button APIs (if available) to register ourselves for media
        // button events

        MediaButtonHelper.registerMediaButtonEventReceiverCompat(
                mAudioManager, mMediaButtonReceiverComponent);

        // Use the remote control APIs (if available) to set the playback state

        if (mRemoteControlClientCompat == null) {
        	// Media button presses from the lock screen controls are broadcast to
        	// MusicIntentReceiver through this PendingIntent.
        	Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(
            	PendingIntent.getBroadcast(this,
                        0 /* requestCode, ignored */, intent /* intent */, 0 /* flags */));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager,
            		mRemoteControlClientCompat);
        }

        // Set again on every song, because processPlayRequest and the other methods only update it
        // while the client exists.
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

        mRemoteControlClientCompat.setTransportControlFlags(
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                        RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
                        RemoteControlClient.FLAG_KEY_MEDIA_NEXT|
                        RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // Update the remote controls
        RemoteControlClientCompat.MetadataEditorCompat mc = mRemoteControlClientCompat.editMetadata(true)
	        .putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, item.getFullName())
	        .putLong(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, item.getDuration());
        // Album art if there is any, otherwise the logo.
        mc.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
    		album != null ? album : mLogo);
        
        // Nothing reaches the remote control until apply is called.
        mc.apply();
    }

    /**
     * The player must be idle, freshly created or reset, before setDataSource. A true result means
     * only that preparation has started; the outcome arrives later in onPrepared or onError. Any
     * exception gives false.
     */
    boolean loadItemIntoPlayer(MediaPlayer mp, MusicRetriever.Item songItem) {
    	boolean retVal = false;
    	try {
    		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	    	mp.setDataSource(getApplicationContext(), songItem.getURI());
	    	mp.prepareAsync(); // prepare async to not block main thread
	    	retVal = true;
	    }
        catch(Exception ex) {
        	Log.e("MusicService", "Exception loadItemIntoPlayer: "+ex.getMessage());
        	ex.printStackTrace();
        }
    	return retVal;
    }
    
    /**
     * Removes the foreground notification first. Items whose id cannot be resolved are skipped one
     * after another, and only the last failed path is shown. If the queue runs out while skipping,
     * the method returns with a toast and leaves the player and status untouched. A null first
     * item stops the service.
     */
    void playNextSong(String manualUrl) {
        relaxResources(false); // release everything except MediaPlayer

        MusicRetriever.Item playingItem = mApp.getNextItem(manualUrl);
        
        if (playingItem != null) {
            fetchItemId(playingItem);
        	String failedSong = null;
	    	while(playingItem.getId() == 0) {
	    		failedSong = playingItem.getPath();
	    		// The next item is found from the failed one, not from the last song played.
	    		mApp.setCurrentPlayItem(playingItem);
	    		playingItem = mApp.getNextItem(null);
	    		if (playingItem == null) {
	    			Toast.makeText(this, "Failed to open media files. Check your storage and consider doing a scan to update library.",
							Toast.LENGTH_LONG).show();
					return;
	    		}
	    		fetchItemId(playingItem);
	    	}
	        
	        if (failedSong != null) {
				Toast.makeText(this, "Failed to load Song : "+failedSong+". Consider doing a scan to update library.",
					Toast.LENGTH_LONG).show();
	        }

        	// Clears the flag on the previous item before the new item takes it, so only one item
        	// is marked as playing.
        	if (mSongItem != null)
        		mSongItem.setIsPlaying(false);
        	mSongItem = playingItem;
        	mSongItem.setIsPlaying(true);

        	// mPlayer is null after a stop, or after the first crossfade swap, when mOldPlayer was
        	// still null; that is where the second player comes from. Otherwise reset drops
        	// whatever the player held, which after a swap is the song that finished fading out
        	// earlier.
        	if (mPlayer == null) {
        		mPlayer = createMediaPlayer();
        	} else {
        		mPlayer.reset();
        	}
        	// A failed load moves on to the item after it by recursing.
        	if (loadItemIntoPlayer(mPlayer,playingItem) == false) {
        		// Each failed load marks the item current and recurses to the next one, so a run
        		// of bad files ends either at a file that loads or at the end-of-play stop.
        		mApp.setCurrentPlayItem(playingItem);
        		playNextSong(null);
        	}

        } else {
        	// Reached when the application has no further item.
        	Toast.makeText(this, "End of Play...",
                    Toast.LENGTH_LONG).show();
        	processStopRequest(true); // stop everything!
        }
    }
    
    /** Called when media player is done playing current song. */
    @Override
    public void onCompletion(MediaPlayer player) {
        // With crossfade off, every completion moves on. With crossfade on, the timer has usually
        // swapped and loaded the next song already, so a completion from mOldPlayer, the
        // fading-out song, is ignored; only the current player finishing while idle moves on, for
        // example when the song was shorter than the fade window.
        if (mApp.getCrossFade() == 0)
        	playNextSong(null);
        else if (player == mPlayer && mPlayer.isPlaying() == false)
        	playNextSong(null);
    }

    /** Called when media player is done preparing. */
    @Override
    public void onPrepared(MediaPlayer player) {
        // The media player is done preparing. That means we can start playing if we
        // have audio focus.
        configAndStartMediaPlayer();
        // Each prepared song gets its own ticks, on the main looper where the players are reset
        // and released. The ticks of the song before are dropped first.
        mTimerHandler.removeCallbacksAndMessages(null);
        // Reads mPlayer rather than the callback argument, so the duration captured is the current
        // player's; PlayerTimerTask uses it to recognize that the song has changed.
        mTimerHandler.postDelayed(new PlayerTimerTask(mPlayer.getDuration()),1000);
        // Notify the UI that a song has now started, and players should be updated
        notifyCurrentlyPlaying(mSongItem);
    }

    /**
     * Ticks once a second while the song captured by its duration plays, and starts the crossfade
     * when less than the crossfade length is left. For example, with a duration of 200000 ms and a
     * crossfade of 5, the swap happens at the first tick after position 195000, when 200000 minus
     * the position drops below 5000.
     */
    class PlayerTimerTask implements Runnable {
        
    	long duration = 0;
    	public PlayerTimerTask(long dur)
        {
        	duration = dur;
        }
                
        @Override
        public void run(){
			// The next tick is queued once a second until the cancel check takes it back.
			mTimerHandler.postDelayed(this, 1000);
			// A crossfade of 0 disables the fade, but the ticks keep running until they hit the
			// cancel check.
			if (mApp.getCrossFade() == 0)
				return;
    		// A stopped player, or a different duration meaning another song was loaded, ends the
    		// ticking: removeCallbacks takes back the tick queued at the top of run.
    		if (mPlayer == null || mPlayer.isPlaying() == false || mPlayer.getDuration() != duration) {
    			mTimerHandler.removeCallbacks(this);
    			return;
    		}

        	if ((duration - mPlayer.getCurrentPosition())
				< (mApp.getCrossFade() * 1000)) {
        		if (mOldPlayer != null && mOldPlayer.isPlaying()) {
        			// Equal durations mean both players hold the same song.
        			if (mOldPlayer.getDuration() == duration)
        				Log.e("MusicService", "Both players are playing!!! somebody swapped me! ouch!!");
        			else
        				Log.e("MusicService", "somebody Queued another song to old player! yuck!!");
        		} else {
	    			// The swap and the next load are posted to the main looper, after this
	    			// tick.
	    			Handler h = new Handler(Looper.getMainLooper());
	    			// The swap leaves the ending song playing in mOldPlayer while playNextSong
	    			// loads the next one into the other player, which starts over it in
	    			// onPrepared. Between the swap and onPrepared, mPlayer is not playing, so the
	    			// next tick cancels itself.
	    			h.post(new Runnable() {
	    				@Override
	    				public void run()
	    				{
	    					MediaPlayer temp = mPlayer;
	    					mPlayer = mOldPlayer;
	    					mOldPlayer = temp;
	    					playNextSong(null);
	    				}
	    			});
        		}
    		}
        }
	}
    
    /**
     * Only changes anything below Jelly Bean, and needs mNotification to have been built by
     * setUpAsForeground first.
     */
    void updateNotification(String text) {
    	Log.e("==Service","UpdateNotification");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	        PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
	                new Intent(getApplicationContext(), MainActivity.class),
	                PendingIntent.FLAG_UPDATE_CURRENT);
	        mNotification.setLatestEventInfo(getApplicationContext(), "Galvino", text, pi);
	        mNotificationManager.notify(NOTIFICATION_ID, mNotification);
        }
	}
    
    /**
     * On Jelly Bean and later, builds a custom layout with skip, rewind, play-pause and stop
     * buttons that send service intents. On older versions, builds a plain ongoing notification
     * that opens MainActivity. Either way, startForeground keeps the service in the foreground
     * while a song is loaded.
     */
    void setUpAsForeground(String text, Bitmap art) {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
	        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
	        notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

	    	RemoteViews notificationContentView = new RemoteViews(getApplicationContext().getPackageName(),R.layout.notification_layout);
			Intent intent = new Intent(getApplicationContext(),MusicService.class);
			intent.setAction(MusicService.ACTION_SKIP);
			// All four button intents use request code 5; they differ by action, so each still
			// gets its own PendingIntent.
			PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
			notificationContentView.setOnClickPendingIntent(R.id.ff, pintent);
			intent = new Intent(getApplicationContext(),MusicService.class);
			intent.setAction(MusicService.ACTION_REWIND);
			pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
			notificationContentView.setOnClickPendingIntent(R.id.rew, pintent);
			intent = new Intent(getApplicationContext(),MusicService.class);
			intent.setAction(MusicService.ACTION_TOGGLE_PLAYBACK);
			pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0); 
			notificationContentView.setOnClickPendingIntent(R.id.pause, pintent);
			intent = new Intent(getApplicationContext(),MusicService.class);
			intent.setAction(MusicService.ACTION_STOP);
			pintent = PendingIntent.getService(getApplicationContext(), 5, intent, 0);
			notificationContentView.setOnClickPendingIntent(R.id.stop, pintent);
			notificationContentView.setImageViewBitmap(R.id.icon, art);
			notificationContentView.setTextViewText(R.id.title, text);

			Notification.Builder notificationBuilder = new Notification.Builder(getApplicationContext());
			
			notificationBuilder
			        .setContentIntent(contentIntent)
			        .setSmallIcon(R.drawable.ic_stat_playing)
			        .setLargeIcon(art)
			        .setTicker(text)
			        .setWhen(System.currentTimeMillis())
			        .setAutoCancel(true)
			        .setContentTitle("Galvino")
			        .setContentText(text);
			mNotification = notificationBuilder.build();
    		
		    // Replaces the standard layout produced by the builder with the custom view holding
		    // the buttons.
		    mNotification.contentView = notificationContentView;
		    startForeground(NOTIFICATION_ID,mNotification);
    	}      
    	else
    	{
			PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0,
	        	new Intent(getApplicationContext(), MainActivity.class),
	        	PendingIntent.FLAG_UPDATE_CURRENT);
	        mNotification = new Notification();
	        mNotification.tickerText = text;
	        mNotification.icon = R.drawable.ic_stat_playing;
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	        	mNotification.largeIcon = art;
	        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
	        
	        mNotification.setLatestEventInfo(getApplicationContext(), "Galvino", text, pi);
	        startForeground(NOTIFICATION_ID,mNotification);
    	}    	
    }
    
    /** Called when there's an error playing media. When this happens, the media
     ** player goes to the Error state. We warn the user about the error and
     ** reset the media player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
    	// Returning true stops MediaPlayer from also calling onCompletion for this error.
    	// Whichever player reported it, the status becomes Stopped and processPlayRequest moves on
    	// to the next song, which resets mPlayer.
    	Toast.makeText(getApplicationContext(), "Media player error! Resetting.",
        Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" +
        String.valueOf(extra));
        setPlayerStatus(State.Stopped);
        processPlayRequest(null); // try next song
        return true; // true indicates we handled the error
    }

	@Override
	public void onGainedAudioFocus() {
        // A user pause stays paused; only a pause caused by focus loss resumes, and a ducked song
        // that is playing goes back to full volume through configAndStartMediaPlayer.
        mAudioFocus = AudioFocus.Focused;

        // restart media player with new focus settings
        if (mApp.getPlayerStatus() == State.Paused && mPauseReason == PauseReason.FocusLoss)
            processResumeRequest();
        else if (mApp.getPlayerStatus() == State.Playing)
            configAndStartMediaPlayer();
	}

	@Override
	public void onLostAudioFocus(boolean canDuck) {
        // Acts only while mPlayer plays: without ducking it pauses with FocusLoss, with ducking it
        // drops to DUCK_VOLUME.
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
	}

	@Override
	public void onMusicRetrieverPrepared() {
		// Lets onStartCommand accept ACTION_SCAN again, since it only refuses while the status is
		// RETRIEVING.
		mApp.mRetrievingStatus = GalvinoApplication.RetrievingStatus.JUSTRETRIEVED;
		sendBroadcast(new Intent(MEDIA_LOADED));
	}


    /**
     * Works only for clients in the same process, since getService returns the instance itself.
     */
    public class LocalBinder extends Binder {
    	MusicService getService() {
            return MusicService.this;
        }
    }
    
    @Override
    public void onDestroy() {
		// Undoes the registrations made in onCreate. The cleanup steps repeat the ones in the stop
		// path; each checks for null or an empty list, so running them twice does no harm.
		// Removing the timer callbacks keeps a queued tick from touching released players.
		getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);        
        setPlayerStatus(State.Stopped);
        relaxResources(true);
        releaseEqualizers();
        giveUpAudioFocus();
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(screenOnReceiver);
        unregisterReceiver(powerOnOffReceiver);
        unregisterReceiver(userPresentReceiver);
        unregisterReceiver(headphonesReceiver);
        mySensorManager.unregisterListener(this);
        mTimerHandler.removeCallbacksAndMessages(null);
        Log.e("===Service","OnDestroy");
    }
    
    /**
     * Milliseconds into the current song, or 0 when stopped, when mPlayer may already be released.
     */
    public int getCurrentPlayingPosition() {
    	if (mApp.getPlayerStatus() == State.Playing || mApp.getPlayerStatus() == State.Paused)
    		return mPlayer.getCurrentPosition();
    	return 0;
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
    	return mBinder;
    }

	/**
	 * A screen turned off within 4 s of being turned on, while playing, skips the song. In
	 * skip-playlist mode, a gesture within 30 s of the last one also rotates the playlist and
	 * extends the mode. After 30 s the mode ends and only the song is skipped. For example, a
	 * gesture 10 s after processSkipPlMode rotates the playlist; a gesture 40 s after it only
	 * skips.
	 */
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Recorded even when not playing, because processSkipPlMode only acts while the screen
			// is off.
			isScreenOff = true;
			if (mApp.getPlayerStatus() != MusicService.State.Playing)
				return;
			if ((System.currentTimeMillis() - lastScreenOn) < 4000) {
				// Screen turned off shortly after it was turned on: skip the song
				if (skipPlMode)
				{
					if ((System.currentTimeMillis() - lastSkipOperation) > 30000L)
						skipPlMode=false;
					else {
						lastSkipOperation = System.currentTimeMillis();
						mApp.skipPlayListRoundRobin();
					}					
				}
				processSkipRequest();
			}
		}
	};

	/**
	 * Starts at 0, so the first screen-off after the service starts is never taken for a quick
	 * on-off gesture.
	 */
	long lastScreenOn = 0;
	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			lastScreenOn = System.currentTimeMillis();
			isScreenOff = false;
		}
	};
	

	/**
	 * skipPlMode and lastSkipOperation together form a 30 s window, opened by processSkipPlMode
	 * and extended by each screen-off gesture inside it.
	 */
	boolean skipPlMode = false;
	long lastSkipOperation = 0L;
	boolean isScreenOff = false;
	/**
	 * Does nothing while the screen is on. While it is off, it opens the skip-playlist window and
	 * does the first rotation and skip at once.
	 */
	private void processSkipPlMode() {
		if (isScreenOff) {
			// Enters skip-playlist mode, so screen-off gestures in the next 30 s move on too.
			skipPlMode = true;
			lastSkipOperation = System.currentTimeMillis();
			// Move to the next play list round robin and skip to its next song
			mApp.skipPlayListRoundRobin();
			processSkipRequest();	
		}
	}
	
	private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passes the unlock event on under this service's own broadcast action.
			Intent newIntent = new Intent(MusicService.SCREENON);
			sendBroadcast(newIntent);
		}
	};
	
	private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The "state" extra is 0 when unplugged and 1 when plugged; -1 is the default when the
			// extra is missing.
			int headphonesState = intent.getIntExtra("state", -1);
			switch (headphonesState) {
				case 0: //disconnected
					// A pause when nothing is playing still records HeadPhone as the pause reason.
					processPauseRequest(PauseReason.HeadPhone);
					break;
				case 1: //connected
					// Resumes only a pause that unplugging caused, so a user pause stays in place
					// when headphones are plugged in.
					if (mPauseReason == PauseReason.HeadPhone 
							&& mApp.getPlayerStatus() == State.Paused)
						processResumeRequest();
					break;
				default:
					Log.e("********Headset", "I have no idea what the headset state is");
			}			
		}
	};
	
	/**
	 * Lets an unplug pause only after a plug-in has been seen, so the first sticky battery event,
	 * or repeated unplugged level updates, do not pause again.
	 */
	boolean lastPowerEventOn = false;
	private BroadcastReceiver powerOnOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		    // Values other than 0, AC and USB, such as -1 when the extra is missing, change
		    // nothing.
		    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			if (plugged == 0) {
		    	//Unplugged
		    	if (lastPowerEventOn && mApp.getPlayerStatus() == MusicService.State.Playing) {
					processPauseRequest(PauseReason.PowerOff);
					lastPowerEventOn = false;		    		
		    	}
		    } 
		    // Resumes only a pause that unplugging power caused, and arms the next unplug pause.
		    if (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB) {
		    	//Plugged
		    	
		    	if (mPauseReason == PauseReason.PowerOff && mApp.getPlayerStatus() == State.Paused) 
		    		processResumeRequest();
				lastPowerEventOn = true;
		    }
		}
	};
	
    /**
     * Each reading updates the previous and current values first. Two jolting readings in a row
     * reach executeShakeAction, and it keeps being called while jolts continue; a calm reading
     * resets detection.
     */
    @Override
	public void onSensorChanged(SensorEvent se) {
	  updateAccelParameters(se.values[0], se.values[1], se.values[2]);
	  if ((!shakeInitiated) && isAccelerationChanged()) {
	    shakeInitiated = true;
	  } else if ((shakeInitiated) && isAccelerationChanged()) {
		executeShakeAction();  
	  }
	  else if ((shakeInitiated) && (!isAccelerationChanged())) {
	    shakeInitiated = false;
	  }
	}
	  
	/**
	 * Needs at least two axes over 2.5 m/s² compared with the previous reading. For example,
	 * deltas of 3, 3 and 0 count; 3, 0 and 0 do not.
	 */
	private boolean isAccelerationChanged() {
	    float deltaX = Math.abs(xPreviousAccel - xAccel);
	    float deltaY = Math.abs(yPreviousAccel - yAccel);
	    float deltaZ = Math.abs(zPreviousAccel - zAccel);
	    return (deltaX > shakeThreshold && deltaY > shakeThreshold) 
	        || (deltaX > shakeThreshold && deltaZ > shakeThreshold)
	        || (deltaY > shakeThreshold && deltaZ > shakeThreshold);
	}
	  
	/**
	 * The first reading is copied into the previous values as well, so its deltas are zero and it
	 * cannot count as a jolt.
	 */
	private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel) {
	    if (firstUpdate) {
	      xPreviousAccel = xNewAccel;
	      yPreviousAccel = yNewAccel;
	      zPreviousAccel = zNewAccel;
	      firstUpdate = false;
	    }
	    else {
	      xPreviousAccel = xAccel;
	      yPreviousAccel = yAccel;
	      zPreviousAccel = zAccel;
	    }
	    xAccel = xNewAccel;
	    yAccel = yNewAccel;
	    zAccel = zNewAccel;
	}
	  
	// A detected shake currently triggers no action.
	private void executeShakeAction() {
	}
	  
	/**
	 * Accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor s, int i) {
	}
	
    /**
     * Previous and latest accelerometer readings, in m/s², updated by updateAccelParameters.
     */
    private float xPreviousAccel;
	private float yPreviousAccel;
	private float zPreviousAccel;
	private float xAccel;
	private float yAccel;
	private float zAccel;
	
	/**
	 * One entry per player created by createMediaPlayer, added in the same order to all three
	 * lists; they are typed as Object and cast only inside the version checks. Swapping players
	 * does not remove entries, and the lists are emptied only by releaseEqualizers.
	 */
	ArrayList<Object> equalizers = new ArrayList<Object>();
	ArrayList<Object> bassBoosters = new ArrayList<Object>();
	ArrayList<Object> virtualizers = new ArrayList<Object>();
	
	/**
	 * Attaches the three effects to the player's audio session with priority 0. The first time,
	 * the device defaults are read into the application; after that, the stored settings are
	 * applied, to every entry in the lists. An exception is logged, and the player then plays
	 * without some or all of the effects.
	 */
	private void createEqualizer(MediaPlayer player) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		       	android.media.audiofx.Equalizer eq = new android.media.audiofx.Equalizer(0, player.getAudioSessionId());
		    	android.media.audiofx.BassBoost b = new android.media.audiofx.BassBoost(0, player.getAudioSessionId());
		    	android.media.audiofx.Virtualizer v = new android.media.audiofx.Virtualizer(0, player.getAudioSessionId());

		    	equalizers.add(eq);
		    	bassBoosters.add(b);
		    	virtualizers.add(v);
		    	
		    	// On the first call the lists hold only this player's effects, which is what
		    	// saveEqualizers reads at index 0.
		    	if (!mApp.isEqualizerInitialized)
		    		saveEqualizers();
		    	else {
		    		updateEqualizer(EqualizerAction.Enable, (short)0);
		    		updateEqualizer(EqualizerAction.BassBoost, (short)0);
		    		updateEqualizer(EqualizerAction.Virtualizer, (short)0);
		    		// For the Band action, value is the band index; the level itself comes from
		    		// the application's bands array.
		    		for(short i =0; i<mApp.bands.length;i++)
		    			updateEqualizer(EqualizerAction.Band, i);
		    	}
		    }	  
		}
		catch(Exception ex) {
        	Log.e("MusicService", "Exception createEqualizer: "+ex.getMessage());
        }
	}
	
	/**
	 * Copies the first equalizer's band count, levels, level range, band labels and preset names
	 * into the application, together with the current strengths, and marks the settings
	 * initialized so later players reuse them instead of reading the defaults again.
	 */
	private void saveEqualizers() {
		try {		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    	android.media.audiofx.Equalizer eq = (android.media.audiofx.Equalizer)equalizers.get(0);
		    	android.media.audiofx.BassBoost b = (android.media.audiofx.BassBoost)bassBoosters.get(0);
		    	android.media.audiofx.Virtualizer v = (android.media.audiofx.Virtualizer)virtualizers.get(0);
		    	short num = eq.getNumberOfBands();
		    		    			    	
		    	short[] bands = new short[num];
		    	String[] bandNames = new String[num];
		    	for(short i=0; i<num; i++) {
		    		bands[i] = eq.getBandLevel(i);
		    		// Each band is labelled by the lower bound of its frequency range, which
		    		// Equalizer reports in milliHertz.
		    		bandNames[i] = milliHzToString(eq.getBandFreqRange(i)[0]);
		    	}	    	
		    	String[] presetNames = new String[eq.getNumberOfPresets()];
		    	for(short i=0; i<eq.getNumberOfPresets(); i++)
		    		presetNames[i] = eq.getPresetName(i);
		    	
		    	mApp.range = eq.getBandLevelRange();
		    	mApp.virtualizerStrength = v.getRoundedStrength();
		    	mApp.bands = bands;
		    	mApp.bandNames = bandNames;
		    	mApp.bassBoost = b.getRoundedStrength();
		    	mApp.presetNames = presetNames;
		    	mApp.isEqualizerInitialized = true;
		    }	  
		}
		catch(Exception ex) {
        	Log.e("MusicService", "Exception saveEqualizers: "+ex.getMessage());
        }    
	}
	
	/**
	 * Integer division truncates: 60000 gives "60Hz", 14000000 gives "14kHz", 1500000 gives
	 * "1kHz", and anything under 1000 gives an empty string.
	 */
	public String milliHzToString(int milliHz) {
        if (milliHz < 1000) return "";
        if (milliHz < 1000000) return (milliHz/1000) + "Hz";
        return (milliHz/1000000) + "kHz";
    }

	/**
	 * Sent as the serializable "Action" extra of ACTION_EQUALIZER; None matches no case in
	 * updateEqualizer, so it changes nothing.
	 */
	enum EqualizerAction {
		Preset,
		Band,
		BassBoost,
		Virtualizer,
		Balance,
		Enable,
		None,
	}
	
	/**
	 * Releases every effect object, then empties the lists, so a second call finds nothing left to
	 * release.
	 */
	private void releaseEqualizers() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	for(Object obj: equalizers)
	    		((android.media.audiofx.Equalizer)obj).release();
	    	for(Object obj: bassBoosters)
	    		((android.media.audiofx.BassBoost)obj).release();
	    	for(Object obj: virtualizers)
	    		((android.media.audiofx.Virtualizer)obj).release();
	    	equalizers.clear();
	    	bassBoosters.clear();
	    	virtualizers.clear();
	    	Log.e("==Service", "Equalizers given up...");
		}
	}
	
	/**
	 * New values come from the application object; value is read only as the band index. Preset
	 * applies the preset, then copies the resulting levels back into the application's bands so
	 * later Band calls and new players use them. Enable false also sets both players to full
	 * volume. A null action throws in the switch, and the exception is logged.
	 */
	private void updateEqualizer(EqualizerAction action, short value) {
		try {		
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
		    	switch(action) {
			    	case Band:
			    		for(Object obj: equalizers){
			    			android.media.audiofx.Equalizer e = (android.media.audiofx.Equalizer)obj;
			    			e.setBandLevel(value,mApp.bands[value]);
			    		}
			    		break;
		    		case Preset:
			    		for(Object obj: equalizers){
			    			android.media.audiofx.Equalizer e = ((android.media.audiofx.Equalizer)obj);
			    			e.usePreset(mApp.presetEq);
			    			// Every equalizer writes into the same shared array, so the levels of
			    			// the last one in the list are what remain.
			    			short[] bands = mApp.bands;
			    			for(short i =0; i<bands.length;i++)
			    				bands[i] = e.getBandLevel(i);
			    		}
			    		break;
			    	case Virtualizer:
			    		for(Object obj: virtualizers)
			    			((android.media.audiofx.Virtualizer)obj).setStrength(mApp.virtualizerStrength);
		    			break;
			    	case BassBoost:
			    		for(Object obj: bassBoosters)
			    			((android.media.audiofx.BassBoost)obj).setStrength(mApp.bassBoost);
		    			break;
			    	case Enable:
			    		for(Object obj: equalizers)
			    			((android.media.audiofx.Equalizer)obj).setEnabled(mApp.isEqualizerEnabled);
			    		for(Object obj: bassBoosters)
			    			((android.media.audiofx.BassBoost)obj).setEnabled(mApp.isEqualizerEnabled);
			    		for(Object obj: virtualizers)
			    			((android.media.audiofx.Virtualizer)obj).setEnabled(mApp.isEqualizerEnabled);
			    		if (mApp.isEqualizerEnabled) {
			    			if (mPlayer != null){
				    			mPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
			    			}
			    			if (mOldPlayer != null){
				    			mOldPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
			    			}
			    		}
	    				else {
	    					if (mPlayer != null){
	        					mPlayer.setVolume(1f,1f);
	    					}
	    					if (mOldPlayer != null){
	        					mOldPlayer.setVolume(1f,1f);
	    					}
	    				}
			    		break;
			    	// Balance applies the stored left and right volumes to both players, whether
			    	// or not the effects are enabled.
			    	case Balance:
						if (mPlayer != null){
							mPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
						}
						if (mOldPlayer != null){
							mOldPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
						}
						break;
			    }
		    }	  
		}
		catch(Exception ex) {
        	Log.e("MusicService", "Exception updateEqualizer: "+ex.getMessage());
        }
	}
}
