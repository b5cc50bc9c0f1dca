/*
 * Runs an Android service that tracks audio files cached per URI and coordinates their download
 * and deletion, and the saving and loading of that record to named files. Work is handed to
 * FileDownloader, AudioCacheSaver and AudioCacheLoader through startService, and their results
 * come back as broadcasts to three inner receivers. Those receivers update the map and
 * re-broadcast AudioCache events for the rest of the app. Commands arrive as start intents in
 * onStartCommand or as direct calls on the bound service. Switching caches saves the loaded one
 * first and loads the requested file once that save ends, with loadingFile, savingFile and
 * pendingFile carrying this state between callbacks.
 */
package com.melvivan.musikpilihan;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melvivan.musikpilihan.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as a CacheSession by forwarding each call to the map held in cache, and falls back to empty
 * or false defaults once onDestroy has set cache to null.
 */
public class AudioCacheService extends Service implements CacheSession {
  private FileDownloaderReceiver downloaderReceiver; 
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Name of the file whose contents are in cache. Empty means nothing has been loaded yet, so
   * selectCache loads directly and the save in onDestroy does nothing.
   */
  private String loadedFile = "";
  // Cache file to load once the current cache has been saved.
  private String pendingFile = "";
  /**
   * Optional outside listener, told of every status change in whichever map is current.
   */
  private CacheSession.CacheListener listener;
  private boolean loading;
  /**
   * Name of the load in flight, or empty. loadCache drops a second request for this name, and the
   * loader receiver ignores results for any other name.
   */
  private String loadingFile;
  /**
   * Name of the save in flight, or empty. Results for other names are ignored, and saveCache skips
   * a repeat request for this one.
   */
  private String savingFile;
  private boolean saving;
  /**
   * Starts as an empty map, is replaced by the map received on a successful load, and is set to
   * null in onDestroy.
   */
  private CacheSession cache = new AudioCacheMap();
  
  private final Handler handler = new Handler();
  
  /**
   * Turns FileDownloader broadcasts into cache status changes. A URI that is not already in the
   * map is ignored, so only items this cache tracks are changed.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      // DOWNLOADING is tested in its own if rather than in the chain below, but an intent has one
      // action, so at most one branch runs.
      if ("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (cache.containsItem(uri)) {      
            String path = intent.getStringExtra("com.melvivan.musikpilihan.extra.TO_PATH");
            cache.setStatus(uri, CacheState.DOWNLOADING);
            sendDownloadingBroadcast(uri, path);
          }
        }
      }
      if ("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (cache.containsItem(uri)) {            
            String path = intent.getStringExtra("com.melvivan.musikpilihan.extra.TO_PATH");
            // Marks the item as present on disk and relays the result with the autoplay flag the
            // downloader sent back.
            cache.setDownloaded(uri, true);
            cache.setStatus(uri, CacheState.DOWNLOADED);
            boolean autoplay = intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
            sendAutoPlayBroadcast(uri, path, autoplay);
          }
        }
      } else if ("com.melvivan.musikpilihan.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (cache.containsItem(uri)) {            
            cache.setStatus(uri, CacheState.CANCELLED);
          }
        }              
      } else if ("com.melvivan.musikpilihan.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
        if (uri != null && uri.length() > 0) {
          if (cache.containsItem(uri)) {           
            cache.setStatus(uri, CacheState.ERROR);
            String message = intent.getStringExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE");
            // A non-empty message from the downloader is forwarded; otherwise the generic error
            // with an empty FILE extra is sent.
            if (message != null && message.length() > 0) {
              sendErrorBroadcast(message);
            } else {
              sendErrorBroadcast();          
            }
          }
        }            
      }
    }
  }
  
  /**
   * Ends a save started by saveCache. SAVED, CANCELLED and ERROR all clear the save state and then
   * start any pending load, so a switch requested through selectCache still goes ahead when the
   * save was cancelled or failed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.SAVED".equals(action)) {   
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          sendSavedBroadcast(filename);
          saving = false;
          savingFile = "";
          // loadCache already clears pendingFile when the names match, so clearing it again
          // afterwards is harmless.
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      } else if ("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) { 
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          sendCancelledBroadcast(filename);
          saving = false;
          savingFile = "";
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }     
      } else if ("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(savingFile)) {
          sendErrorBroadcast();
          saving = false;
          savingFile = "";     
          if (pendingFile != null && pendingFile.length() > 0) {
            loadCache(pendingFile);
            pendingFile = "";
          }
        }
      }
    }
  }
  
  /**
   * Ends a load started by loadCache. Results are matched against loadingFile, so a load whose
   * name was replaced by a newer request is ignored.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.LOADED".equals(action)) {  
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          loadedFile = filename;
          // The received map replaces the current one outright, so items held only in the previous
          // map are dropped here. This is why selectCache saves the loaded map before loading
          // another.
          cache = (AudioCacheMap) intent.getParcelableExtra("com.melvivan.musikpilihan.extra.AUDIO_CACHE");
          if (filename.equals(pendingFile)) {
            pendingFile = "";
          } 
          // The forwarding listener from onCreate is attached to the replaced map, so an
          // equivalent one is attached to the new map. Without it, status changes in the loaded
          // cache would be neither broadcast nor passed to listener.
          cache.setListener(new CacheListener() { 
            @Override
            public final void onStatusChanged(String fileName, CacheState status) {
              sendStatusBroadcast(fileName, status);
              if (listener != null) {               
                listener.onStatusChanged(fileName, status);
              }
            }
          });
          sendLoadedBroadcast(filename);
          loading = false;
          loadingFile = "";
        }
      } else if ("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) { 
        // On cancel or error, the previous map and loadedFile stay in place and only the in-flight
        // load is cleared.
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          sendCancelledBroadcast(filename);
          loading = false;
          loadingFile = "";
        }     
      } else if ("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
        if (filename != null && filename.equals(loadingFile)) {
          sendErrorBroadcast();
          loading = false;
          loadingFile = "";    
        }
      }
    }
  }
  
  /**
   * Starts AudioCacheLoader, whose result is handled by AudioCacheLoaderReceiver. Only the name
   * already loading is deduplicated, so the file already loaded can be loaded again. Asking for a
   * different name during a load overwrites loadingFile, so the earlier load's result is then
   * ignored.
   */
  final void loadCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(loadingFile)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        if (filename.equals(pendingFile))
          pendingFile = "";
      }
    }
  }
    
  /**
   * Hands the whole map to AudioCacheSaver as a parcelable extra. The result comes back to
   * AudioCacheSaverReceiver, which clears savingFile.
   */
  private void saveCache(String filename) {
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(savingFile)) { 
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.melvivan.musikpilihan.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
        saving = true;
        savingFile = filename;
        startService(intent);
      }
    }
  }  
  
  /**
   * Dispatches each start intent by its action. SAVE_CACHE and LOAD_CACHE fall back to the default
   * file name when none is given. START_NOT_STICKY means the system does not recreate the service
   * after killing it unless start intents are pending.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals("com.melvivan.musikpilihan.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.melvivan.musikpilihan_cache.dat";
      }
      saveCache(filename);
    } else if (action.equals("com.melvivan.musikpilihan.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.melvivan.musikpilihan.extra.FILENAME");
      if (filename == null || filename.length() == 0) {
        filename = "com.melvivan.musikpilihan_cache.dat";
      }
      loadCache(filename);
    } else if (action.equals("com.melvivan.musikpilihan.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (action.equals("com.melvivan.musikpilihan.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.melvivan.musikpilihan.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", false);
      // The boolean from downloadFile is dropped here, so a start-intent caller learns the outcome
      // only from the broadcasts.
      downloadFile(uri, overwrite, autoplay);        
    } else if (action.equals("com.melvivan.musikpilihan.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.melvivan.musikpilihan.extra.FROM_URI");
      deleteItem(uri);
    } 
    return START_NOT_STICKY;
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when clients bind again
    // after all of them have unbound.
    return true;
  }
 
  @Override
  public void onCreate() {
    // cache is already set by its initializer, so it is replaced here only when it is null or the
    // shared EMPTY instance.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }
    
    // Every status change is both broadcast as STATUS_CHANGE and passed to the listener set
    // through setListener.
    cache.setListener(new CacheListener() {     
        @Override
        public final void onStatusChanged(String fileName, CacheState status) {
          sendStatusBroadcast(fileName, status);
          if (listener != null) {
            listener.onStatusChanged(fileName, status);
          }
        }
    });
    
    // Listens for all four FileDownloader outcomes. The receiver stays registered until onDestroy.
    if (downloaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADED");
      intentFilter.addAction("com.melvivan.musikpilihan.FileDownloader.broadcast.DOWNLOADING");
      intentFilter.addAction("com.melvivan.musikpilihan.FileDownloader.broadcast.CANCELLED");
      intentFilter.addAction("com.melvivan.musikpilihan.FileDownloader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, intentFilter);
      }
    }
    
    if (saverReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.SAVED");
      intentFilter.addAction("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.CANCELLED");
      intentFilter.addAction("com.melvivan.musikpilihan.AudioCacheSaver.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, intentFilter);
        // Save state is reset when its receiver is registered, since no save result could have
        // been received before this point.
        saving = false;
        savingFile = "";
      }
    }
    
    if (loaderReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.LOADED");
      intentFilter.addAction("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.CANCELLED");
      intentFilter.addAction("com.melvivan.musikpilihan.AudioCacheLoader.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, intentFilter);
        loading = false;
        loadingFile = "";
      }
    }      
  }
  
  /**
   * On API 33 and later the receivers are registered as not exported, so broadcasts from other
   * apps do not reach them. Earlier versions have no such flag and use the plain overload.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, intentFilter);
    }
  }
  
  /**
   * Unregisters the receivers and then saves the loaded cache. Because savingFile was just
   * cleared, saveCache is not skipped, but its SAVED result can no longer be received. If no cache
   * was ever loaded, loadedFile is empty and nothing is saved.
   */
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
      
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      savingFile = "";
    }
    
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      loadingFile = "";
    }
    
    saveCache(loadedFile);     
    if (cache != null) {
      cache.setListener(null);
    }
    // From here on, the CacheSession methods return their defaults, and downloadFile and
    // deleteItem return false.
    cache = null;
  }
    
  @Override
  public final void setListener(CacheListener cacheListener) {
    listener = cacheListener;
  }
  
  @Override
  public final CacheItem getItem(String fileName) {
    // Each getter returns an empty string, false, NONE or an empty item when cache is null, so no
    // call here dereferences a null map.
    return cache != null ? cache.getItem(fileName) : CacheItem.empty();
  }
  
  @Override
  public final boolean containsItem(String fileName) {
    return cache != null ? cache.containsItem(fileName) : false;    
  }  
  
  @Override
  public final boolean isCached(String fileName) {
    return cache != null ? cache.isCached(fileName) : false;    
  }
  
  @Override
  public final CacheState getStatus(String fileName) {
    return cache != null ? cache.getStatus(fileName) : CacheState.NONE;    
  }
  
  @Override
  public final void setProgress(String fileName, int progress) {
    if (cache != null) {
      cache.setProgress(fileName, progress);
    }
  }
  
  @Override
  public final void setItem(String fileName, int status, CacheState progress) {
    if (cache != null) {
      cache.setItem(fileName, status, progress);
    }  
  }
  
  @Override
  public final void setStatus(String fileName, CacheState status) {
    if (cache != null) {
      cache.setStatus(fileName, status);
    }  
  }
  
  @Override
  public final String getLocalPath(String fileName) {
    return cache != null ? cache.getLocalPath(fileName) : "";    

  }
  
  @Override
  public final String getDisplayName(String fileName) {
    return cache != null ? cache.getDisplayName(fileName) : "";    
  }
  
  @Override
  public final String createLocalPath(String uri) {
    return cache != null ? cache.createLocalPath(uri) : "";    
  }
  
  @Override
  public final void setFilePath(String fileName, String path) {
    if (cache != null) {
      cache.setFilePath(fileName, path);
    }    
  }
  
  @Override
  public final void setDownloaded(String fileName, boolean flag) {
    if (cache != null) {
      cache.setDownloaded(fileName, flag);
    }    
  }
  
  @Override
  public final String getCacheDirectory() {
    return cache != null ? cache.getCacheDirectory() : "";    
  }
  
  /**
   * All three error forms use the AudioCache ERROR action. This one sends an empty FILE extra, the
   * next puts the message text in FILE, and the two-argument form puts the text in ERROR_MESSAGE
   * and the name in FILE.
   */
  final void sendErrorBroadcast() {
   Intent intent = new Intent();
   intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.ERROR");
   intent.addCategory(Intent.CATEGORY_DEFAULT);
   intent.putExtra("com.melvivan.musikpilihan.extra.FILE", "");
   sendBroadcast(intent);
  }
    
  final void sendErrorBroadcast(final String message) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FILE", message);
    sendBroadcast(intent);
  } 
  
  final void sendErrorBroadcast(final String fileName, final String message) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.melvivan.musikpilihan.extra.FILE", fileName);
    sendBroadcast(intent);
  }
  
  final void sendLoadedBroadcast(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
    sendBroadcast(intent);
  }
  
  final void sendCancelledBroadcast(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
    sendBroadcast(intent);   
  }
  
  final void sendSavedBroadcast(final String filename) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FILENAME", filename);
    sendBroadcast(intent);   
  }
  
  /**
   * The status travels as the enum constant's name, which a receiver can turn back into a
   * CacheState with valueOf.
   */
  final void sendStatusBroadcast(final String fileName, CacheState status) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);   
    intent.putExtra("com.melvivan.musikpilihan.extra.STATUS", status.name());
    intent.putExtra("com.melvivan.musikpilihan.extra.FILE", fileName);
    sendBroadcast(intent);   
  }  
  
  final void sendDownloadingBroadcast(final String fileName, String path) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADING");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", fileName);
    intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", path);
    sendBroadcast(intent);
  }
  
  /**
   * Relays a finished download under the AudioCache DOWNLOADED action, with the downloader's path
   * and autoplay flag.
   */
  final void sendAutoPlayBroadcast(final String fileName, String path, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);   
    intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", fileName);
    intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", path);
    intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY",autoplay);        
    sendBroadcast(intent);   
  }  
  
  /**
   * Carries the same extras as the DOWNLOADED broadcast, so a receiver can handle a cache hit the
   * way it handles a finished download.
   */
  final void sendAlreadyInCacheBroadcast(final String fileName, String path, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.ALREADY_IN_CACHE");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", fileName);
    intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", path);
    intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", autoplay);
    sendBroadcast(intent);
  }
  
  final void sendDeletedBroadcast(final String fileName, String path) {
    Intent intent = new Intent();
    intent.setAction("com.melvivan.musikpilihan.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", fileName);
    intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", path);
    sendBroadcast(intent);
  }
  
  /**
   * Returns false when there is no cache, the URI is empty, CacheSettings.canDownload() is false
   * or the URI is not cached. Otherwise it returns true, including for a cached entry with an
   * empty path, where nothing changes. When a delete is started, the outcome arrives later as a
   * DELETED or ERROR broadcast.
   */
  public final boolean deleteItem(final String uri) {
    boolean retval = true;
    if (cache != null) {
      if (uri != null && uri.length() > 0) {
        if (CacheSettings.canDownload()) {
          if (cache.isCached(uri)) {
            final String path = cache.getLocalPath(uri);        
            if (path != null && path.length() > 0) {
              File file = new File(path);
              if (file.exists()) {
                // The callback checks cache again before using it, because onDestroy sets cache to
                // null.
                new DeleteTask(new DeleteTask.DeleteCallback() {         
                  @Override
                  public void onComplete(boolean success) {
                    if (success) {
                      if (cache != null) {
                        cache.setDownloaded(uri, false);
                        cache.setStatus(uri, CacheState.READY);
                      }
                      sendDeletedBroadcast(uri, path);              
                    } else {
                      // Failure is reported with the URI and a localized message built from the
                      // path.
                      sendErrorBroadcast(uri, getString(R.string.unable_to_delete_file, path));
                    }
                 }
               }).execute(path);
              } else {
                // When the file is already gone, the entry is reset to not downloaded and READY at
                // once, without a DELETED broadcast.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheState.READY);                  
              }
            } 
          } else {
            retval = false;
          }
        } else {
          retval = false;
        }
      } else {
          retval = false;
      }
    } else {
        retval = false;
    }
    return retval;
 }   
  
 /**
  * Returns true once the file is found in the cache or the download is handed to FileDownloader,
  * not when the download finishes. Progress and results come back through FileDownloaderReceiver.
  * Returns false when there is no cache, the URI is empty, or CacheSettings.canDownload() is
  * false.
  */
 public final boolean downloadFile(final String uri, final boolean overwrite, final boolean autoplay) {
   boolean retval = true;
   if (cache != null)  {
     if (uri != null && uri.length() > 0) {
       // A cached file that still exists is reported instead of downloaded again.
       if (!overwrite && cache.isCached(uri)) {
         String path = cache.getLocalPath(uri);
         // A cached entry whose file has since been removed from disk falls through and is
         // downloaded again.
         if (new File(path).exists()) {
           cache.setStatus(uri, CacheState.READY);
           sendAlreadyInCacheBroadcast(uri, path, autoplay);
           return retval;
         }
       }
       if (CacheSettings.canDownload()) {
         // The item is QUEUED before the downloader starts. FileDownloaderReceiver later moves it
         // to DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
         cache.setStatus(uri, CacheState.QUEUED);
         (new File(cache.getCacheDirectory())).mkdirs();
         // The map creates the destination path and stores it on the item. TO_PATH is then read
         // back through getLocalPath.
         String to_path = cache.createLocalPath(uri);
         cache.setFilePath(uri, to_path);
         Intent intent = new Intent(this, FileDownloader.class);
         intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", uri);
         intent.putExtra("com.melvivan.musikpilihan.extra.TO_PATH", cache.getLocalPath(uri));
         intent.putExtra("com.melvivan.musikpilihan.extra.ACCEPT_HEADER", "audio/*");
         intent.putExtra("com.melvivan.musikpilihan.extra.AUTOPLAY", autoplay);
         intent.putExtra("com.melvivan.musikpilihan.extra.OVERWRITE", overwrite);
         ArrayList<String> unacceptableTypes = new ArrayList<String>();
         unacceptableTypes.add("text/html");
         intent.putStringArrayListExtra("com.melvivan.musikpilihan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
         startService(intent);             
       } else {
         retval = false;
       }
     } else {
       retval = false;
     }
   } else {
     retval = false;
   }
     
   return retval;
 }
 
  // Saves the currently loaded cache first; the new one is loaded once saving ends.
  public final void selectCache(final String fileName) {
    // Nothing happens for an empty name. With nothing loaded, the file is loaded at once, and
    // choosing the loaded file again only drops any pending switch. Example: with a.dat loaded,
    // selecting b.dat sets pendingFile to b.dat and saves a.dat, and AudioCacheSaverReceiver loads
    // b.dat when that save ends.
    if (fileName.length() > 0) {
      if (loadedFile == null || loadedFile.length()==0) {
        loadCache(fileName);
      } else {
        if (!fileName.equals(loadedFile)) {
          pendingFile = fileName;
          // If a save of loadedFile is already running, saveCache starts nothing new, and the
          // pending file is loaded when that running save ends.
          saveCache(loadedFile);
        } else {
          pendingFile = "";
        }
      }
    }  
  }
  
  /**
   * Only a DOWNLOADING item gets a cancel request. QUEUED and all other states are left as they
   * are. The status becomes CANCELLED only when FileDownloaderReceiver gets the downloader's
   * broadcast.
   */
  public final void cancelDownload(final String uri) {
    if (cache != null) {
      if (uri != null && uri.length() > 0) {
        CacheState status = cache.getStatus(uri);
        if (status == CacheState.QUEUED) {
          // queued items are left as they are
        } else if (status == CacheState.DOWNLOADING) {
          // The cancel goes to FileDownloader as a start intent with the CANCEL action and names
          // the download by its source URI.
          Intent intent = new Intent("com.melvivan.musikpilihan.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
          intent.putExtra("com.melvivan.musikpilihan.extra.FROM_URI", uri);
          startService(intent);
        }
      }
    }
  }
}
