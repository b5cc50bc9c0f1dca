/*
 * Runs playlist jobs in the background, driven by the intent actions LOAD, EXPAND, SAVE and
 * CANCEL. onHandleIntent handles each queued action on the service's worker thread: it calls
 * loadPlaylist or savePlaylist or builds an expanded playlist, then reports the outcome as a
 * broadcast. Each step records a PlaylistStatus through setStatus, which also stores it in
 * SharedPreferences, so the static getStatus and is… helpers can read progress from any Context. A
 * loaded or expanded result goes into the static currentPlaylist, which EXPAND and SAVE work on. A
 * LOAD or a setCurrentPlaylist call must therefore come before them.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271476_PlaylistManager extends IntentService
{
    /**
     * Only a CANCEL intent in onStartCommand sets this. That code runs on the main thread while
     * onHandleIntent runs on the worker thread, and volatile makes the write visible to the
     * worker's checks.
     */
    private volatile boolean cancelled;
    /**
     * Each loadPlaylist and savePlaylist call replaces this loader. onStartCommand and onDestroy
     * read it from the main thread to mark the running job cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the expander from the most recent EXPAND and keeps it afterwards. A later LOAD
     * therefore still consults its cancelled state.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status. Error broadcasts and PLAYLIST_NOT_LOADED report its name,
     * and onDestroy reads it to leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Shared by every instance of the service and by static callers. It is set on a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    public Audio271476_PlaylistManager() {
        super( "Audio271476_PlaylistManager" );
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    /**
     * Returns the parsed playlist only when the load finished without cancel or failure and the
     * file's timestamp passes the age check. Otherwise it returns null with status STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader was cancelled or failed without throwing, the
     * status is left unchanged.
     */
    private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if( playlistFile != null ) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // yield NOT_FOUND rather than ERROR_LOADING.
            try {
                // now is taken before load, so time spent reading the file does not add to its
                // age.
                final long now = System.currentTimeMillis();
                playlistFile.load( this, filename );
                if( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
                    // if we were cancelled or ended with an error, don't parse the playlist
                }
                else {
                    // Example with the one-day default: a file stamped 30 hours ago gives diff =
                    // 108000000 > 86400000, so it is STALE. A timestamp ahead of the clock makes
                    // diff negative, which is also STALE. A maxAgeMillis of 0 or less turns the
                    // check off.
                    final long diff = now - playlistFile.timestamp;
                    if( maxAgeMillis > 0 && ( diff < 0 || diff > maxAgeMillis ) ) { // too old, or dated in the future
                        setStatus( PlaylistStatus.STALE );
                    }
                    else {
                        playlist = playlistFile.toPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            }
            catch( FileNotFoundException e ) { setStatus( PlaylistStatus.NOT_FOUND ); }
            catch( IOException e ) { e.printStackTrace(); setStatus( PlaylistStatus.ERROR_LOADING ); }
        }
        return playlist;
    }
    
    /**
     * Reads the stored status rather than the field, so it works from any Context whether or not
     * the service is running. It returns UNKNOWN until something has been stored. setStatus stores
     * an enum constant's name(), which valueOf maps back.
     */
    static PlaylistStatus getStatus( final ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preference file name differs from the one Audio271487_PlaylistManager uses, so the
        // two services keep separate statuses.
        final SharedPreferences prefs = context.getSharedPreferences( "com.melvivan.musikpilihan.Audio271476.PlaylistManager", MODE_PRIVATE );
        if( prefs != null && prefs.contains( "STATUS" ) )
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        return status;
    }
    static void setCurrentPlaylist( final Playlist playlist ) { currentPlaylist = playlist; }
    
    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename. A null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist( final Playlist playlist, final String filename ) {
        if( playlist != null && filename != null && !"".equals( filename ) ) {
            setStatus( PlaylistStatus.SAVING );
            playlistFile = new Playlist.PlaylistLoader( playlist );
            if( playlistFile == null )
                return; // this should never happen, so if it does just dissapear
            try {
                playlistFile.save( this, filename );
                setStatus( PlaylistStatus.SAVED );
                final Intent intnt = new Intent();
                intnt.setAction( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                intnt.addCategory( Intent.CATEGORY_DEFAULT );
                intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
                sendBroadcast( intnt );
                // Returning here skips the error path below, which every other way out of the if
                // block reaches.
                return;
            }
            catch( IOException e ) { e.printStackTrace(); /* falls through */ }
        }
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
    }
    
    /**
     * Updates both the field and the stored copy. commit() writes synchronously on the calling
     * thread, so a following getStatus call sees the new value.
     */
    private void setStatus( final PlaylistStatus status ) {
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences( "com.melvivan.musikpilihan.Audio271476.PlaylistManager", MODE_PRIVATE );
        if( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString( "STATUS", status.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * The STATUS extra comes from the field, so callers set the failing status first and then call
     * this.
     */
    private void broadcastError( final String filename, final String playlistId ) {
        final Intent intnt = new Intent();
        intnt.setAction( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.ERROR" );
        intnt.addCategory( Intent.CATEGORY_DEFAULT );
        intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name() );
        if( filename != null ) intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
        if( playlistId != null ) intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        sendBroadcast( intnt );
    }
    
    /**
     * True between the start of an EXPAND and its outcome, as recorded by setStatus.
     */
    static boolean isExpanding( final ContextWrapper context ) { return getStatus( context ) == PlaylistStatus.EXPANDING; }
    /**
     * Lets callers see whether either a load or an expansion is in progress, from the stored
     * status.
     */
    static boolean isLoadingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status_ = getStatus( context );
        return status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Lets callers see whether either a save or an expansion is in progress, from the stored
     * status.
     */
    static boolean isSavingOrExpanding( final ContextWrapper context ) {
        final PlaylistStatus status_ = getStatus( context );
        return status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * A load that is pending or running is marked CANCELLED and a running expander is cancelled.
     * Loader cancellation is skipped while status is SAVING, so a save in progress is not marked
     * cancelled.
     */
    @Override
    public void onDestroy() {
        if( status != PlaylistStatus.SAVING && playlistFile != null && ( playlistFile.isRunning() || playlistFile.isPending() ) )
            playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;

        if( expander != null && ( expander.isRunning() || expander.isPending() ) )
            expander.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( final Intent intent ) {
        Playlist playlist;
        if( intent != null ) {
            final String action = intent.getAction();
            if( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.LOAD".equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" );
                // defaults to one day
                final long maxAgeMillis = intent.getLongExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if( filename != null && !"".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAgeMillis );
                    // Cancellation is checked before the result, so a playlist that loaded just as
                    // CANCEL arrived is dropped and reported as CANCELLED_LOADING.
                    if( cancelled || ( playlistFile != null && playlistFile.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                    else if( playlist != null ) {
                        if( playlist != null ) {
                            final Intent intnt = new Intent();
                            intnt.setAction( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            intnt.addCategory( Intent.CATEGORY_DEFAULT );
                            // currentPlaylist is updated before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( intnt );
                        }
                    }
                    else {
                        // Reached when loadPlaylist returned null without a cancel. The STATUS
                        // extra tells why: STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without throwing.
                        final Intent intnt = new Intent();
                        intnt.setAction( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        intnt.addCategory( Intent.CATEGORY_DEFAULT );
                        intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name() );
                        intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( intnt );
                    }
                }
                else {
                    // A null or empty filename never reaches the loader.
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            }
            else if( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.EXPAND".equals( action ) ) {
                // EXPAND rebuilds currentPlaylist from four string-array resources whose IDs come
                // in the intent. It copies the current playlist's id, name, description, author,
                // version and category onto the expander.
                setStatus( PlaylistStatus.EXPANDING );
                playlist = currentPlaylist;
                if( playlist != null ) {
                    // The id is kept so that error broadcasts can name the playlist after the
                    // local variable has been replaced or set to null.
                    final String playlistId = playlist.id;
                    // Each of the four IDs must name a string-array resource for getStringArray to
                    // succeed. Each one defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", 0 );
                    final int titlesResId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    final int descriptionsResId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    final int trackTypesResId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String filename = intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" );
                    // A missing filename still passes the empty-string test; savePlaylist then
                    // rejects it and reports ERROR_SAVING.
                    final boolean savePlaylist =
                        !"".equals(filename) && intent.getBooleanExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    
                    // A CANCEL that arrived before expansion starts ends the job here, before any
                    // resources are read.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                        return;
                    }
                    else if( playlist != null ) {
                        Resources res = getResources();
                        if( res != null ) {
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if( expander != null ) {
                                final String[] filenames = res.getStringArray( filesResId );
                                final String[] titles = res.getStringArray( titlesResId );
                                final String[] descriptions = res.getStringArray( descriptionsResId );
                                final String[] trackTypes = res.getStringArray( trackTypesResId );
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.version = playlist.version;
                                expander.category = playlist.category;
                                playlist = expander.expand( filenames, titles, descriptions, trackTypes ).build();
                            }
                            else
                                playlist = null;
                        }
                        else
                            playlist = null;
                    }

                    // This is checked before the result, so a cancel during expand wins over a
                    // built playlist.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                    else if( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        if( playlist != null ) {
                            final Intent intnt = new Intent();
                            intnt.setAction( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            intnt.addCategory( Intent.CATEGORY_DEFAULT );
                            // The expanded playlist replaces currentPlaylist before receivers are
                            // told.
                            currentPlaylist = playlist;
                            intnt.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                            sendBroadcast( intnt );
                        }
                        // The save runs after the PLAYLIST_EXPANDED broadcast and then sends its
                        // own status and broadcast.
                        if( savePlaylist ) {
                            savePlaylist( playlist, filename );
                        }
                    }
                    else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistId );
                    }
                }
                else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            }
            else if( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.SAVE".equals( action ) ) {
                // Saves currentPlaylist. savePlaylist reports ERROR_SAVING when that playlist is
                // null or the filename is missing.
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( currentPlaylist, intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" ) );
            }
            else if( "com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.CANCEL".equals( action ) ) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand( final Intent intent, final int flags, final int startId ) {
        if( intent != null && "com.melvivan.musikpilihan.Audio271476.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
            cancelled = true;
            if( playlistFile != null ) playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            if( expander != null ) expander.cancel();
            stopSelf();
        }
        return super.onStartCommand( intent, flags, startId );
    }
}
