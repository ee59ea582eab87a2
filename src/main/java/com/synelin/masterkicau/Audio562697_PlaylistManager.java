/*
 * Runs playlist requests (load, expand, save) one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with getActionPrefix(). Every step
 * records a PlaylistStatus through setStatus, which persists it to shared preferences so
 * readStatus, isLoading, isSaving and isExpanding can be queried from outside the service. The
 * static currentPlaylist ties the actions together: a successful load stores it, expand reads it
 * as a skeleton and replaces it with the expanded result, and save writes it out. A CANCEL intent
 * is acted on in onStartCommand, on the main thread, so it can interrupt a loader or builder that
 * the worker thread is still running.
 */
package com.synelin.masterkicau;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562697_PlaylistManager extends IntentService
{
   /**
    * Static, so a playlist loaded by one service instance stays reachable through
    * getCurrentPlaylist after the service stops; EXPAND needs it to be set first.
    */
   private static Playlist currentPlaylist = null;
   /**
    * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read this
    * copy rather than the preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Volatile because onStartCommand and onDestroy run on the main thread and set this loader's
    * state while the worker thread may be inside load or save.
    */
   private volatile Playlist.PlaylistLoader storage = null;
   private volatile Playlist.PlaylistBuilder builder = null;
   private volatile boolean cancelled = false;   // set to true by cancel action
   /**
    * Assigned in onCreate, which runs before any onHandleIntent call, so the broadcast paths can
    * use it without a null check.
    */
   private LocalBroadcastManager broadcastManager = null;

   public Audio562697_PlaylistManager()
   {
      super("Audio562697_PlaylistManager");
   }

   /**
    * The trailing dot lets action and broadcast names be formed by plain concatenation, for
    * example prefix + "action.LOAD".
    */
   public static String getActionPrefix()
   {
      return "com.synelin.masterkicau.Audio562697.PlaylistManager.";
   }

   static PlaylistStatus readStatus(ContextWrapper context)
   {
      // default status
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      // The preferences file is named after the prefix with its trailing dot removed; setStatus
      // builds the same name, so both read and write one shared file.
      SharedPreferences prefs = context.getSharedPreferences(Audio562697_PlaylistManager.getActionPrefix().substring(0, Audio562697_PlaylistManager.getActionPrefix().length() - 1),
         Context.MODE_PRIVATE);

      if (prefs != null)
      {
         // There is a known status?
         if (prefs.contains("STATUS"))
         {
            // Parsed back by enum constant name, the form setStatus stores with status.name().
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end in
    * a save.
    */
   static boolean isLoading(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   static Playlist getCurrentPlaylist()
   {
      return Audio562697_PlaylistManager.currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist pl)
   {
      Audio562697_PlaylistManager.currentPlaylist = pl;
   }

   /**
    * Returns an intent that runs the LOAD branch of onHandleIntent for the given filename.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(Audio562697_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio562697_PlaylistManager.class);

      intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);

      // Default max age is 0 -- meaning unlimited
      intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   /**
    * Updates the field and the persisted copy together; commit() writes synchronously, so a
    * readStatus call made after this returns sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences prefs = this.getSharedPreferences(Audio562697_PlaylistManager.getActionPrefix().substring(0, Audio562697_PlaylistManager.getActionPrefix().length() - 1),
         Context.MODE_PRIVATE);

      if (prefs != null)
      {
         // Update shared prefs so the status can be queried
         SharedPreferences.Editor ed = prefs.edit();

         if (ed != null)
         {
            ed.putString("STATUS", status.name());
            ed.commit();
         }
      }
   }

   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist pl = null;

      // Replaces any earlier loader, so a CANCEL arriving during this load marks this loader and
      // not a previous one.
      storage = new Playlist.PlaylistLoader();

      if (storage != null)
      {
         try
         {
            long startTime = System.currentTimeMillis();

            // Blocks the worker thread; a cancel from onStartCommand sets storage.state, which
            // isCancelled reports afterwards.
            storage.load(this, filename);

            // Did load get cancelled?
            if (storage.isCancelled() || storage.isFailed())
            {
               // A cancel returns null without changing status; a failure sets ERROR_LOADING.
               if (storage.isFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return pl;
            }

            // Check to see if stored playlist is acceptably fresh
            if (maxAgeMillisecs > 0)
            {
               // Age is measured from the start of the load. For example, built at 1000 and
               // started at 5000 gives 4000 ms. A negative age (build time in the future) also
               // counts as stale.
               long playlistAge = startTime - storage.timestamp;

               if (playlistAge < 0L || playlistAge > maxAgeMillisecs)
               {
                  setStatus(PlaylistStatus.STALE);
                  return null;
               }
            }

            // Reached only when the file loaded and passed the age check, or the age check was
            // skipped because the max age is 0.
            pl = storage.getPlaylist(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent publishes it and sends
            // PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(pl);
         }
         catch (FileNotFoundException e)
         {
            // Caught before IOException because FileNotFoundException is a subclass of it; the
            // reverse order would report a missing file as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return pl;
   }

   /**
    * Writes the playlist to the file and broadcasts PLAYLIST_SAVED; every path that does not reach
    * that broadcast ends in ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist pl, String filename)
   {
      // A null playlist or a null or empty filename skips the write and falls through to the
      // ERROR_SAVING path below.
      if (pl != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);
         // While status is SAVING, onDestroy leaves this loader alone, so stopping the service
         // does not cut a save short.
         storage = new Playlist.PlaylistLoader(pl);

         if (storage == null)
         {
            return;
         }

         try
         {
            storage.save(this, filename);

            setStatus(PlaylistStatus.SAVED);

            // Broadcast
            Intent save_complete_intent = new Intent();
            save_complete_intent.setAction(Audio562697_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            save_complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
            save_complete_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(save_complete_intent);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      // Reached for rejected input and for an IOException during save.
      setStatus(PlaylistStatus.ERROR_SAVING);

      broadcastError(filename, null);
   }

   /**
    * The broadcast carries whatever status the caller set just before calling, so callers must
    * call setStatus first; filename and playlist id extras are added only when non-null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      // Broadcast the current status as an error
      Intent error_intent = new Intent();

      error_intent.setAction(Audio562697_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
      error_intent.addCategory(Intent.CATEGORY_DEFAULT);
      error_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", status.name());

      if (filename != null)
      {
         error_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
      }

      if (playlistId != null)
      {
         error_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(error_intent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();

      // Broadcasts sent through this manager reach receivers in the same app process only.
      broadcastManager = LocalBroadcastManager.getInstance(Audio562697_PlaylistManager.this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ((Audio562697_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
         {
            cancelled = true;

            if (storage != null)
            {
               // Marks the loader directly; loadPlaylist sees this through isCancelled once load
               // returns.
               storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }

            if (builder != null)
            {
               builder.cancel();
            }

            stopSelf();
         }
      }

      // The CANCEL intent is still queued to the worker, where its branch in onHandleIntent does
      // nothing.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy()
   {
      // A running or pending load is cancelled when the service is destroyed, but a save is left
      // to finish.
      if (status != PlaylistStatus.SAVING && storage != null)
      {
         if (storage.isRunning() || storage.isPending())
         {
            storage.state = Playlist.PlaylistLoader.FileState.CANCELLED;
         }
      }

      if (builder != null)
      {
         if (builder.isRunning() || builder.isPending())
         {
            builder.cancel();
         }
      }

      super.onDestroy();
   }

   /**
    * Controls service behavior based on the intent's action parameter
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if ((Audio562697_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action))
         {
            // In the middle of loading, for now --
            // but subsequent code will change based on result
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");

            // Falls back to 86400000 ms (one day) only when the extra is absent; createLoadIntent
            // always sets 0, which turns the age check off.
            long maxAgeMillisecs = intent.getLongExtra("com.synelin.masterkicau.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            if (filename == null || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);

               broadcastError(filename, null);
            }
            else
            {
               // Load playlist
               Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

               // Checked after loadPlaylist because a cancelled load returns null without changing
               // status, so without this check it would be reported as PLAYLIST_NOT_LOADED.
               if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (pl == null)
               {
                  // Retrieval failed, let listeners know
                  Intent not_loaded_intent = new Intent();

                  not_loaded_intent.setAction(Audio562697_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Here status is NOT_FOUND, STALE, ERROR_LOADING, or LOADING after a
                  // failed read.
                  not_loaded_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.STATUS", status.name());
                  not_loaded_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);

                  broadcastManager.sendBroadcast(not_loaded_intent);
               }
               else
               {
                  // Make available for future use
                  currentPlaylist = pl;

                  Intent load_complete_intent = new Intent();

                  load_complete_intent.setAction(Audio562697_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  load_complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
                  load_complete_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME", filename);
                  // pl.id lets receivers match this load with a later EXPAND or save result.
                  load_complete_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", pl.id);

                  broadcastManager.sendBroadcast(load_complete_intent);
               }
            }
         }
         else if ((Audio562697_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            // EXPAND builds on the playlist left by an earlier LOAD or EXPAND; when none exists
            // the request fails with ERROR_EXPANDING.
            Playlist skeleton_pl = Audio562697_PlaylistManager.currentPlaylist;

            if (skeleton_pl == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);

               broadcastError(null, null);
            }
            else
            {
               Playlist pl = null;
               String playlistId = skeleton_pl.id;

               // Each resource id defaults to 0 when its extra is missing.
               int files_resId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.FILES_RES_ID", 0);
               int titles_resId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptions_resId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypes_resId = intent.getIntExtra("com.synelin.masterkicau.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME");
               // A save follows only if the flag is set and the filename is not the empty string;
               // savePlaylist then applies its own filename checks.
               boolean saveAfterExpansion = !"".equals(filename)
                  && intent.getBooleanExtra("com.synelin.masterkicau.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               // A CANCEL handled before this point skips the build and reports
               // CANCELLED_EXPANDING with the skeleton's id.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, skeleton_pl.id);
                  return;
               }
               else if (skeleton_pl != null)
               {
                  Resources res = getResources();

                  if (res != null)
                  {
                     // The expanded playlist keeps the skeleton's id and name; the four fields
                     // copied below carry over the rest of its metadata.
                     builder = new Playlist.PlaylistBuilder(skeleton_pl.id, skeleton_pl.name);

                     if (builder != null)
                     {
                        String[] files = res.getStringArray(files_resId);
                        String[] titles = res.getStringArray(titles_resId);
                        String[] descriptions = res.getStringArray(descriptions_resId);
                        String[] trackTypes = res.getStringArray(trackTypes_resId);

                        builder.description = skeleton_pl.description;
                        builder.category = skeleton_pl.category;
                        builder.author = skeleton_pl.author;
                        builder.version = skeleton_pl.version;

                        // Build the expanded playlist from the resource arrays
                        pl = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // A cancel from onStartCommand during the build is checked before the result, so a
               // cancelled build is never published even if build returned a playlist.
               if (builder != null && builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                  broadcastError(null, playlistId);
               }
               else if (pl != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is told about the expanded playlist before it replaces
                  // currentPlaylist and PLAYLIST_EXPANDED is sent.
                  AudioService.onPlaylistExpanded(pl);

                  if (pl != null)
                  {
                     // Make available for future use
                     currentPlaylist = pl;

                     Intent expand_complete_intent = new Intent();

                     expand_complete_intent.setAction(Audio562697_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                     expand_complete_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     expand_complete_intent.putExtra("com.synelin.masterkicau.PlaylistManager.extra.PLAYLIST_ID", pl.id);

                     broadcastManager.sendBroadcast(expand_complete_intent);
                  }

                  if (saveAfterExpansion)
                  {
                     // Runs only after PLAYLIST_EXPANDED has gone out, so receivers see the
                     // expansion first and then PLAYLIST_SAVED or an error; status moves from
                     // EXPANDED to SAVING.
                     savePlaylist(pl, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);

                  broadcastError(null, playlistId);
               }
            }
         }
         else if ((Audio562697_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
         {
            // Set here as well as inside savePlaylist, so isSaving is already true while the
            // request is checked.
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever playlist the last LOAD or EXPAND published; if none exists,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(Audio562697_PlaylistManager.currentPlaylist, intent.getStringExtra("com.synelin.masterkicau.PlaylistManager.extra.FILENAME"));
         }
         else if ((Audio562697_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
         {
            // Cancellation is handled in onStartCommand
         }
      }
   }
}
