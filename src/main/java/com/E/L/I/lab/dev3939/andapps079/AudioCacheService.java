/*
 * Owns the live audio cache map as an Android service, starts downloader, loader, saver and
 * updater services by intent, and follows their results through four local-broadcast receivers.
 * download() either reports a file already on disk or queues the entry, counts it in activeCount,
 * takes the foreground notification and starts FileDownloader. Downloader broadcasts then set the
 * entry's state and release the count; at zero the map is saved if it changed and the foreground
 * is dropped. Maps for named cache files sit in a static registry: switchTo saves the outgoing one
 * and activates another, and loadingFile, savingFile and nextFile tell the receivers which results
 * count.
 */
package com.E.L.I.lab.dev3939.andapps079;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.CANCELLED;
import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.DOWNLOADED;
import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.DOWNLOADING;
import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.ERROR;
import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.QUEUED;
import static com.E.L.I.lab.dev3939.andapps079.CacheItem.CacheState.READY;

/**
 * The CacheController methods below delegate to cacheMap and check it for null first, because
 * onDestroy sets it to null and a bound client may still call in afterwards.
 */
public class AudioCacheService extends Service implements CacheController
{
    /**
     * Handles AudioCacheLoader results. A LOADED carrying MERGE_AND_DELETE folds another file's
     * map into the live one. A plain LOADED activates the file only if it is still currentFile,
     * and the other outcomes are reported only for the file named by loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                // A missing or empty name cannot match any tracked file, so the broadcast is
                // dropped before any state changes.
                if(filename==null||filename.length()==0)
                    return;
                boolean merge=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.MERGE_AND_DELETE",false);
                // Inside this branch merge is reused as a flag: it is reset to false and set to
                // true only once the other file's map is found, and only then are lastChangeTime
                // and the LOADED broadcast updated.
                if(merge)
                {
                    // Merge the loaded cache into the live one, then delete its file
                    merge=false;
                    // The live file is never merged into itself. The length test repeats the
                    // earlier return, so only the currentFile comparison can fail here.
                    if(filename.length()>0&&!filename.equals(currentFile))
                    {
                        // Looks up the map registered under filename; when none is registered,
                        // merge stays false and this broadcast has no effect.
                        AudioCacheMap otherMap=getCacheMap(filename);
                        if(otherMap!=null)
                        {
                            merge=true;
                            if(otherMap!=null)
                            {
                                // The other map is hooked to this service's delete and status
                                // callbacks before it becomes the live map, so its later changes
                                // still produce DELETED, ERROR and STATUS_CHANGE broadcasts.
                                otherMap.deleteCallback=deleteListener;
                                otherMap.statusListener=statusListener;
                                // mergeFrom is called on the other map with the live map as its
                                // argument, and then the other map replaces cacheMap and is
                                // registered under currentFile, not under its own name.
                                if(otherMap!=cacheMap&&cacheMap!=null)
                                    otherMap.mergeFrom(cacheMap);
                                cacheMap=otherMap;
                                putCacheMap(currentFile,cacheMap);
                            }
                            // getFileStreamPath resolves filename inside the app's private files
                            // directory; the FileCheckTask is started only if that file exists.
                            File f=getFileStreamPath(filename);
                            final String targetPath=f.getAbsolutePath();
                            if(f.exists())
                            {
                                // Uses the same FileCheckTask that deleteCached relies on to
                                // remove a file, with an empty callback, so its result is not
                                // acted on here.
                                FileCheckTask checkTask=new FileCheckTask(
                                    new FileCheckTask.FileCheckCallback()
                                    {
                                        @Override
                                        public void onResult(boolean deleted)
                                        {
                                        }
                                    });
                                checkTask.execute(targetPath);
                            }
                            // The merged file is flagged as not found in preferences, so
                            // mergeAndDelete will not load it again, and its registry entry is
                            // dropped because its entries now live under currentFile.
                            markNotFound(AudioCacheService.this,filename);
                            putCacheMap(filename,null);
                        }
                    }
                    // Stamping lastChangeTime makes hasUnsavedChanges true, so the next
                    // saveIfChanged writes the merged map under currentFile.
                    if(merge)
                    {
                        lastChangeTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                }
                else
                {
                    // A load for a file that is no longer current is not activated. When it
                    // matches loadingFile, only that field is cleared, so a later loadCache for
                    // the same name is not skipped.
                    if(filename.equals(currentFile))
                    {
                        // activateCache with mergeFromLive true folds the live entries into the
                        // registered map. If no map is registered, it creates one and calls
                        // loadCache, which returns at once while loadingFile still names this
                        // file, because loadingFile is cleared only below.
                        activateCache(filename,true);
                        // nextFile is cleared when it names the file just loaded, so the saver
                        // receiver does not load it a second time after the next save ends.
                        if(filename.equals(nextFile))
                            nextFile="";
                        lastChangeTime=System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile="";
                    }
                    else
                        if(filename.equals(loadingFile))
                            loadingFile="";
                }
            }
            else
                if("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.CANCELLED".equals(action))
                {
                    String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                    if(filename!=null&&filename.equals(loadingFile))
                    {
                        broadcastCancelled(filename);
                        loadingFile="";
                    }
                }
                else
                    if("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
                    {
                        String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                        boolean merge=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.MERGE_AND_DELETE",false);
                        // For a merge request a missing file is only flagged as not found, so
                        // mergeAndDelete stops asking for it; no error is broadcast, and
                        // loadingFile is not touched because merge loads never set it.
                        if(merge)
                        {
                            markNotFound(AudioCacheService.this,filename);
                        }
                        else
                            if(filename!=null&&filename.equals(loadingFile))
                            {
                                broadcastError();
                                loadingFile="";
                            }
                    }
                    else
                        if("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.ERROR".equals(action))
                        {
                            String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                            boolean merge=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.MERGE_AND_DELETE",false);
                            // Errors from merge loads are dropped. An error for the tracked load
                            // is sent as the generic ERROR with an empty FILE extra, and
                            // loadingFile is cleared so a retry is not skipped.
                            if(!merge)
                            {
                                if(filename!=null&&filename.equals(loadingFile))
                                {
                                    broadcastError();
                                    loadingFile="";
                                }
                            }
                        }
        }
    }

    /**
     * Handles AudioCacheSaver results for the file named by savingFile. Each of the three outcomes
     * clears savingFile and then, if nextFile names a file, loads it, so the load starts once the
     * save has ended, whatever its outcome.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                if(filename!=null&&filename.equals(savingFile))
                {
                    // lastSaveTime moves only on SAVED, to when that save started, so changes made
                    // while it ran stay unsaved. After a cancelled or failed save,
                    // hasUnsavedChanges stays true.
                    lastSaveTime=saveStartTime;
                    // Rebroadcasts the outcome as this service's own SAVED action on the local
                    // broadcaster, with the same FILENAME extra.
                    Intent savedIntent=new Intent();
                    savedIntent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile="";
                    // loadCache sets loadingFile and clears nextFile itself when they match; the
                    // explicit reset also covers the case where loadCache returned early because
                    // that file was already loading.
                    if(nextFile!=null&&nextFile.length()>0)
                    {
                        loadCache(nextFile);
                        nextFile="";
                    }
                }
            }
            else
                if("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.CANCELLED".equals(action))
                {
                    String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                    if(filename!=null&&filename.equals(savingFile))
                    {
                        // A cancelled save leaves lastSaveTime unchanged, so the map still counts
                        // as unsaved and the next saveIfChanged tries again.
                        broadcastCancelled(filename);
                        savingFile="";
                        if(nextFile!=null&&nextFile.length()>0)
                        {
                            loadCache(nextFile);
                            nextFile="";
                        }
                    }
                }
                else
                    if("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.ERROR".equals(action))
                    {
                        String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
                        if(filename!=null&&filename.equals(savingFile))
                        {
                            // A failed save is reported as a generic ERROR with an empty FILE
                            // extra, not as an error naming the file.
                            broadcastError();
                            savingFile="";
                            if(nextFile!=null&&nextFile.length()>0)
                            {
                                loadCache(nextFile);
                                nextFile="";
                            }
                        }
                    }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which this service starts with SET_DOWNLOADED for
     * downloads whose cache file is not the current one. Results are keyed by the source URI in
     * the KEY extra, and each outcome for a URI that is still pending releases one activeCount
     * slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,Intent intent)
        {
            String action=intent.getAction();
            if("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.KEY");
                // A result without a source URI cannot be matched to a pending download and is
                // ignored.
                if(fromUri==null||fromUri.length()==0)
                    return;
                String toPath=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.PATH");
                boolean autoplay=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY",false);
                // The autoplay PendingIntent is fired before the bookkeeping; if its sender has
                // already cancelled it, the exception is swallowed and processing goes on.
                if(autoplay)
                {
                    PendingIntent autoplayIntent=intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent!=null)
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                }
                // FileDownloaderReceiver removes the URI from pendingDownloads before it starts
                // the updater, so on that path this test fails, no slot is released twice, and the
                // result is only rebroadcast as DOWNLOADED.
                if(isPending(fromUri))
                {
                    // isPending returned true, so pendingDownloads is not null here; an emptied
                    // set is replaced by null, which is what isPending and markPending expect.
                    pendingDownloads.remove(fromUri);
                    if(pendingDownloads.isEmpty())
                        pendingDownloads=null;
                    broadcastDownloaded(fromUri,toPath);
                    // Example: two downloads started give activeCount 2. The first result brings
                    // it to 1 and the service stays in the foreground; the second brings it to 0,
                    // saveIfChanged runs and stopForeground(true) also removes the notification.
                    // The clamp keeps surplus results from driving it below zero.
                    activeCount--;
                    if(activeCount<=0)
                    {
                        activeCount=0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(fromUri,toPath);
            }
            else
                if("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
                {
                    String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.KEY");
                    if(fromUri==null||fromUri.length()==0)
                        return;
                    // Same release as for SAVED, but nothing is broadcast for a cancelled update.
                    if(isPending(fromUri))
                    {
                        if(pendingDownloads!=null)
                        {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads=null;
                        }
                        activeCount--;
                        if(activeCount<=0)
                        {
                            activeCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                else
                    if("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.ERROR".equals(action))
                    {
                        String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.KEY");
                        if(fromUri==null||fromUri.length()==0)
                            return;
                        // Same release as for CANCELLED; an update error is not reported to
                        // listeners.
                        if(isPending(fromUri))
                        {
                            if(pendingDownloads!=null)
                            {
                                pendingDownloads.remove(fromUri);
                                if(pendingDownloads.isEmpty())
                                    pendingDownloads=null;
                            }
                            activeCount--;
                            if(activeCount<=0)
                            {
                                activeCount=0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
        }
    }

    /**
     * Handles FileDownloader broadcasts. currentCache is true when the download was tagged with
     * the file that is now currentFile. When it is false, the live map is still updated if it
     * already has the URI as loaded, and a finished download is also handed to AudioCacheUpdater
     * for its own file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUDIO_CACHE_FILENAME");
            boolean currentCache=false;
            // A missing AUDIO_CACHE_FILENAME extra leaves currentCache false, so such a broadcast
            // affects the live map only through isLoaded.
            if(filename!=null&&filename.equals(currentFile))
                currentCache=true;
            if("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
                if(fromUri==null||fromUri.length()==0)
                    return;
                // Marks the entry DOWNLOADING and the URI pending, which is a set so repeats are
                // harmless, then rebroadcasts the source URI and target path as this service's
                // DOWNLOADING action.
                if(currentCache||cacheMap.isLoaded(fromUri))
                {
                    String toPath=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH");
                    cacheMap.setState(fromUri,DOWNLOADING);
                    markPending(fromUri);
                    Intent downloadingIntent=new Intent();
                    downloadingIntent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
                    downloadingIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH",toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            // This test is not chained to the DOWNLOADING one with else, but an intent carries one
            // action, so at most one branch below runs.
            if("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
                if(fromUri==null||fromUri.length()==0)
                    return;
                if(currentCache||cacheMap.isLoaded(fromUri))
                {
                    String toPath=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH");
                    // The entry is flagged as downloaded before its state becomes DOWNLOADED.
                    cacheMap.setDownloaded(fromUri,true);
                    cacheMap.setState(fromUri,DOWNLOADED);
                    boolean autoplay=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY",false);
                    if(autoplay)
                    {
                        PendingIntent autoplayIntent=intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent!=null)
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                            }
                    }
                    // pending is taken before the URI is removed from the set, because the removal
                    // would make isPending false; a download for the current cache counts as
                    // pending even if its URI is not in the set.
                    boolean pending=currentCache||isPending(fromUri);
                    if(pendingDownloads!=null)
                    {
                        pendingDownloads.remove(fromUri);
                        if(pendingDownloads.isEmpty())
                            pendingDownloads=null;
                    }
                    broadcastDownloaded(fromUri,toPath);
                    // Only a pending download releases a slot, so a stray DOWNLOADED for a URI the
                    // live map merely has loaded does not lower activeCount.
                    if(pending)
                    {
                        activeCount--;
                        if(activeCount<=0)
                        {
                            activeCount=0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if(!currentCache)
                {
                    // The download belongs to another cache file; let the updater record it there
                    String downloadedPath=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH");
                    // The updater is started only when the cache file name, the URI and the
                    // downloaded path are all non-empty; otherwise the result is not recorded in
                    // any other file.
                    if(filename==null||filename.isEmpty()||fromUri==null||fromUri.isEmpty()||downloadedPath==null||downloadedPath.isEmpty())
                        return;
                    Intent downloadIntent=new Intent("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),AudioCacheUpdater.class);
                    if(intent!=null)
                    {
                        // All extras of the downloader broadcast, including AUTOPLAY and
                        // AUTOPLAY_INTENT, are copied first, and then the names the updater
                        // expects are added; its receiver reads KEY and PATH back and fires the
                        // autoplay intent.
                        downloadIntent.putExtras(intent.getExtras());
                    }
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUDIO_CACHE_FILENAME",filename);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.KEY",fromUri);
                    downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.PATH",downloadedPath);
                    // ContextCompat starts the updater as a foreground service on API 26 and later
                    // and falls back to startService on older releases.
                    android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,downloadIntent);
                }
            }
            else
                if("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.PROGRESS".equals(action))
                {
                    String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
                    if(fromUri==null||fromUri.length()==0)
                        return;
                    if(currentCache||cacheMap.isLoaded(fromUri))
                    {
                        long progress=intent.getLongExtra("com.E.L.I.lab.dev3939.andapps079.extra.PROGRESS_BYTES",0);
                        long size=intent.getLongExtra("com.E.L.I.lab.dev3939.andapps079.extra.TOTAL_BYTES",0);
                        String toPath=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH");
                        if(toPath!=null)
                        {
                            // Keep only the file name part of the path
                            int i=toPath.lastIndexOf('/');
                            // The backslash is tried only when no forward slash is present.
                            // Example: "/data/cache/song.mp3" gives "song.mp3"; a name with no
                            // separator is kept as is.
                            if(i<0)
                                i=toPath.lastIndexOf('\\');
                            if(i>=0)
                                toPath=toPath.substring(i+1);
                        }
                        if(toPath==null)
                            toPath="";
                        // The shared builder is reused, so this content text stays until the next
                        // progress update or download start; setProgress takes ints, so both long
                        // byte counts are cast here.
                        Notification notification=buildNotification()
                            .setContentText(toPath)
                            .setProgress((int)size,(int)progress,false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification,notification);
                    }
                }
                else
                    if("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.CANCELLED".equals(action))
                    {
                        String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
                        if(fromUri==null||fromUri.length()==0)
                            return;
                        // A cancelled download leaves its entry in the CANCELLED state, and the
                        // slot is released on the same terms as for DOWNLOADED.
                        if(currentCache||cacheMap.isLoaded(fromUri))
                        {
                            cacheMap.setState(fromUri,CANCELLED);
                            if(currentCache||isPending(fromUri))
                            {
                                if(pendingDownloads!=null)
                                {
                                    pendingDownloads.remove(fromUri);
                                    if(pendingDownloads.isEmpty())
                                        pendingDownloads=null;
                                }
                                activeCount--;
                                if(activeCount<=0)
                                {
                                    activeCount=0;
                                    saveIfChanged();
                                    stopForeground(true);
                                }
                            }
                        }
                    }
                    else
                        if("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.ERROR".equals(action))
                        {
                            String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
                            if(fromUri==null||fromUri.length()==0)
                                return;
                            // The entry is set to ERROR. The downloader's message and the URI are
                            // rebroadcast when a message is present, otherwise the generic ERROR
                            // with an empty FILE extra is sent.
                            if(currentCache||cacheMap.isLoaded(fromUri))
                            {
                                cacheMap.setState(fromUri,ERROR);
                                String errorMessage=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE");
                                if(errorMessage!=null&&errorMessage.length()>0)
                                {
                                    Intent errorIntent=new Intent();
                                    errorIntent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.ERROR");
                                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE",errorMessage);
                                    errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILE",fromUri);
                                    broadcaster.sendBroadcast(errorIntent);
                                }
                                else
                                    broadcastError();
                                // After an error the slot is released as in the other branches, so
                                // a failed last download still ends the foreground and saves the
                                // map if it changed.
                                if(currentCache||isPending(fromUri))
                                {
                                    if(pendingDownloads!=null)
                                    {
                                        pendingDownloads.remove(fromUri);
                                        if(pendingDownloads.isEmpty())
                                            pendingDownloads=null;
                                    }
                                    activeCount--;
                                    if(activeCount<=0)
                                    {
                                        activeCount=0;
                                        saveIfChanged();
                                        stopForeground(true);
                                    }
                                }
                            }
                        }
        }
    }

    /**
     * Process-wide registry of cache maps by filename, created on first use. Being static, it
     * outlives a single service instance; ConcurrentHashMap does not accept null values, which is
     * why a null map means removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps=null;

    /**
     * Empty or null names are ignored, and a null map removes the entry instead of storing it.
     */
    public static void putCacheMap(String filename,AudioCacheMap map)
    {
        if(filename==null||filename.length()<=0)
            return;
        if(cacheMaps==null)
            cacheMaps=new ConcurrentHashMap<>();
        if(cacheMaps==null)
            return;
        if(map!=null)
            cacheMaps.put(filename,map);
        else
            cacheMaps.remove(filename);
    }

    /**
     * Returns null for an empty name, before anything has been registered, or when no map is
     * stored under that name.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        if(filename==null||filename.length()<=0||cacheMaps==null)
            return null;
        return cacheMaps.get(filename);
    }

    /**
     * Name of the cache file whose map is live in cacheMap; downloads and cancels are tagged with
     * it, and it stays empty until activateCache sets it.
     */
    private String currentFile="";

    /**
     * File to load when the running save ends, whatever its outcome; cleared whenever that file
     * gets loaded.
     */
    private String nextFile="";

    /**
     * The load whose results the loader receiver acts on. It starts as null and onCreate sets it
     * to "" when the loader receiver is registered; loadCache replaces it, so only the newest load
     * counts.
     */
    private String loadingFile;

    /**
     * The save whose results the saver receiver acts on; startSaver skips a second save of the
     * same name while it is set to that name.
     */
    private String savingFile;

    /**
     * Number of downloads that download() started and whose result has not come in; the receivers
     * lower it and clamp it at zero.
     */
    private int activeCount;

    /**
     * In-process broadcaster used both to send this service's status broadcasts and to receive the
     * worker services' results.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional extra listener, told about each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private StatusListener listener;

    /**
     * URIs with a download in flight. The set is null rather than empty: each removal replaces an
     * emptied set with null, and markPending creates it again.
     */
    private Set<String> pendingDownloads;
    /**
     * Example: a change at time 1000, a save started at 1200, another change at 1300, then SAVED
     * arrives: lastSaveTime becomes 1200, which is below 1300, so the map still counts as unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private NotificationManager notificationManager;
    /**
     * Created once and shared by the foreground and progress notifications, so settings made by
     * one caller carry over to the next build.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Deletion results reported by the map become a DELETED broadcast, or an ERROR whose message
     * names the path that could not be deleted.
     */
    private AudioCacheMap.DeleteCallback deleteListener=new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleteResult(String fromUri,String path,boolean success)
        {
            if(success)
                broadcastDeleted(fromUri,path);
            else
                broadcastErrorFor(fromUri,getString(R.string.unable_to_delete_file,path));
        }
    };

    /**
     * The live map. deleteListener is declared above, so it is already set when this initializer
     * runs, whereas statusListener is declared below and is attached in onCreate. It is replaced
     * on switch or merge and set to null in onDestroy.
     */
    AudioCacheMap cacheMap=new AudioCacheMap(deleteListener);

    /**
     * Writes a sticky flag in this service's private preferences under "notfound_" plus the file
     * name; apply() stores it asynchronously, and mergeAndDelete reads the same key.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename==null||filename.length()<=0)
            return;
        SharedPreferences prefs=context.getSharedPreferences(AudioCacheService.class.getSimpleName(),Context.MODE_PRIVATE);
        if(prefs!=null)
        {
            SharedPreferences.Editor editor=prefs.edit();
            if(editor!=null)
            {
                String prefKey="notfound_"+filename;
                editor.putBoolean(prefKey,true);
                editor.apply();
            }
        }
    }

    /**
     * Saves the live map under currentFile only when a change is newer than the last successful
     * save.
     */
    private void saveIfChanged()
    {
        if(hasUnsavedChanges())
        {
            startSaver(currentFile,cacheMap);
        }
    }

    /**
     * Registers the map under filename before the saver starts, under the same name the intent
     * carries. A save of another file overwrites savingFile, so the saver receiver then ignores
     * the earlier save's result.
     */
    private void startSaver(String filename,AudioCacheMap map)
    {
        if(filename==null||filename.length()<=0||map==null)
            return;
        if(filename.equals(savingFile))
            return;
        Intent saveIntent=new Intent(this,AudioCacheSaver.class);
        putCacheMap(filename,map);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
        savingFile=filename;
        // saveStartTime is taken before the saver starts, so changes made while it runs stay newer
        // than the lastSaveTime that SAVED will set.
        saveStartTime=System.currentTimeMillis();
        android.support.v4.content.ContextCompat.startForegroundService(this,saveIntent);
    }

    /**
     * Makes filename's map live. With no registered map, an empty one is created, registered and
     * loaded; otherwise the registered map is hooked to this service's callbacks and, if
     * mergeFromLive is set, the current live entries are merged into it. currentFile is set last
     * in both cases.
     */
    private void activateCache(String filename,boolean mergeFromLive)
    {
        AudioCacheMap otherMap=getCacheMap(filename);
        if(otherMap==null)
        {
            cacheMap=new AudioCacheMap(deleteListener);
            cacheMap.statusListener=statusListener;
            putCacheMap(filename,cacheMap);
            loadCache(filename);
        }
        else
        {
            otherMap.deleteCallback=deleteListener;
            otherMap.statusListener=statusListener;
            if(mergeFromLive)
                if(cacheMap!=null&&otherMap!=cacheMap)
                    otherMap.mergeFrom(cacheMap);
            cacheMap=otherMap;
        }
        currentFile=filename;
    }

    /**
     * Both times start at zero, so a fresh service reports no unsaved changes until a status
     * change or merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime>lastSaveTime;
    }

    /**
     * Each status change from the live map stamps lastChangeTime, is sent as STATUS_CHANGE with
     * the state's enum name and the URI, and is then passed on to listener.
     */
    private final CacheController.StatusListener statusListener=new CacheController.StatusListener()
    {
        @Override
        public void onStatusChange(String fromUri,CacheState newStatus)
        {
            lastChangeTime=System.currentTimeMillis();
            Intent intent=new Intent();
            intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.STATUS",newStatus.name());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILE",fromUri);
            broadcaster.sendBroadcast(intent);
            if(listener!=null)
                listener.onStatusChange(fromUri,newStatus);
        }
    };

    /**
     * The setters write straight into the live map; with no map they do nothing, and the map's
     * status listener produces the resulting broadcasts.
     */
    @Override
    public void setStatus(String fromUri,CacheState status)
    {
        if(cacheMap!=null)
            cacheMap.setState(fromUri,status);
    }

    @Override
    public void setDownloaded(String fromUri,boolean downloaded)
    {
        if(cacheMap!=null)
            cacheMap.setDownloaded(fromUri,downloaded);
    }

    @Override
    public void setProgress(String fromUri,int progressPercent)
    {
        if(cacheMap!=null)
            cacheMap.setProgress(fromUri,progressPercent);
    }

    /**
     * filename must not be null because length() is called on it. A file flagged as not found, or
     * the current file, is skipped; otherwise the loader is started with MERGE_AND_DELETE and its
     * result arrives in the loader receiver's merge branch. loadingFile is left alone, so a normal
     * load in progress is still tracked.
     */
    public void mergeAndDelete(String filename)
    {
        if(filename.length()>0)
        {
            boolean notFound=false;
            if(filename.length()>0)
            {
                SharedPreferences prefs=getSharedPreferences(AudioCacheService.class.getSimpleName(),Context.MODE_PRIVATE);
                if(prefs!=null)
                {
                    String prefKey="notfound_"+filename;
                    notFound=prefs.getBoolean(prefKey,false);
                }
            }
            if(!notFound&&!filename.equals(currentFile))
            {
                Intent loadIntent=new Intent(this,AudioCacheLoader.class);
                loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
                loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.MERGE_AND_DELETE",true);
                startService(loadIntent);
            }
        }
    }

    /**
     * filename must not be null. Switching to the current file does nothing. With no current file
     * yet, the target is activated with the live entries merged into it; otherwise the outgoing
     * map is registered and saved first, then the target is activated without merging.
     */
    public void switchTo(String filename)
    {
        if(filename.length()>0)
        {
            if(cacheMap!=null)
            {
                if(filename.equals(currentFile))
                    return;
                if(currentFile==null||currentFile.length()<=0)
                {
                    activateCache(filename,true);
                    return;
                }
                // Keeping the outgoing map in the registry lets a later switch back find it
                // through activateCache instead of loading it again.
                putCacheMap(currentFile,cacheMap);
                saveCache(currentFile);
            }
            activateCache(filename,false);
        }
    }

    /**
     * A request for the file already loading is ignored. A different name replaces loadingFile
     * without stopping the earlier load, whose results then match neither loadingFile nor, after a
     * switch, currentFile.
     */
    void loadCache(String filename)
    {
        if(filename!=null&&filename.length()>0)
        {
            if(filename.equals(loadingFile))
                return;
            Intent loadIntent=new Intent(this,AudioCacheLoader.class);
            loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
            loadingFile=filename;
            startService(loadIntent);
            if(filename.equals(nextFile))
                nextFile="";
        }
    }

    private void saveCache(String filename)
    {
        startSaver(filename,cacheMap);
    }

    /**
     * Creates the set on first use because removals set it to null once it empties.
     */
    private void markPending(String fromUri)
    {
        if(pendingDownloads==null)
            pendingDownloads=new android.support.v4.util.ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * The channel id matches the channel created in onCreate on API 26 and later; the builder is
     * made once and returned by each later call.
     */
    private NotificationCompat.Builder buildNotification()
    {
        if(notificationBuilder==null)
        {
            notificationBuilder=new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe: a null set or a null URI both count as not pending.
     */
    boolean isPending(String fromUri)
    {
        return pendingDownloads!=null&&fromUri!=null&&pendingDownloads.contains(fromUri);
    }

    /**
     * Plain request: no overwrite and no autoplay.
     */
    @Override
    public boolean startDownload(String fromUri)
    {
        return download(fromUri,false,false,null);
    }

    /**
     * A URI that is already pending returns true without being counted again. activeCount and the
     * foreground notification are taken only when a download starts. The live map is reused only
     * when its recorded file still exists on disk, unless overwrite is set.
     */
    @Override
    public boolean download(String fromUri,boolean overwrite,boolean autoplay,PendingIntent autoplayIntent)
    {
        if(isPending(fromUri))
            return true;
        if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0)
        {
            // Example: an entry already in the cache whose file exists is set to READY and
            // reported as ALREADY_IN_CACHE, and activeCount is not touched; if the file is gone,
            // the code falls through and downloads it again.
            if(!overwrite&&cacheMap.isInCache(fromUri))
            {
                String cachedPath=cacheMap.getFilePath(fromUri);
                if(new File(cachedPath).exists())
                {
                    cacheMap.setState(fromUri,READY);
                    Intent cachedIntent=new Intent();
                    cachedIntent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.ALREADY_IN_CACHE");
                    cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cachedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
                    cachedIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH",cachedPath);
                    broadcaster.sendBroadcast(cachedIntent);
                    return true;
                }
            }
            // When CachePolicy refuses, nothing changes and false is returned, the same result as
            // for an empty URI or a missing map.
            if(CachePolicy.canDownload())
            {
                cacheMap.setState(fromUri,QUEUED);
                // The cache directory is created before the target path is made and stored in the
                // entry; the path sent to the downloader is read back from the map.
                new File(cacheMap.getCacheDir()).mkdirs();
                String toPath=cacheMap.createFilePath(fromUri);
                cacheMap.setPath(fromUri,toPath);
                Intent downloaderIntent=new Intent(this,FileDownloader.class);
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH",cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.ACCEPT_HEADER","audio/*");
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY",autoplay);
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUDIO_CACHE_FILENAME",currentFile);
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TIMESTAMP",System.currentTimeMillis());
                if(autoplayIntent!=null)
                    downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT",autoplayIntent);
                downloaderIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.OVERWRITE",false);
                ArrayList<String> badTypes=new ArrayList<>();
                badTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps079.extra.UNACCEPTABLE_MIME_TYPES",badTypes);
                Notification notification=buildNotification()
                    .setContentText("")
                    .build();
                // activeCount goes up for each download started, and startForeground reuses one
                // notification id, so several downloads share one foreground notification.
                activeCount++;
                startForeground(R.id.audio_download_notification,notification);
                startService(downloaderIntent);
                // Marking the URI pending makes the early isPending check return true for repeat
                // requests until a result removes it.
                markPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a cancel. No local state changes here; the
     * downloader's CANCELLED broadcast sets the state and releases the slot.
     */
    @Override
    public void cancelDownload(String fromUri)
    {
        if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0)
        {
            CacheState status=cacheMap.getState(fromUri);
            boolean cancellationNeeded=status==QUEUED||status==DOWNLOADING;
            if(cancellationNeeded)
            {
                Intent cancelIntent=new Intent("com.E.L.I.lab.dev3939.andapps079.FileDownloader.action.CANCEL",null,getApplicationContext(),FileDownloader.class);
                cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
                cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TIMESTAMP",System.currentTimeMillis());
                cancelIntent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUDIO_CACHE_FILENAME",currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Reports a removed file with its source URI and path; used both by the map's delete callback
     * and by deleteCached.
     */
    void broadcastDeleted(final String fromUri, final String toPath)
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH",toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    void broadcastDownloaded(final String fromUri, final String toPath)
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI",fromUri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.TO_PATH",toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR naming the source URI in FILE and carrying a readable message.
     */
    void broadcastErrorFor(final String fromUri, final String errorMessage)
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.ERROR_MESSAGE",errorMessage);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILE",fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when no particular URI or
     * message is known.
     */
    void broadcastError()
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILE","");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true whenever the entry is in the cache, even when its path is empty. A missing file
     * just resets the entry to not downloaded and READY; an existing one is handed to a
     * FileCheckTask and the outcome arrives later. Returns false when there is no map, no URI, no
     * permission from CachePolicy, or no cached entry.
     */
    @Override
    public boolean deleteCached(String fromUri)
    {
        if(cacheMap!=null&&fromUri!=null&&fromUri.length()>0)
            if(CachePolicy.canDownload())
                if(cacheMap.isInCache(fromUri))
                {
                    final String path=cacheMap.getFilePath(fromUri);
                    if(path!=null&&path.length()>0)
                    {
                        if(new File(path).exists())
                        {
                            FileCheckTask checkTask=new FileCheckTask(
                                new FileCheckTask.FileCheckCallback()
                                {
                                    @Override
                                    public void onResult(boolean deleted)
                                    {
                                        // The task deletes the file; true when it is gone.
                                        if(deleted)
                                        {
                                            // A successful delete leaves the entry READY, not
                                            // downloaded, and the path is reported in a DELETED
                                            // broadcast.
                                            cacheMap.setDownloaded(fromUri,false);
                                            cacheMap.setState(fromUri,READY);
                                            broadcastDeleted(fromUri,path);
                                        }
                                        else
                                            broadcastErrorFor(fromUri,getString(R.string.unable_to_delete_file,path));
                                    }
                                });
                            // The task runs asynchronously, so true only means the delete has
                            // started; its result comes through the callback.
                            checkTask.execute(path);
                            return true;
                        }
                        else
                        {
                            cacheMap.setDownloaded(fromUri,false);
                            cacheMap.setState(fromUri,READY);
                        }
                    }
                    return true;
                }
        return false;
    }

    /**
     * Without a live map an empty CacheItem is returned instead of null.
     */
    @Override
    public CacheItem getCacheItem(String fromUri)
    {
        if(cacheMap!=null)
            return cacheMap.getItem(fromUri);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean isLoaded(String fromUri)
    {
        if(cacheMap!=null)
            return cacheMap.isLoaded(fromUri);
        return false;
    }

    @Override
    public boolean isInCache(String fromUri)
    {
        if(cacheMap!=null)
            return cacheMap.isInCache(fromUri);
        return false;
    }

    /** The full path of the cache file that a CacheItem's filePath names. */
    public String getFilePath(String filePath)
    {
        // Absolute paths are returned unchanged; a relative one is resolved against the cache
        // directory of AudioCacheMap.EMPTY. Example: "a.mp3" becomes that directory plus "/a.mp3".
        return new File(filePath).isAbsolute() ? filePath : new File(AudioCacheMap.EMPTY.getCacheDir(), filePath).getPath();
    }

    /**
     * Returns the stored path for the URI from the live map, or "" when there is no map.
     */
    @Override
    public String getFileName(String fromUri)
    {
        if(cacheMap!=null)
            return cacheMap.getFilePath(fromUri);
        return "";
    }

    /**
     * Announces that filename's map is now live or has taken in a merged file.
     */
    void broadcastLoaded(String filename)
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Announces a cancelled load or save of filename.
     */
    void broadcastCancelled(String filename)
    {
        Intent intent=new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps079.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME",filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * On API 26 and later a low-importance channel is created that is hidden on the lock screen,
     * with no badge, lights or vibration. Each receiver is registered only once, and registering
     * the loader and saver also sets loadingFile and savingFile to "" so their equals checks work.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster=android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            NotificationChannel nc=new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }
        // A missing map, or one that is the shared EMPTY map, is replaced with a fresh map before
        // the status listener is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        cacheMap.statusListener=statusListener;
        if(downloaderReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver=new FileDownloaderReceiver();
            if(downloaderReceiver!=null)
                broadcaster.registerReceiver(downloaderReceiver,filter);
        }
        if(saverReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver=new AudioCacheSaverReceiver();
            if(saverReceiver!=null)
            {
                broadcaster.registerReceiver(saverReceiver,filter);
                savingFile="";
            }
        }
        if(loaderReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver=new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null)
            {
                broadcaster.registerReceiver(loaderReceiver,filter);
                loadingFile="";
            }
        }
        if(updaterReceiver==null)
        {
            IntentFilter filter=new IntentFilter("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps079.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver=new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null)
                broadcaster.registerReceiver(updaterReceiver,filter);
        }
    }

    /**
     * Receivers are removed first, so no results arrive during teardown, and savingFile is reset,
     * so the saveIfChanged below is not skipped. The save runs before cacheMap is nulled because
     * startSaver needs the map; the callbacks are detached so the map no longer calls back into
     * this service.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver!=null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver=null;
        }
        if(saverReceiver!=null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver=null;
            savingFile="";
        }
        if(loaderReceiver!=null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver=null;
            loadingFile="";
        }
        if(updaterReceiver!=null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver=null;
        }
        saveIfChanged();
        if(cacheMap!=null)
        {
            cacheMap.statusListener=null;
            cacheMap.deleteCallback=null;
        }
        cacheMap=null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action: START and SET_ITEM do nothing, SAVE_CACHE and LOAD_CACHE
     * default to currentFile, and DOWNLOAD and DELETE forward to download and deleteCached.
     * START_NOT_STICKY asks the system not to recreate the service after it is killed unless
     * further start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId)
    {
        String action=intent.getAction();
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.START"))
        {
        }
        else
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.SAVE_CACHE"))
        {
            String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
            if(filename==null||filename.length()==0)
                if(currentFile!=null&&currentFile.length()>0)
                    filename=currentFile;
            // Example: with ONLY_IF_CHANGED true and both times still at zero, nothing is saved;
            // without that extra the save runs even if nothing changed.
            boolean onlyIfChanged=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.ONLY_IF_CHANGED",false);
            if(!onlyIfChanged||hasUnsavedChanges())
                saveCache(filename);
        }
        else
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.LOAD_CACHE"))
        {
            String filename=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FILENAME");
            if(filename==null||filename.length()==0)
                if(currentFile!=null&&currentFile.length()>0)
                    filename=currentFile;
            loadCache(filename);
        }
        else
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.SET_ITEM"))
        {
        }
        else
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DOWNLOAD"))
        {
        	String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
        	boolean overwrite=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.OVERWRITE",false);
            boolean autoplay=intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent=intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps079.extra.AUTOPLAY_INTENT");
            download(fromUri,overwrite,autoplay,autoplayIntent);
        }
        else
        if(action.equals("com.E.L.I.lab.dev3939.andapps079.AudioCache.action.DELETE"))
        {
            String fromUri=intent.getStringExtra("com.E.L.I.lab.dev3939.andapps079.extra.FROM_URI");
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }
}
