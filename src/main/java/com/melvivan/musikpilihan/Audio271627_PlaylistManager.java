/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread,
 * picking the job from each Intent's action string, and reports every outcome as a broadcast.
 * onHandleIntent hands loading to loadPlaylist and saving to savePlaylist, and expands the static
 * current playlist from string-array resources itself. setStatus records each step both in the
 * instance field and in private SharedPreferences, so other components can poll it through
 * getStatus and its helpers. A CANCEL action is handled in onStartCommand on the calling thread:
 * it flags the running loader or expander and stops the service. broadcastError reads the status
 * field, so setStatus must run before it.
 */
package com.melvivan.musikpilihan;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio271627_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; LOAD and EXPAND replace it on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
    
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent runs on the worker thread; cancelled is only ever set to true, so once
	 * a CANCEL arrives it stays set for the rest of this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio271627_PlaylistManager() {
		super("Audio271627_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * Reads the saved playlist through a new PlaylistLoader, stored in the loader field, and
	 * returns it only if it is fresh enough. Any other outcome returns null and leaves the reason
	 * in the status: STALE, NOT_FOUND, ERROR_LOADING, or the caller's LOADING when the loader was
	 * cancelled or failed without throwing.
	 */
	private Playlist loadPlaylist( String filename, long maxSecsOld ) {
		Playlist pl = null;
		
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {
			try {
				long currMillis = System.currentTimeMillis();
				loader.load( this, filename );
				
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					// a non-positive maximum age accepts any saved copy
					long diff = currMillis - loader.timestamp;
					// diff is currMillis minus the loader's timestamp, compared with maxSecsOld as
					// given; with the default 86,400,000, a timestamp 3,600,000 below currMillis
					// is FRESH, while a timestamp above currMillis gives a negative diff and is
					// STALE.
					if ( maxSecsOld <= 0 || ( diff >= 0 && diff <= maxSecsOld ) ) {
						pl = loader.toPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
					} else {
						// A stale copy is never converted, so the method returns null and the
						// caller broadcasts PLAYLIST_NOT_LOADED carrying STALE.
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch( FileNotFoundException fnfe )
			{
				// FileNotFoundException is caught before its superclass IOException so that a
				// missing file gets its own status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException ioe )
			{
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return pl;
	}
	
	static void setCurrentPlaylist( Playlist pl ) { currentPlaylist = pl; }
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast. Otherwise it writes the playlist through a new PlaylistLoader, which replaces the
	 * loader field, and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist( Playlist pl, String filename ) {
		if ( pl == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			// While the status is SAVING, onDestroy does not mark this loader cancelled.
			setStatus( PlaylistStatus.SAVING );
			
			loader = new Playlist.PlaylistLoader( pl );
			if ( loader != null ) {
				try {
					loader.save( this, filename );
					
					setStatus( PlaylistStatus.SAVED );
					
					Intent savedIntent = new Intent();
					savedIntent.setAction( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_SAVED" );
					savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					savedIntent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
					sendBroadcast( savedIntent );
				} catch( IOException ioe )
				{
					ioe.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}
	
	/**
	 * The status is kept in two places: the volatile field serves this instance's own checks and
	 * broadcasts, and the preference file under the key STATUS serves getStatus in other
	 * components.
	 */
	private void setStatus( PlaylistStatus stat ) {
		status = stat;

        SharedPreferences prefs = getSharedPreferences( "com.melvivan.musikpilihan.Audio271627.PlaylistManager", 0 );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( "STATUS", stat.name() );
                // commit writes synchronously, so the new status is stored before the job moves to
                // its next step.
                editor.commit();
            }
        }
	}
	
	/**
	 * The error broadcast always carries the current status name; the filename and playlist id are
	 * added only when non-null, so receivers must treat both as optional.
	 */
	private void broadcastError( String filename, String plid ) {
		Intent intent = new Intent();
		intent.setAction( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null ) {
			intent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
		}
		if ( plid != null ) {
			intent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", plid );
		}
		
		sendBroadcast( intent );
	}
	
	/**
	 * Reads back the name stored by setStatus and returns UNKNOWN if nothing has been stored;
	 * valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus( ContextWrapper wrapper ) {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = wrapper.getSharedPreferences( "com.melvivan.musikpilihan.Audio271627.PlaylistManager", 0 );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            stat = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        
        return stat;
    }
	
	/**
	 * These helpers report the last stored status, not whether a worker is running now; for
	 * example, a load that fails without throwing or being cancelled leaves LOADING stored.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper wrapper ) {
        PlaylistStatus stat = getStatus( wrapper );
        return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
    }
	
	static boolean isExpanding( ContextWrapper wrapper ) {
        return getStatus( wrapper ) == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
        PlaylistStatus stat = getStatus( wrapper );
        return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// The SAVING check leaves a save in progress uncancelled, while any pending or running
    	// load and any pending or running expansion is cancelled as the service goes down.
    	if ( status != PlaylistStatus.SAVING && loader != null &&
    		( loader.isPending() || loader.isRunning() ) ) {
    		loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
    	}
    	if ( expander != null &&
    		( expander.isPending() || expander.isRunning() ) ) {
    		expander.cancel();
    	}
    	
    	super.onDestroy();
    }
    
	/**
	 * Runs on the worker thread, one Intent at a time. LOAD, EXPAND and SAVE each store a starting
	 * status first so pollers see the work in progress. CANCEL does nothing here because
	 * onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.LOAD".equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				
				String filename = intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" );
				// The default age limit is 24*60*60*1000 = 86,400,000, one day in milliseconds,
				// and it is passed straight to loadPlaylist.
				long maxSecsOld = intent.getLongExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000 );
				
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					final Playlist loadedPlaylist = loadPlaylist( filename, maxSecsOld );
				
					// Cancellation wins over a result: even if a playlist was loaded, a CANCEL
					// seen during the load reports CANCELLED_LOADING and leaves currentPlaylist
					// unchanged.
					if ( cancelled ||
						 ( loader != null && loader.isCancelled() ) ||
						 ( expander != null && expander.isCancelled() ) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( loadedPlaylist != null ) {
						if ( loadedPlaylist != null ) {
							Intent loadedIntent = new Intent();
							loadedIntent.setAction( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							// The shared playlist is replaced before the broadcast is sent, so a
							// receiver that calls getCurrentPlaylist sees the new one.
							currentPlaylist = loadedPlaylist;
							loadedIntent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( loadedIntent );
						}
					} else {
						// Reached when loadPlaylist returned null without a cancellation; the
						// STATUS extra tells receivers why, such as NOT_FOUND, STALE or
						// ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						notLoadedIntent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.STATUS", status.name() );
						notLoadedIntent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( notLoadedIntent );
					}
				}
			} else if ( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.EXPAND".equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				
				// Expansion works on a snapshot of the shared playlist taken here, and keeps its
				// id for later broadcasts.
				final Playlist playlist = currentPlaylist;
				if ( playlist != null ) {
					final String plid = playlist.id;
					
					int filesArrayId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILES_RES_ID", 0 );
					int titlesArrayId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.TITLES_RES_ID", 0 );
					int descriptionsArrayId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
					int extensionsArrayId = intent.getIntExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
					
					String filename = intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" );
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
					// a filename that is not empty. If the filename is missing but the flag is
					// set, the job still reaches savePlaylist, which reports ERROR_SAVING.
					boolean savePlaylist = ( "".equals( filename ) || !intent.getBooleanExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false ) ) ? false : true;
					
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] fileExtensions = null;
					final Resources res;
					
					final Playlist expandedPlaylist;
					// A CANCEL that arrived before expansion started returns at once after its
					// error broadcast, skipping the checks below.
					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );
						return;
					} else if ( playlist == null || ( res = getResources() ) == null ) {
						expandedPlaylist = null;
					} else if ( ( expander = new Playlist.PlaylistExpander( playlist.id, playlist.name ) ) == null ) {
						expandedPlaylist = null;
					} else {
						// Each resource id must name a string-array. The four arrays go to the
						// expander in this order, together with the snapshot's description,
						// author, category and version, and build produces the new playlist.
						files = res.getStringArray( filesArrayId );
						titles = res.getStringArray( titlesArrayId );
						descriptions = res.getStringArray( descriptionsArrayId );
						fileExtensions = res.getStringArray( extensionsArrayId );
						
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.version = playlist.version;
						expandedPlaylist = expander.expand( files, titles, descriptions, fileExtensions ).build();
					}
					
					// Cancellation is checked before the result, so a playlist built by a
					// cancelled expansion is dropped.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, plid );
					} else if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						if ( expandedPlaylist != null ) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
							expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
							
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
							sendBroadcast( expandedIntent );
						}
						
						// Saving runs only after the EXPANDED broadcast and writes the expanded
						// playlist, so a failed save does not undo the expansion.
						if ( savePlaylist ) {
							savePlaylist( expandedPlaylist, filename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, plid );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			} else if ( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.SAVE".equals( action ) ) {
				// SAVE writes whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );
				savePlaylist( currentPlaylist, intent.getStringExtra( "com.melvivan.musikpilihan.PlaylistManager.extra.FILENAME" ) );
			} else if ( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.CANCEL".equals( action ) ) {
			}
		}
	}
	
    /**
     * Runs on the main thread before the Intent is queued, which lets a CANCEL reach a job already
     * running on the worker thread.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();

            if ( "com.melvivan.musikpilihan.Audio271627.PlaylistManager.action.CANCEL".equals( action ) ) {
				// onHandleIntent reads this flag between steps, while the loader and expander are
				// flagged directly so that their isCancelled checks report the cancel.
				cancelled = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
			
				// The CANCEL Intent still goes to super below; if it reaches onHandleIntent, it
				// matches the empty CANCEL branch and does nothing.
				stopSelf();
            }
        }
		
        return super.onStartCommand( intent, flags, startId );
    }
}
