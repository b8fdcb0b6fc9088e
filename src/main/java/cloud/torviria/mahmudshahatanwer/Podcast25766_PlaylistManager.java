package cloud.torviria.mahmudshahatanwer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand, save and cancel intents one at a time on its worker
 * thread. Each step stores a PlaylistStatus in private preferences and reports through local
 * broadcasts.
 */
public class Podcast25766_PlaylistManager extends IntentService
{
    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the worker thread, and cancellation is signalled through them.
     */
    private volatile Playlist.PlaylistLoader     playlistLoader;
    private volatile Playlist.PlaylistExpander   playlistExpander;
    private volatile boolean                     cancelled;
    private volatile PlaylistStatus              status = PlaylistStatus.UNKNOWN; // only modify this via the setStatus method
    private          LocalBroadcastManager       broadcastManager;
    /**
     * Static so the playlist outlives each service instance. Receivers of the loaded and expanded
     * broadcasts fetch it through getCachedPlaylist, and ACTION_EXPAND and ACTION_SAVE both work
     * on it.
     */
    private static   Playlist                    cachedPlaylist;

    public Podcast25766_PlaylistManager()
    {
        super("Podcast25766_PlaylistManager");
    }

    /**
     * Convenience method to build an intent for the PlaylistManager IntentService to load the playlist.
     *
     * @param context context to pass to the intent
     * @param filename name of the file that contains the playlist to load
     * @return intent that can be passed to the PlaylistManager IntentService
     */
    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent result = new Intent(ACTION_LOAD, null, context, Podcast25766_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent would default
        // to one day.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    /**
     * Convenience method to create a new Playlist instance.
     *
     * @param filename name of the file to load
     * @param max_age_millisecs maximum age of the file in milliseconds; older files will not be loaded; 0 = no max age
     * @return instance of the playlist or null upon error
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs)
    {
        Playlist result = null;

        // create a new PlaylistLoader instance each time
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so a slow load does not count against the
                // file's age.
                long current_time = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // A loader that failed or was aborted returns null without a status change here,
                // so the status stays LOADING as onHandleIntent set it.
                if(!playlistLoader.hasFailed() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ABORTED)
                {
                    // check age
                    long age = current_time - playlistLoader.loadedAt;
                    // A negative age means loadedAt lies after the current time, and it is treated
                    // as stale. Example: with a max age of 86400000 and a file loaded 25 hours
                    // ago, age is 90000000, so the status is STALE and the result is null.
                    if(max_age_millisecs > 0 && (age < 0 || age > max_age_millisecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        result = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        // hand the loaded playlist to AudioService as well
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch(FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns the status of the PlaylistManager as last stored in its preferences.
     *
     * @return PlaylistStatus indicating the status of the PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context_wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context_wrapper.getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            if(prefs.contains(PREF_STATUS))
            {
                String status_name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status_name);
            }
        }

        return result;
    }

    /**
     * Returns the prefix for the action strings which PlaylistManager accepts or sends.
     *
     * @return String to prefix the action strings with
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Sets the currently cached playlist.
     *
     * @param playlist instance of Playlist to be cached
     */
    static void setCachedPlaylist(Playlist playlist)
    {
        Podcast25766_PlaylistManager.cachedPlaylist = playlist;
    } // E: setCachedPlaylist

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
     * broadcast. A successful save returns after the saved broadcast, and an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            // try to save playlist to file
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                // nothing else to do if loader cannot be created
                return;
            }

            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);         // playlist file could not be created - no playlist ID to pass along
    }

    /**
     * The field and the preference are updated together. Broadcasts read the field, while the
     * static isExpanding, isLoadingOrExpanding and isSavingOrExpanding read the preference, so
     * both must agree.
     */
    private void setStatus(PlaylistStatus new_status)
    {
        status = new_status;
        writeStatus(PREF_STATUS, new_status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        // send broadcast that saving has finished
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PLAYLIST_MGR_BCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast_intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void writeStatus(String pref_key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MGR_PREFS, Context.MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor prefs_editor = prefs.edit();
            if(prefs_editor != null)
            {
                prefs_editor.putString(pref_key, value.name());
                // commit writes synchronously and blocks the caller. This runs on the service's
                // worker thread.
                prefs_editor.commit();
            }
        }
    }

    /**
     * Sends a broadcast indicating there was an error with the current operation. Any additional parameters are optional.
     *
     * @param filename the name of the playlist file relevant to the error, or null if none is
     * @param playlist_id the ID of the playlist for which the error occurred, or null if none is
     */
    private void broadcastError(String filename, String playlist_id)
    {
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PLAYLIST_MGR_BCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The error broadcast carries the status set just before it, so receivers can tell which
        // operation failed.
        broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
        if(filename != null)                                broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        if(playlist_id != null)                             broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Returns the playlist that was last loaded or expanded.
     *
     * @return Playlist instance that is cached
     */
    static Playlist getCachedPlaylist()
    {
        return cachedPlaylist;
    } // E: getCachedPlaylist();

    /**
     * These helpers read the persisted status, so they work without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context_wrapper)
    {
        return Podcast25766_PlaylistManager.readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = Podcast25766_PlaylistManager.readStatus(context_wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
    {
        PlaylistStatus status = Podcast25766_PlaylistManager.readStatus(context_wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // All broadcast helpers rely on broadcastManager, which is only set here.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // E: onCreate

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish. A loader that is still loading or saving is marked
        // CANCELLED, and a running or waiting expander is cancelled.
        if(status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null)
            {
                if (playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if(playlistExpander != null)
        {
            if(playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.WAITING)
                playlistExpander.cancel();
        }

        super.onDestroy();
    } // end onDestroy

    /**
     * This runs on the main thread before the intent is queued, so ACTION_CANCEL reaches the
     * operation now running on the worker instead of waiting its turn. The cancel intent still
     * goes to super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // if intent is for cancellation then set the cancelled flag
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if(playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(playlistExpander != null) playlistExpander.cancel();

                stopSelf(); // will also call onDestroy() method
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, only files at most one day old are loaded. buildLoadIntent
                // passes 0 to remove that limit.
                final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day

                if(filename != null && !"".equals(filename))
                {
                    Playlist result = loadPlaylist(filename, max_age_millisecs);
                    // A cancel, a failed loader or a cancelled expander all report
                    // CANCELLED_LOADING, even if a playlist was built. Any other null result sends
                    // the not-loaded broadcast with the status loadPlaylist set.
                    if (!cancelled && !(playlistLoader != null && playlistLoader.hasFailed()) && !(playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        if (result != null)
                        {
                            // send broadcast that loading has finished
                            broadcastPlaylistLoaded(result,filename);
                            return;
                        }

                        broadcastPlaylistNotLoaded(filename);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);     // no playlist ID
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist_temp = null;
                // Expansion works from the playlist cached by the last load or expand. Without one
                // it ends in ERROR_EXPANDING.
                Playlist playlist = Podcast25766_PlaylistManager.cachedPlaylist;
                String playlist_ID = null;

                if (playlist != null)
                {
                    playlist_ID = playlist.id;
                    // A missing extra gives ID 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int files_res_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename that is not empty. A null filename
                    // passes this check and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean save_after_expanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null)
                    {
                        Resources resources = this.getResources();
                        if (resources != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);

                            if (playlistExpander != null)
                            {
                                String[] files = resources.getStringArray(files_res_ID);
                                String[] titles = resources.getStringArray(titles_res_ID);
                                String[] descriptions = resources.getStringArray(descriptions_res_ID);
                                String[] track_types = resources.getStringArray(track_types_res_ID);

                                playlistExpander.source = playlist.source;
                                playlistExpander.cacheDir = playlist.cacheDir;
                                playlistExpander.name = playlist.name;
                                playlistExpander.description = playlist.description;

                                // The expander copies the cached playlist's id, dir and metadata,
                                // then builds a new playlist from the four arrays.
                                playlist_temp = playlistExpander.setArrays(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    if (!cancelled && playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_ID);
                    }
                    else if (playlist_temp != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // hand the expanded playlist to AudioService
                        AudioService.onPlaylistExpanded(playlist_temp);

                        // broadcastPlaylistExpanded replaces the cache with the expanded playlist,
                        // the same one AudioService gets.
                        broadcastPlaylistExpanded(playlist_temp,playlist_temp.id);

                        if (save_after_expanding)
                        {
                            // If this save fails, the status becomes ERROR_SAVING even though
                            // EXPANDED was already broadcast.
                            savePlaylist(playlist_temp, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_ID);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);     // no filename, no playlist ID
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself and handles a null cache or filename.
                savePlaylist(Podcast25766_PlaylistManager.cachedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelled flag will already be set
            }
        }
        else
        {
            // the Intent is the means of communication to this IntentService;
            // if the intent is null, there is nothing much that can be done
        }
    } // onHandleIntent

    private void broadcastPlaylistNotLoaded(String filename)
    {
        // send broadcast that loading has finished without a playlist
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PLAYLIST_MGR_BCAST_PLAYLIST_NOT_LOADED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast_intent.putExtra(EXTRA_STATUS, this.status.name());
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        // send broadcast that loading has finished
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PLAYLIST_MGR_BCAST_PLAYLIST_LOADED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

        // cache playlist for pickup by the receivers
        setCachedPlaylist(playlist);

        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);

        // Receivers read the cached playlist that was set above. LocalBroadcastManager delivers on
        // the main thread after this call.
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist_temp,String playlist_id)
    {
        // send broadcast that expansion has finished
        Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(PLAYLIST_MGR_BCAST_PLAYLIST_EXPANDED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);

        // cache playlist for pickup by the receivers
        setCachedPlaylist(playlist_temp);

        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID,playlist_id);

        broadcastManager.sendBroadcast(broadcast_intent);
    }

    /**
     * Private preferences file holding only the status under PREF_STATUS.
     */
    private static final String PLAYLIST_MGR_PREFS = "cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager";

    public static final String ACTION_PREFIX = "cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.";

    /**
     * ACTION to load the playlist into memory. Input: EXTRA_FILENAME (required), EXTRA_MAX_AGE_MILLISECS (optional).
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * ACTION to expand the cached playlist from string-array resources.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * ACTION to save the cached playlist to EXTRA_FILENAME. It reports ERROR_SAVING when there is
     * no cached playlist or no filename.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    /**
     * ACTION to cancel the currently running operation.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast sent when the playlist finishes loading.
     */
    public static final String PLAYLIST_MGR_BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast sent when the playlist could not be loaded.
     */
    public static final String PLAYLIST_MGR_BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when the playlist finishes expanding.
     */
    public static final String PLAYLIST_MGR_BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when the playlist finishes saving.
     */
    public static final String PLAYLIST_MGR_BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error occurs.
     */
    public static final String PLAYLIST_MGR_BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * String extra containing the filename of the file to be loaded or saved.
     */
    public static final String EXTRA_FILENAME = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILENAME";

    /**
     * Long extra containing the maximum age in milliseconds of the file at the ACTION_LOAD intent.
     * If the file is older than this number of milliseconds, the playlist will not be loaded into memory.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Preference key under which the status of the PlaylistManager is stored.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Int extra containing the resource ID of the String[] containing the file names to expand at the ACTION_EXPAND intent.
     */
    public static final String EXTRA_FILES_RES_ID = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Int extra containing the resource ID of the String[] containing the titles of the playlist entries to expand to at the ACTION_EXPAND intent.
     */
    public static final String EXTRA_TITLES_RES_ID = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Int extra containing the resource ID of the String[] containing the descriptions of the playlist entries to expand to at the ACTION_EXPAND intent.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Int extra containing the resource ID of the String[] containing the track types of the playlist entries to expand to at the ACTION_EXPAND intent.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * String extra containing the status name in the error and not-loaded broadcasts.
     */
    public static final String EXTRA_STATUS = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.STATUS";

    /**
     * String extra containing the ID of the playlist in the broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Boolean extra to tell the Playlist Manager to save to the given EXTRA_FILENAME when it has finished expanding the playlist.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
}
