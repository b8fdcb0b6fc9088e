/*
 * Shows a podcast episode list and drives playback, downloads and ringtone setting for its tracks.
 * The activity binds to AudioService for playback and to AudioCacheService for downloads and saved
 * progress. It builds the playlist either directly from four parallel string-array resources or
 * through the Podcast25766_PlaylistManager service, which loads, expands and saves a JSON file and
 * answers with local broadcasts. The shared `playlist` field is replaced whenever a loaded or
 * expanded playlist arrives, and is then pushed to both the RecyclerView adapter and the audio
 * service. onStart binds the services and registers four receivers, and onStop saves state,
 * unbinds and unregisters them. The service connection callbacks start a background cache sync and
 * any pending auto-play.
 */
package cloud.torviria.mahmudshahatanwer;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the transport buttons, as the track-click listener that opens the
 * episode screen, and as the builder of each row's context menu. The context menu encodes the
 * track index as the item id and the action as the group id.
 */
public class Podcast25766 extends AndromoActivity implements 
    View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
  /**
   * Last text passed to setTrackTitle. It is written to the saved-instance bundle and reapplied in
   * onCreate, so an error message survives rotation.
   */
  private String statusText;
  /**
   * Set from the binder in audioServiceConnection and cleared in onDestroy. Almost every method
   * checks it for null because binding completes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * audioCacheStartRequested is set before bindService returns. A second onStart before the
   * connection arrives therefore does not bind again, and onStop unbinds when either flag is true.
   */
  private boolean audioCacheBound;
  private boolean audioCacheStartRequested;
  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Most recent cache-sync run. onStop cancels it, and onPostExecute ignores results from a
   * cancelled run.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog for the track info dialog. onPrepareDialog fills it, and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info description. It is saved and restored through the bundle, and
   * onPrepareDialog reapplies it after layout.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the contents of the track info dialog. showTrackInfo fills them and
   * they are kept across recreation under the KEY_TRACK_INFO_* keys. Album, artist and year are
   * always set to empty strings in showTrackInfo, so those rows are hidden.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched. Non-null means the "getting track info" progress dialog is
   * wanted. It is saved as a parcelable so that onCreate can tell a fetch was underway.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Background task fetching the info for gettingTrackInfoItem. It is cancelled from the progress
   * dialog's cancel listener and from onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNewHtml with a live stream's URL. When they are equal, onPrepareDialog shows
   * empty stream info instead of starting a StreamInfoTask. It is volatile because task callbacks
   * may read it off the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the playlist comes from the playlist manager service rather than straight from
   * resources. Only then does onStop save it and onRestart refresh it.
   */
  private boolean playlistIsExpandable;
  /**
   * Requests that track 0 start once both the playlist and the audio service are available.
   * onCreate sets it false.
   */
  private boolean playFirstPending;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause, which marks a
   * configuration change in progress.
   */
  private boolean configChanging;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records a progress request made while refreshMenuItem was still null. onCreateOptionsMenu
   * starts the progress once the item exists, and hideRefreshProgress clears the request.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item. It is true for expandable playlists and
   * survives recreation through the bundle.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is meant to be visible. The dialog's OK and cancel listeners
   * clear it, and onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * The list shown by the adapter. It may be the very instance held by AudioService after
   * reconciliation in audioServiceConnection, so index changes made by one are seen by the other.
   */
  private Playlist playlist;

  private CacheController cacheController;

  private SeekBar seekBar;
  
  private TextView timeCurrentText;
  private TextView trackTitleText;
  /**
   * Index passed to AppLabels.getLabel for the fallback share text. A value of -1 means unset, and
   * onCreate then replaces it with AppLabels.getDefaultIndex.
   */
  int colorIndex = -1;
  /**
   * A pending sound-setting request and its track. Both survive the permission dialog and the
   * system settings round trip, and -1 in either means no request. Every outcome path resets them.
   */
  private int permissionRequestType = -1;
  private int permissionTrackIndex = -1;
  /**
   * Used both as the request code passed to requestPermissions and as the selector in
   * onRequestPermissionsResult. The values must therefore stay distinct from other request codes
   * this activity receives there.
   */
  private static final int PERMISSION_RINGTONE = 1;
  private static final int PERMISSION_NOTIFICATION = 2;
  private static final int PERMISSION_ALARM = 3;
  /**
   * Context menu group ids. They must stay distinct because onContextItemSelected dispatches on
   * the group. The episode screen uses the same values as its context menu item ids.
   */
  private static final int RINGTONE_GROUP = 1;
  private static final int NOTIFICATION_GROUP = 2;
  private static final int ALARM_GROUP = 3;
  private static final int SHARE_GROUP = 4;
  static final int DOWNLOAD_GROUP = 11;
  static final int DOWNLOAD_ONLY_GROUP = 12;
  static final int CANCEL_DOWNLOAD_GROUP = 13;
  static final int STREAM_GROUP = 14;
  static final int PLAY_GROUP = 15;
  static final int PAUSE_GROUP = 16;
  static final int STOP_GROUP = 17;
  static final int REWIND_GROUP = 18;
  static final int DELETE_GROUP = 19;
  /**
   * Another context menu group. Its value must differ from every other group id handled in
   * onContextItemSelected.
   */
  private static final int GET_TRACK_INFO_GROUP = 6;
  /**
   * Ids for showDialog and removeDialog. onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Request code for the system write-settings screen, matched in onActivityResult to continue the
   * ringtone permission chain.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Toolbar colour reported by onToolbarSwatchReady. It is only overwritten when a colour other
   * than -1 arrives.
   */
  private int toolbarSwatch;
  /**
   * Static, so the flag is shared by every instance of this screen. When false,
   * onCreateTrackContextMenu offers no download entries.
   */
  private static boolean downloadMenuEnabled;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayMode playMode = PlayMode.STREAM;
  
  /**
   * One Toast reused by showToast, so a rapid series of messages replaces the text instead of
   * queueing separate toasts.
   */
  private Toast toast = null;
  
  private int savedPosition = -536870913;
  private int savedDuration = -536870913;
  
  /**
   * audioServiceStartRequested marks a bind in flight. onStart and playTrack check it so they
   * don't bind twice, and onStop unbinds when either flag is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStartRequested = false;
  
  // Whether we can set the device ringtone.
  private boolean canSetRingtone = false;
  
  // Whether we can set the notification sound.
  private boolean canSetNotification = false;
  
  // Whether we can set the alarm sound.
  private boolean canSetAlarm = false;
  
  // Whether the share option is turned on or not.
  private boolean shareEnabled = false;
  
  // Whether the share menu option is visible.
  private boolean shareMenuVisible = false;
  
  /**
   * Visibility phase toggled by each run of blinker.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed on the main thread, so posted runnables run on the
   * UI thread. showTrackInfo relies on this when called back from a background task.
   */
  private final Handler handler = new Handler();
  
  /**
   * Display rotation recorded in onCreate. It stays -1 when no display is available.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
   * consumed once, either in onServiceConnected or in setupAdapter, whichever has both a playlist
   * and the service first.
   */
  private int autoPlayTrack = -1;
  
  /**
   * One checker shared by all instances and passed to isParentReachable.
   */
  private static AndromoActivity.ReachabilityChecker reachabilityChecker =
      new AndromoActivity.ReachabilityChecker();
  
  /**
   * Wraps createPlayIntent in a service PendingIntent. Android matches PendingIntents on the
   * intent's action, data and component plus the request code, not on extras, so callers pass a
   * fresh requestCode to keep one track's play intent from replacing another's. DOWNLOAD_GROUP
   * uses it to start playback after the download finishes.
   */
  static PendingIntent createPlayPendingIntent(
      Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
    return PendingIntent.getService(
        context, requestCode, createPlayIntent(context, playlist, trackIndex, title), 0);
  }
  
  /**
   * Builds the PLAY intent the audio service will receive later, possibly after this activity is
   * gone. Beyond the track index, player type 2, playlist id and manager action prefix, it carries
   * a PendingIntent that asks the playlist manager to load the saved JSON. That lets the service
   * rebuild the playlist without this screen.
   */
  private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
    Intent intent = new Intent(
        "cloud.torviria.mahmudshahatanwer.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
    // A null playlist simply omits the id extra. The track index is still sent.
    if (playlist != null) {
      intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYLIST_ID", playlist.id);
    }
    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYLIST_MANAGER_PREFIX",
        Podcast25766_PlaylistManager.getActionPrefix());
    // Null or empty titles leave the extra absent rather than blank.
    if (title != null && !title.isEmpty()) {
      intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TITLE", title);
    }
    
    Intent loadIntent = Podcast25766_PlaylistManager.buildLoadIntent(
        context, "Podcast25766_playlist.json");
    // Takes its own request code from RequestCodes.next, so the load intent does not collide with
    // the outer play PendingIntent.
    PendingIntent loadPendingIntent = PendingIntent.getService(
        context, RequestCodes.next(), loadIntent, 0);    
    intent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
    
    return intent;
  }

  /**
   * Reconciles playlists once the audio service is bound. If the service has no playlist or an
   * empty one, it is given ours. If it holds the same playlist, this screen adopts the service's
   * instance so the current index and player state are shared, and the adapter is switched to it.
   * A different non-empty playlist is left playing untouched.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioService = (AudioService)((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
        } else if (playlist.isSame(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        
        // Cache status rows depend on which item the service is playing, so a sync runs as soon as
        // the service is known.
        cacheSyncStart();
        
        // An explicit auto-play track takes precedence over playFirstPending, and both are cleared
        // afterwards so that setupAdapter does not start playback a second time.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstPending = false;
        } else if (playFirstPending) {
          playTrack(0);
          playFirstPending = false;
        }
      }
      // Triggers onPrepareOptionsMenu, so the "go to current track" item reflects the newly bound
      // service.
      supportInvalidateOptionsMenu();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared. The audioService reference stays until onDestroy, so null checks
      // alone do not show the service is alive.
      audioServiceBound = false;
    }
  };
  
  /**
   * Connects the cache service. It selects the shared cache file, preloads this screen's own cache
   * file, re-enables caching on the audio service when it plays our playlist, and hands the cache
   * controller to the adapter. A sync then runs so the rows show current download state.
   */
  private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceReference.get();
      audioCacheBound = true;
      
      // "audio_cache.dat" is the active cache and "Podcast25766_cache.dat" is preloaded.
      // AudioCacheServiceReceiver reacts to a LOADED broadcast for either name.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.preloadCache("Podcast25766_cache.dat");
      
      if (audioService != null && playlist != null &&
          playlist.isSame(audioService.getPlaylist())) {
        audioService.setCacheEnabled(true);
      }

      // The adapter exists only after setupAdapter has run. Until then the controller is supplied
      // later by setupAdapter.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(audioCacheService);
      }
      
      cacheSyncStart();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName className) {
      audioCacheBound = false;
      // The adapter loses its controller here. audioCacheService itself is only cleared in onStop.
      cacheController = null;
      
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheController(null);
      }
    }
  };
  
  /**
   * Local-broadcast receiver for cache events, registered in onStart. STATUS_CHANGE redraws every
   * row. LOADED for either cache file triggers a new sync and a redraw. DELETED shows a toast only
   * for tracks in this playlist. ERROR shows the message when it is non-empty.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADED".equals(action) ||
          "cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            playlist != null) {
          playlist.indexOf(fromUri);
        }
      } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DELETED".equals(action)) {
        String fromUri = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 &&
            playlist != null) {
          // indexOf returns -1 for URLs outside this playlist, so deletions made for other lists
          // stay silent.
          if (playlist.indexOf(fromUri) != -1) {
            Toast.makeText(Podcast25766.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
          }
        }
      } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.FILENAME");
        if (filename != null) {
          // Only the two file names selected in audioCacheServiceConnection matter. Loads of other
          // cache files are ignored.
          if (filename.equals("audio_cache.dat") ||
              filename.equals("Podcast25766_cache.dat")) {
            cacheSyncStart();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.CANCELLED".equals(action)) {
      } else if ("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE");
        if (errorMessage != null && errorMessage.length() > 0) {
          Toast.makeText(Podcast25766.this, errorMessage, Toast.LENGTH_LONG).show();
        }
      }
    }
  }
  
  /**
   * Receives the playlist manager's results. Both LOADED and EXPANDED take the new playlist from
   * the manager's static cache, reset repeat to OFF, apply getShuffleMode, reconcile with the
   * service and rebuild the adapter. NOT_LOADED falls back to expanding from resources.
   * ERROR_EXPANDING only stops the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before `playlist` is replaced, because it compares the service's playlist with
        // the old list. The service is only updated when it had nothing or was playing this same
        // list.
        boolean syncService = (audioService != null && 
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));
        
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        
        // The playlist arrives through Podcast25766_PlaylistManager's static cache, not in the
        // broadcast. When the cache is null the broadcast changes nothing.
        Playlist cachedPlaylist = Podcast25766_PlaylistManager.getCachedPlaylist();
        if (cachedPlaylist != null) {
          playlist = cachedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          // Bring the new playlist in line with the one the audio service is playing
          syncWithServicePlaylist(playlist);
          
          setupAdapter();
          
          // After a load, the playlist is handed back to the manager and written again through
          // requestPlaylistSave. An expansion already saves when SAVE_AFTER_EXPANDING is set, so
          // that branch skips this.
          requestPlaylistSave();
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else if ("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the list is rebuilt from the resource arrays. The reply comes
        // back as PLAYLIST_EXPANDED or ERROR.
        requestPlaylistExpand();
      } else if ("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean syncService = (audioService != null && 
            (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)));

        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist cachedPlaylist = Podcast25766_PlaylistManager.getCachedPlaylist();
        if (cachedPlaylist != null) {
          playlist = cachedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          // Bring the new playlist in line with the one the audio service is playing
          syncWithServicePlaylist(playlist);
          
          setupAdapter();
          
          if (syncService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        // Progress is hidden even when the cache was empty, so the refresh indicator cannot stay
        // on.
        hideRefreshProgress();
      } else if ("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra(
            "cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // valueOf throws IllegalArgumentException for a string that names no PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }
  
  /**
   * Aligns newPlaylist with what the service is playing before handing it over. If the current
   * `playlist` differs from the service's playlist in any of ten fields, and the service's list
   * isSame newPlaylist, the index of the service's current item is located in newPlaylist. If the
   * lists are not the same, the method returns without touching the service. The service's player
   * state is always copied when the service has a playlist.
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.validate();
        Playlist current = playlist;
        boolean same = true;
        // Identical instances count as the same without comparing fields.
        if (current != servicePlaylist) {
          if (current != null) {
            if (!ObjectUtils.equal(servicePlaylist.source, current.source)
                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                || !ObjectUtils.equal(servicePlaylist.ordering, current.ordering)
                || !ObjectUtils.equal(servicePlaylist.folder, current.folder)
                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                || !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp)
                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                || !ObjectUtils.equal(servicePlaylist.attributes, current.attributes)
                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                || !ObjectUtils.equal(servicePlaylist.title, current.title)) {
              same = false;
            }
          } else {
            same = false;
          }
        }
        if (!same) {
          // A service playing an unrelated playlist is left alone. The early return also skips
          // setPlaylist below.
          if (!servicePlaylist.isSame(newPlaylist)) {
            return;
          }
          // Keeps the service's own index when it still points at the item being played. Otherwise
          // the item is searched for in newPlaylist.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !audioService.getCurrentItem().isSame(servicePlaylist.getItem(index))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = -1;
              if (newPlaylist.items != null) {
                int size = newPlaylist.items.size();
                for (int i = 0; i < size; i++) {
                  // Searches by equals first. For example, if the service plays the item at index
                  // 3 of the old list and newPlaylist holds an equal item at index 5, the current
                  // index becomes 5.
                  if (currentItem.equals(newPlaylist.items.get(i))) {
                    index = i;
                    break;
                  }
                }
              }
              if (index == -1) {
                // Falls back to URL matching when no element is equal, such as when item metadata
                // changed between loads.
                index = newPlaylist.indexOf(currentItem.url);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves newPlaylist's current index as it was.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      // Reached whenever the service exists, including when it had no playlist at all.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }
  
  /**
   * Second step of the sound-setting chain. It stores the pending request, then asks for
   * WRITE_EXTERNAL_STORAGE, first showing a rationale dialog when Android asks for one.
   * requestType is used as the permission request code so that onRequestPermissionsResult knows
   * which sound to set. When the permission is already granted, setAudioAs runs at once and the
   * pending request is cleared.
   */
  private void requestStoragePermission(int requestType, int trackIndex) {
    permissionRequestType = requestType;
    permissionTrackIndex = trackIndex;
    
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(
          this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), 
            new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Reads the field rather than the parameter because this runs later, when the
                // dialog button is pressed.
                ActivityCompat.requestPermissions(Podcast25766.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      permissionRequestType);
                return;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestType = -1;
                permissionTrackIndex = -1;
                return;
            }
          }
        }, 
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionTrackIndex = -1;
          }
        });
        return;
      }
      
      // No need to present reasoning why permission is required
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestType);
    } else {
      // The field equals requestType here, since it was stored at the top of this method.
      switch (permissionRequestType) {
        case PERMISSION_RINGTONE:
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_NOTIFICATION:
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_ALARM:
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      permissionRequestType = -1;
      permissionTrackIndex = -1;
    }
  }
  
  /**
   * maxAgeMillis is the maximum age in milliseconds for the saved playlist file. Callers use
   * 0 or one day (24 * 60 * 60 * 1000 = 86,400,000).
   */
  private void requestPlaylistLoad(long maxAgeMillis) {
    // The reply is handled by PlaylistManagerReceiver.
    Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.action.LOAD",
        null, this, Podcast25766_PlaylistManager.class);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILENAME", 
        "Podcast25766_playlist.json");
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Called by the track-info task listeners, possibly off the UI thread, so all dialog work is
   * posted to handler. The task and item are cleared first so the progress dialog's cancel
   * listener has nothing left to cancel. With stream info, the title gains the current song after
   * two line separators, for example "Show" plus song "Tune" gives "Show", a blank line, then
   * "Tune". The status line, listener counts, peak, max and bitrate follow. Without info only the
   * item title and description are shown.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          
          String shoutcastString;
          // StreamInfo.empty() is compared by reference, so only that exact object counts as "no
          // info".
          if (info != null && info != StreamInfo.empty()) {            
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator +
                  info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            
            // A status of 0 reads as offline. Any other value reads as online.
            shoutcastString = getString(info.status == 0 ?
                R.string.metadata_status_offline : R.string.metadata_status_online);
            shoutcastString += lineSeparator + 
                getString(R.string.metadata_current_listeners,
                info.currentListeners, info.uniqueListeners);
            shoutcastString += lineSeparator +
                getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastString += lineSeparator +
                getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastString += lineSeparator +
                getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
            shoutcastString = "";
          }
          
          // These three stay empty here, so onPrepareDialog hides the album, artist and year rows.
          trackInfoAlbum = "";
          trackInfoArtist = "";
          trackInfoYear = "";
          trackInfoShoutcast = shoutcastString;
          trackInfoDescription = item.description;
          
          // A fresh dialog starts scrolled to the top. Only a recreated one restores a saved
          // offset.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          
          isNewHtml(item.url);
        }
      });
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("cloud.torviria.mahmudshahatanwer.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("cloud.torviria.mahmudshahatanwer.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }
  
  /**
   * True when html is non-null and differs from lastBadHtml. onPrepareDialog passes a live
   * stream's URL, so with lastBadHtml null every stream URL counts as new and its info is fetched.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }
  
  /**
   * First step of the sound-setting chain on devices that need WRITE_SETTINGS. It stores the
   * pending request and, on OK, opens the system write-settings screen. onActivityResult then
   * continues with requestStoragePermission. Cancel or back clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    permissionRequestType = requestType;
    permissionTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's own entry.
            intent.setData(Uri.parse("package:cloud.torviria.mahmudshahatanwer"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            return;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestType = -1;
            permissionTrackIndex = -1;
            return;
        }
      }
    }, 
    new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        permissionRequestType = -1;
        permissionTrackIndex = -1;
      }
    });
  }
  
  /**
   * Both buttons share one listener, which tells them apart by the `which` argument. The cancel
   * listener covers back presses and touches outside the dialog.
   */
  private void showPermissionDialog(String message, 
      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
    AlertDialog.Builder builder = 
        new AlertDialog.Builder(Podcast25766.this);
    AlertDialog alertDialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(onCancelListener).create();
    alertDialog.show();
  }
  
  /**
   * Looks up the title view lazily and keeps it. playTrack and onStop clear the cached view so it
   * is found again. When the layout has no such view, the text is only stored in statusText.
   */
  private void setTrackTitle(String statusMessage) {
    statusText = statusMessage;
    if (trackTitleText == null) {
      trackTitleText = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleText != null) {
      trackTitleText.setText(statusMessage);
    }
  }
  
  /**
   * Makes trackIndex current and starts it. The item comes from the adapter, so nothing plays
   * before setupAdapter has run or while the service is unbound; only the index changes then. The
   * playlist is pushed to the service with caching on, and a PLAY intent is started. When the
   * cache service has a saved position for the URL, SEEK_TO resumes from there. The service is
   * also bound if it is not already.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setCacheEnabled(true);
        
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", trackIndex);
        if (audioCacheService != null) {
          String url = item.url;
          int seekPosition = audioCacheService.getProgress(url);
          // A value of 0 or more is sent. For example, a saved 90000 resumes at 90000, while a
          // negative value adds no extra and playback starts from the service's default.
          if (seekPosition >= 0) {
            playIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.SEEK_TO", seekPosition);
          }
        }
        startService(playIntent);
        
        // Forces setTrackTitle to look the view up again on its next call.
        trackTitleText = null;
        
        if (!audioServiceBound) {
          audioServiceStartRequested = true;
          // Binding with the PLAY intent brings the connection callbacks back, which re-run
          // reconciliation and the cache sync.
          bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
      }
    }
  }
  
  /**
   * Final step of the sound-setting chain. The checks run in order: storage mounted, playlist
   * present, index valid, not a live stream, and for ringtones a phone radio present. Each failure
   * shows its own toast. On success SetRingtoneService receives the item, the playlist folder and
   * the RingtoneManager type, and its result arrives as a local broadcast.
   */
  private void setAudioAs(int trackIndex, int ringtoneType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(Podcast25766.this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    } else {
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
          audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem != null) {
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(Podcast25766.this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();            
          } else {
            // Only the ringtone type needs a phone radio. Notification and alarm sounds go ahead
            // on devices without telephony.
            if (!hasCellularNetwork() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(Podcast25766.this,
                  R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent setRingtone = new Intent(Podcast25766.this, SetRingtoneService.class);
              setRingtone.putExtra("cloud.torviria.mahmudshahatanwer.SetRingtoneService.AUDIO_ITEM", audioItem);
              setRingtone.putExtra("cloud.torviria.mahmudshahatanwer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setRingtone.putExtra("cloud.torviria.mahmudshahatanwer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
              startService(setRingtone);
            }
          }
        } else {
          Toast.makeText(Podcast25766.this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Podcast25766.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }
  
  /**
   * Accepts only MEDIA_MOUNTED, so read-only storage fails here. CacheSyncTask, which only checks
   * file existence, also accepts read-only storage.
   */
  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();  
    return Environment.MEDIA_MOUNTED.equals(state);
  }
  
  /**
   * Maps the three RingtoneManager types to display names. Any other value throws
   * IllegalArgumentException, and every caller here passes one of the three constants.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resInt;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resInt = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_ALARM:
        resInt = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resInt = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resInt);
  }
  
  private static String getEventName() {
    // Yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast25766_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  @Override
  protected boolean isParentReachable() {
    return reachabilityChecker.isReachable(Podcast25766.this, "material");
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  
  /**
   * Supplies the layout that the base activity inflates. It contains R.id.recycler, which onCreate
   * requires.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }
  
  /**
   * Called when the user returns from the write-settings screen. resultCode is not consulted; the
   * permission is checked again directly. If it is now granted and a request is pending, the chain
   * continues to the storage permission step. Otherwise the pending request is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestType != -1 &&
            permissionTrackIndex != -1) {
          requestStoragePermission(permissionRequestType, permissionTrackIndex);
        }
      } else {
        permissionRequestType = -1;
        permissionTrackIndex = -1;
      }
    }
    // The base class still receives every result, including this one.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // A value of -1 means no swatch was found, so the previous colour is kept.
    if (swatchColor != -1) {
      toolbarSwatch = swatchColor;
    }
  }
  
  /**
   * Bundle keys written in onSaveInstanceState and read in onCreate. Renaming one loses that value
   * across one recreation.
   */
  protected static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
  private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
  private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
  private static final String KEY_STATUS_TEXT = "StatusText";
  private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY"; 
  
  /**
   * Sets up the list, then restores UI state from the bundle and reads the auto-play extra. It
   * then picks the playlist source. If the manager is idle and the playlist is expandable, a load
   * is requested. If the manager is idle and the playlist is not expandable, the list is built
   * synchronously from the resource arrays. If the manager is already busy, only flags and
   * progress are set, and the result arrives by broadcast.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast25766_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    
    if (colorIndex == -1) {
      colorIndex = AppLabels.getDefaultIndex(this);
    }
    // A saved gettingTrackInfoItem means a fetch was running when the activity was destroyed.
    // Together with showingTrackInfo it changes the maximum age passed to requestPlaylistLoad.
    boolean wasShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
      
      lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
      
      gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
      if (gettingTrackInfoItem != null) {
        wasShowingTrackInfo = true;
      }
      
      trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
      trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
      trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
      trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
      
      statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
      // Reapplies a restored error or status message to the title view.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      
      startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
      needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
      
      playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
    }
    
    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      // The return value is not used.
      intent.getBooleanExtra("fromNotification", false);
    }
    
    playFirstPending = false;
    
    // Skipped while the manager is loading or expanding, so a recreated activity does not issue a
    // second request. The pending one reports back through PlaylistManagerReceiver.
    if (!Podcast25766_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        
        // Passes 0 when a track info dialog was shown or being fetched, and one day otherwise.
        long maxAgeMillis = (showingTrackInfo || wasShowingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
        requestPlaylistLoad(maxAgeMillis);
      } else {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Podcast25766/podcast_playlist_0";
        expander.status = Playlist.PlaylistExpander.Status.LOADING;
        Resources resources = getResources();
        // The four arrays are parallel: element i of each describes track i.
        String[] files = resources.getStringArray(R.array.Podcast25766_track_files);
        String[] titles = resources.getStringArray(R.array.Podcast25766_track_titles);
        String[] descriptions = resources.getStringArray(R.array.Podcast25766_track_descriptions);
        String[] types = resources.getStringArray(R.array.Podcast25766_track_types);
        expander.items = null;
        expander.status = Playlist.PlaylistExpander.Status.LOADING;
        loadItems: {
          // The arrays are used only when all four exist and have equal lengths. For example,
          // three files but two titles leave items null, yet the expander is still marked LOADED
          // with a timestamp.
          if (files != null && titles != null && descriptions != null && types != null
              && files.length == titles.length && files.length == descriptions.length
              && files.length == types.length) {
            expander.items = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
              if (expander.status == Playlist.PlaylistExpander.Status.CANCELLED) {
                break loadItems;
              }
              // valueOf throws IllegalArgumentException when a type string names no AudioItem.Type
              // constant.
              AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
              AudioItem.Builder itemBuilder = new AudioItem.Builder();
              itemBuilder.url = files[i];
              itemBuilder.title = titles[i];
              itemBuilder.description = descriptions[i];
              itemBuilder.type = type;
              expander.items.add(itemBuilder.build());
            }
          }
          expander.timestamp = System.currentTimeMillis();
          expander.status = Playlist.PlaylistExpander.Status.LOADED;
        }
        expander.ordering = Playlist.Ordering.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The same folder, ordering, modes and id are used in requestPlaylistExpand, so a list
        // built here and one expanded by the manager carry identical settings.
        expander.id = Podcast25766_Episode.class.getName();
        playlist = expander.build();
        setupAdapter();
      }
    } else {
      // Only a fresh start recomputes these. A recreated activity keeps the values restored from
      // the bundle.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this);
        needRefreshAction = playlistIsExpandable;
      }
      // Progress is shown only for an expansion in progress. A plain load finishes without it.
      if (Podcast25766_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }
    // Makes the volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    ActivityCleaner.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    
    // The window manager's default display can be null, and rotation then stays -1.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).
        getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
  }

  /**
   * Shows `playlist` in the list. The adapter is created on first use, with this activity as all
   * three of its listeners; after that the existing adapter gets the new playlist and, when bound,
   * the cache controller. The scroll position saved by saveScrollPosition is restored. Finally a
   * pending auto-play runs, but only when it would not interrupt something.
   */
  private void setupAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
          playlist, audioCacheService));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
        if (audioCacheService != null) {
          adapter.setCacheController(audioCacheService);
        }
      }
    }
    restoreScrollPosition();
    
    if (playlist != null && audioService != null) {      
      if (autoPlayTrack >= 0) {
        boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
        // Plays only when the service is stopped, or paused on a different playlist. For example,
        // a service paused on this same playlist keeps its paused position and is not restarted.
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // The auto-play request is used up even when the check above declines to play.
        autoPlayTrack = -1;
      } else if (playFirstPending) {
        boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
          playTrack(0);
        }
      } else {
        // With no pending request, the method returns here without touching playFirstPending.
        return;
      }
      playFirstPending = false;
    }
  }
  
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    ActivityCleaner.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancelling with interrupt stops a running fetch so it doesn't call showTrackInfo on a
   * destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Creates the managed dialogs. The track info dialog inflates audio_track_info into
   * trackInfoView, and both closing paths clear showingTrackInfo. The progress dialog is
   * cancellable. Cancelling it stops the fetch and removes the dialog, so the next showDialog
   * builds it fresh through this method.
   */
  @Override
  protected Dialog onCreateDialog(int dialogId) {
    Dialog dialog;
    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            showingTrackInfo = false;
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        })
        .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface arg0) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              // removeDialog discards the cached managed dialog, unlike dismiss, so onCreateDialog
              // runs again next time.
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(dialogId);
        break;
    }
    return dialog;
  }

  /**
   * Runs on every showDialog. For track info, each optional row shows its heading, divider and
   * text only when its value is non-empty, and is GONE otherwise. The title row always shows, with
   * a fallback string. For the progress dialog, it starts the fetch that fits
   * gettingTrackInfoItem, or closes the dialog when there is no item.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView text;
          View heading;
          View line;
          
          text = (TextView)trackInfoView.findViewById(R.id.title_text);
          if (text != null) {
            // A null or empty title is shown as the "track has no title" string.
            text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
                trackInfoTitle : getString(R.string.track_has_no_title));
          }
          
          heading = trackInfoView.findViewById(R.id.artist_heading);
          line = trackInfoView.findViewById(R.id.artist_line);
          text = (TextView)trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          text = (TextView)trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) { 
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          text = (TextView)trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
          
          heading = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          text = (TextView)trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll runs after the ScrollView has laid out its new text;
                // scrolling earlier could be clamped to zero.
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (text != null) {
              text.setVisibility(View.GONE);
            }
          }
        }
        break;
      case DIALOG_GETTING_TRACK_INFO:
        if (gettingTrackInfoItem != null) {
          final AudioItem item = gettingTrackInfoItem;
          // Live streams fetch stream info through StreamInfoTask. A URL equal to lastBadHtml
          // skips the network and shows the dialog with empty info.
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.url)) {
              gettingTrackInfoItem = item;
              TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo info) {
                  showTrackInfo(item, info);
                }
              };
              StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(item.url);
            } else {
              showTrackInfo(item, StreamInfo.empty());
            }
          } else {
            gettingTrackInfoItem = item;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
              @Override
              public void onTrackInfo(StreamInfo info) {
                showTrackInfo(item, info);
              }
            };
            // Bundled assets are read through an AssetFileDescriptor. Any other non-stream item
            // goes through RemoteTrackInfoTask with its URL.
            if (item.isAsset()) {     
              AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
              trackInfoTask = assetTask;
              try {
                String fileName = item.url;
                String assetDir = playlist.folder;
                // The asset path is the playlist folder plus the item URL. For example, a folder F
                // and a URL "a.mp3" give "F/a.mp3"; an empty or null folder uses the URL alone.
                if (assetDir != null && !("".equals(assetDir))) {
                  fileName = assetDir + "/" + fileName;
                }
                // openFd throws when the asset is missing or stored compressed. The catch clears
                // the fetch state and closes the progress dialog.
                AssetFileDescriptor afd = getAssets().openFd(fileName);
                assetTask.execute(afd);
              } catch (IOException e) {
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  // Posted so the removal runs after the current showDialog call has finished.
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                  });
                }
              }
            } else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
              trackInfoTask = remoteTask;
              remoteTask.execute(item.url);
            }
          }
        } else {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Keeps the share action only when shareMenuVisible is set, shown as an icon action. Keeps the
   * refresh item only when needRefreshAction is set, and starts any progress deferred while the
   * item did not exist yet. The base overload receives the inflater and menu to add its own
   * entries.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if (shareMenuVisible) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      // Storing the item lets showRefreshProgress and hideRefreshProgress reach it later. A null
      // value makes them record the request in startProgressWhenReady instead.
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Handles the options menu. Repeat entries need a playlist to count as handled. Unhandled items
   * fall through to the base class.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // Opens the episode screen only when the service is playing this playlist and has a
        // current index. The episode screen receives the playlist through the manager's static
        // cache, so the cache is set just before starting it.
        if (playlist != null && audioService != null) {
          boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
          int currentTrackIndex = playlist.getCurrentIndex();
          if (isCurrentPlaylist && currentTrackIndex != -1) {
            Intent intent = new Intent(this, Podcast25766_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", currentTrackIndex);
            Podcast25766_PlaylistManager.setCachedPlaylist(playlist);
            startActivity(intent);
            handled = true;
          }
        }
        if (!handled) {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        // Counts as handled even when only the "no current track" toast was shown.
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        break;
      case R.id.shuffle_mode_on:
        break;  
      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(
              audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      case R.id.refresh:
        // The scroll position is saved first so that setupAdapter, run after PLAYLIST_EXPANDED,
        // restores the same row.
        saveScrollPosition();
        requestPlaylistExpand();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.preferences:
        Intent setupIntent = new Intent(this, PodcastPreferences.class);
        startActivity(setupIntent);
        handled = true;
        break;
        
      // Share text prefers the service's now-playing title plus the current item's URL. It falls
      // back to the current playlist item, and finally to the app label.
      case R.id.share:
        String nowPlayingText = "";
        if (audioService != null && audioService.isActive()) {
          String episodeTitle = audioService.getNowPlayingTitle();
          if (episodeTitle != null && episodeTitle.length() > 0 &&
              !episodeTitle.equals(getString(R.string.no_track))) {
            nowPlayingText = getString(R.string.listening_to, episodeTitle);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (nowPlayingText.length() > 0) {
              nowPlayingText += " ";
            }
            nowPlayingText += audioItem.url;
          }
        } else if (playlist != null &&
            playlist.getCurrentIndex() != -1) {
          AudioItem nowPlayingItem = playlist.getCurrentItem();
          nowPlayingText = getNowPlayingText(nowPlayingItem);
        }
        if (nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.listening_to,
              AppLabels.getLabel(this, colorIndex));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
        startActivity(shareIntent);
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Builds "title (album, artist, date) url" inside the listening_to string, omitting absent parts
   * along with their commas. For example, title "Ep 1", artist "Host" and URL u give "Ep 1 (Host)
   * u". Without a title only the URL is used, and the text is always wrapped by listening_to.
   */
  private String getNowPlayingText(AudioItem audioItem) {
    String nowPlayingText = "";
    if (audioItem != null) {
      String titleText = audioItem.title;
      if (titleText != null &&
          titleText.length() > 0) {
        nowPlayingText = titleText;
        String albumText = audioItem.album;
        String artistText = audioItem.artist;
        String yearText = audioItem.year;
        boolean hasAlbum = (albumText != null
            && albumText.length() > 0);
        boolean hasArtist = (artistText != null
            && artistText.length() > 0);
        boolean hasYear = (yearText != null
            && yearText.length() > 0);
        if (hasAlbum || hasArtist || hasYear) {
          nowPlayingText += " (";
          if (hasAlbum) {
            nowPlayingText += albumText;
            if (hasArtist) {
              nowPlayingText += ", " + artistText;
            }
            if (hasYear) {
              // The year field is parsed by DateParser and formatted as an abbreviated date, not
              // printed as stored.
              nowPlayingText += ", " +
                  DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasArtist) {
            nowPlayingText += artistText;
            if (hasYear) {
              nowPlayingText += ", " +
                  DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                      DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else if (hasYear) {
            nowPlayingText +=
                DateUtils.formatDateTime(this, DateParser.parse(yearText).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
          }
          nowPlayingText += ")";
        }
        if (nowPlayingText.length() > 0) {
          nowPlayingText += " ";
        }
        nowPlayingText += audioItem.url;
      } else if (audioItem.url != null && audioItem.url.length() > 0) {
        nowPlayingText = audioItem.url;
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  /**
   * Binds the audio service without starting it; the START action and player type 2 go into the
   * bind intent. The cache service is both started and bound, so it keeps running after unbinding.
   * When the cache service is already bound, only its cache files are selected again. The four
   * local receivers are registered only when their field is null, and onStop unregisters them and
   * clears the fields, so each is registered at most once.
   */
  @Override
  public void onStart() {
    super.onStart();
    
    playMode = PodcastPreferences.getPlayMode(this);
    
    if (!audioServiceBound && !audioServiceStartRequested) {
      audioServiceStartRequested = true;
      Intent startIntent = new Intent("cloud.torviria.mahmudshahatanwer.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    if (!audioCacheBound && !audioCacheStartRequested) {
      audioCacheStartRequested = true;
      // Uses the application context for the cache service intent.
      Intent startIntent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.START", null, 
          getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      // BIND_IMPORTANT raises the cache service's priority to that of this foreground activity
      // while bound.
      bindService(startIntent, audioCacheServiceConnection, 
          Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else if (audioCacheBound && audioCacheService != null) {
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.preloadCache("Podcast25766_cache.dat");
    }
    
    if (audioCacheServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DOWNLOADED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.STATUS_CHANGE");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ALREADY_IN_CACHE");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.DELETED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.LOADED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.CANCELLED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.AudioCache.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      if (audioCacheServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioCacheServiceReceiver, intentFilter);
      }
    }
    
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.broadcast.STATE_CHANGED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.POSITION_CHANGED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(
            audioServiceReceiver, intentFilter);
      }
    }
    
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(
            setRingtoneReceiver, intentFilter);
      }
    }
    
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(
            playlistManagerReceiver, intentFilter);
      }
    }
  }
  
  @Override
  public void onResume() {
    super.onResume();
  }
  
  /**
   * Stores the first fully visible row; -1, when no row is fully visible, becomes 0. It also
   * stores the player state and current index, and commit writes synchronously. getPreferences is
   * private to this activity class.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == -1) {
        pos = 0;
      }
      
      SharedPreferences storage = getPreferences(MODE_PRIVATE);
      if (storage != null) {
        SharedPreferences.Editor editor = storage.edit();
        if (editor != null) {
          editor.putInt("listIndex", pos);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * Only the list index is read back. The player state and current track are written but not read
   * here.
   */
  private void restoreScrollPosition() {
    int pos = 0;
    SharedPreferences storage = getPreferences(MODE_PRIVATE);
    if (storage != null) {
      pos = storage.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Saved on every pause, so the position is kept even if the process is killed while in the
    // background.
    saveScrollPosition();
    configChanging = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * True whenever the service holds a playlist that isSame ours, whether it is playing, paused or
   * stopped.
   */
  private boolean isCurrentPlaylistPlaying() {
    return (audioService != null && playlist != null &&
        playlist.isSame(audioService.getPlaylist()));
  }
  
  /**
   * Dispatches the transport buttons. Play pushes the playlist to the service and sends its
   * current index, or 0 when there is no playlist. Previous and next go to the service when it
   * owns our playlist; otherwise they only move this list's own current index and redraw. The
   * repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
   * step.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int viewId = view.getId();
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent serviceIntent = new Intent(
              audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
          serviceIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.TRACK_INDEX", trackIndex);
          serviceIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 2);
          startService(serviceIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (viewId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (viewId == R.id.prev) {
        boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
        if (isCurrentPlaylist) {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Podcast25766.this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.next) {
        boolean isCurrentPlaylist = isCurrentPlaylistPlaying();
        if (isCurrentPlaylist) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.next(Playlist.Trigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Podcast25766.this,
              R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (viewId == R.id.indicator_shuffle) {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          getString(R.string.audio_shuffle_is_on);
        } else {
          getString(R.string.audio_shuffle_is_off);
        }
      } else if (viewId == R.id.indicator_repeat) {
        // A missing playlist or a null repeat mode counts as OFF, so the first tap selects
        // ONE_TRACK.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  
  /**
   * Supplies the shuffle mode given to playlists built in onCreate and requestPlaylistExpand and
   * to those loaded in PlaylistManagerReceiver.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffleMode = audioService.getShuffleMode();
        } else {
          shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }
    return shuffleMode;
  }
  
  /**
   * Applies the mode to the service and to the playlist, then stores its enum name under
   * REPEAT_MODE in the named preferences file. The options menu passes a null message, so menu
   * changes stay silent, while the repeat indicator passes one.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode,
      String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getSharedPreferences(
        "cloud.torviria.mahmudshahatanwer.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(
            "REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (message != null &&
        message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Empty or null messages are ignored. Otherwise the single toast has its text replaced and is
   * shown again.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);      
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * Order matters. The playlist is saved while `playlist` is current. The sync task is cancelled
   * before the services are released. AudioCacheService.requestSave receives the cache reference
   * before it is cleared, and the receivers are unregistered after the unbinds.
   */
  @Override
  public void onStop() {
    super.onStop();
    
    // Skipped while the manager is already saving or expanding, because an expansion saves on its
    // own when SAVE_AFTER_EXPANDING is set.
    if (playlistIsExpandable && !Podcast25766_PlaylistManager.isSavingOrExpanding(this)) {
      requestPlaylistSave();
    }
    
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    if (audioServiceBound || audioServiceStartRequested) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceStartRequested = false;
    }
    
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if (adapter != null) {
      // The adapter drops the controller before the cache service is unbound, so rows do not query
      // an unbound service.
      adapter.setCacheController(null);
    }
    
    AudioCacheService.requestSave(this, audioCacheService);
    
    if (audioCacheBound || audioCacheStartRequested) {
      unbindService(audioCacheServiceConnection);
      audioCacheBound = false;
      audioCacheStartRequested = false;
      audioCacheService = null;
    }
    
    if (audioCacheServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          audioCacheServiceReceiver);
      audioCacheServiceReceiver = null;
    }
    
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(
          playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    
    // Cached views are dropped. setTrackTitle and setTimeCurrent find them again, and the position
    // updates skip work while seekBar is null.
    trackTitleText = null;
    seekBar = null;
    
    // Also clears startProgressWhenReady, so a menu built after restart does not show stale
    // progress.
    hideRefreshProgress();
  }
  
  /**
   * Writes the state that onCreate reads back. The scroll offset comes from the live dialog view
   * only while the dialog is showing; otherwise the last offset is left out of the bundle.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (gettingTrackInfoItem != null) {
      outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
    }
    outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
    
    outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }
    outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    
    outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
    outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
    
    outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
    outState.putString(KEY_STATUS_TEXT, statusText);
  }
  
  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Ignores every broadcast unless the service's playlist is this one, so another screen's
   * playback never redraws this list. STATE_CHANGED redraws all rows. POSITION_CHANGED moves the
   * seek bar and updates the elapsed time. ERROR puts the message into the track title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("cloud.torviria.mahmudshahatanwer.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.STATE");
        intent.getIntExtra("cloud.torviria.mahmudshahatanwer.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("cloud.torviria.mahmudshahatanwer.broadcast.POSITION_CHANGED".equals(action)) {
        // seekBar is null after onStop, so position updates only apply when a seek bar is
        // attached.
        if (seekBar != null) {
          int position = intent.getIntExtra(
              "cloud.torviria.mahmudshahatanwer.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeCurrent(TimeFormatter.formatTime(position));
        }
      } else if ("cloud.torviria.mahmudshahatanwer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
      } else if ("cloud.torviria.mahmudshahatanwer.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("cloud.torviria.mahmudshahatanwer.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("cloud.torviria.mahmudshahatanwer.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Sync the UI with the cache status
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {    
    /**
     * For each playlist item with a cache entry, it checks the file behind the entry. A pinned
     * entry whose file is gone is unpinned. A DOWNLOADED entry is pinned when its file exists and
     * reset to NONE when it does not. With a service, queued remote non-live items restart
     * downloading when online, and PLAYING or STREAMING marks move to STOPPED on rows that are not
     * the service's current item. The current item's status follows the service state. It returns
     * true when anything changed.
     */
    @Override
    protected final Boolean doInBackground(Void... params) {
      // onStop and onDestroy null the service fields on the main thread while this runs, so the
      // references are taken once here.
      final AudioCacheService audioCacheService = Podcast25766.this.audioCacheService;
      final AudioService audioService = Podcast25766.this.audioService;
      boolean updated = false;
      if (playlist != null && audioCacheService != null) {
        String externalStorageState = Environment.getExternalStorageState();
        // Read-only storage is accepted because only the file's existence is checked.
        boolean externalStorageMounted = (Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
            Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState));
        boolean hasInternetConnectivity = ConnectivityChecker.isConnected();
        if (audioService != null) {
          boolean isCurrentPlaylist = playlist.isSame(
              audioService.getPlaylist());
          // When the service plays another list, rows are compared against AudioItem.empty().
          // Every later use of isCurrentItem is also paired with isCurrentPlaylist.
          AudioItem currentItem = (isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
          int size = playlist.size();
          for (int i = 0; i < size; i++) {
            // Checked per row, so cancel(true) from onStop ends the loop at the next item.
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              boolean isCurrentItem = item.isSame(currentItem);
              if (audioCacheService.hasCacheEntry(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  // An unmounted card or a missing file name counts as a missing file. For
                  // example, with the card removed every pinned entry is unpinned.
                  if (externalStorageMounted &&
                      audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filePath);
                    fileExists = file.exists();
                  }
                  
                  if (!fileExists) {
                    audioCacheService.setPinned(url, false);
                    updated = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileExists = false;
                  if (externalStorageMounted &&
                      audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filePath);
                    fileExists = file.exists();
                  }
                  
                  if (fileExists) {
                    audioCacheService.setPinned(url, true);
                  } else {                  
                    audioCacheService.setStatus(url, CacheItem.Status.NONE);
                  }
                  updated = true;
                }
                CacheItem.Status status = cacheItem.status;
                // Downloads resume only with connectivity and only for remote items that are not
                // live streams, which cannot be cached.
                if (hasInternetConnectivity && status == CacheItem.Status.QUEUED) {
                  if (item.isRemote() && !item.type.isLiveStream()) {
                    audioCacheService.download(item.url, false);
                  }
                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                  if (!isCurrentPlaylist || !isCurrentItem) {
                    audioCacheService.setStatus(url, CacheItem.Status.STOPPED);
                    updated = true;
                  }
                }
              }
              
              // The current item ends as STREAMING or PLAYING while the service plays, and as
              // PAUSED while it is paused. A stopped service leaves the status as set above.
              if (isCurrentPlaylist && isCurrentItem) {
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
                  } else {
                    audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
                  }
                  updated = true;
                } else if (audioService.isPaused()) {
                  audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
                  updated = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the file-existence checks run. Play states are not
          // touched.
          int size = playlist.size();
          for (int i = 0; i < size; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = playlist.getItem(i);
            if (item != null) {
              String url = item.url;
              if (audioCacheService.hasCacheEntry(url)) {
                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (externalStorageMounted &&
                      audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filePath);
                    fileExists = file.exists();
                  }
                  if (!fileExists) {
                    audioCacheService.setPinned(url, false);
                    updated = true;
                  }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean fileExists = false;
                  if (externalStorageMounted &&
                      audioCacheService != null &&
                      cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    String filePath = audioCacheService.getFilePath(cacheItem.fileName);
                    File file = new File(filePath);
                    fileExists = file.exists();
                  }
                  
                  if (fileExists) {
                    audioCacheService.setPinned(url, true);
                  } else {                  
                    audioCacheService.setStatus(url, CacheItem.Status.NONE);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      }
      return updated;
    }
    
    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled run never touches the UI, even if it finished its loop.
      if (isCancelled()) {
        return;
      }
      if (result && recyclerView != null) {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    
    @Override
    protected final void onCancelled() {
    }
  }
  
  /**
   * A new task runs on each call: from both service connections and from cache LOADED broadcasts.
   * On the default AsyncTask executor these runs queue one after another.
   */
  private void cacheSyncStart() {
    cacheSyncTask = new CacheSyncTask();
    if (cacheSyncTask != null) {
      cacheSyncTask.execute();
    }
  }
  
  /**
   * From API 23 on, WRITE_SETTINGS needs the user to grant it through Settings.System.canWrite. On
   * earlier versions it is granted at install, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean canWriteSettings = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(Podcast25766.this);
    } else {
      canWriteSettings = true;
    }
    return canWriteSettings;
  }
  
  /**
   * Looks up the elapsed-time view lazily, once, and ignores updates when the layout has no such
   * view.
   */
  private void setTimeCurrent(String string) {
    if (timeCurrentText == null) {
      timeCurrentText = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentText != null) {
      timeCurrentText.setText(string);
    }
  }
  
  /**
   * Defaults to true. A missing TelephonyManager counts as having a radio, and only
   * PHONE_TYPE_NONE makes the result false.
   */
  private boolean hasCellularNetwork() {
    boolean hasCellularNetwork = true;
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);
    if (telephonyManager != null) {
      if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
        hasCellularNetwork = false;
      }
    }
    return hasCellularNetwork;
  }
  
  /**
   * Each run flips the elapsed-time label between visible and invisible. Nothing happens until
   * timeCurrentText has been looked up.
   */
  private Blinker blinker = new Blinker(new Runnable() {
    @Override
    public final void run() {
      if (timeCurrentText != null) {
        timeCurrentText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  
  // Updates the seek bar and the elapsed time once a second while playing
  private Runnable seekBarUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // A position of -1 still reaches setProgress, but the text shows "0:00" instead of a
          // formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setTimeCurrent(TimeFormatter.formatTime(position));
          } else {
            seekBar.setProgress(position);
            setTimeCurrent("0:00");
          }
          // The runnable reschedules itself only while playing, so the chain stops after a pause
          // or stop.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(Podcast25766.this.seekBarUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Creates and sends a request to the playlist manager service to expand the
   * playlist
   */
  private void requestPlaylistExpand() {
    Intent intent = new Intent("cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Podcast25766_PlaylistManager.class);
    
    // Seeds the manager's static cache with an item-less playlist carrying the folder, ordering,
    // modes and id. The manager fills it from the four resource arrays whose ids are passed, and
    // SAVE_AFTER_EXPANDING writes the JSON file. Progress stays visible until PLAYLIST_EXPANDED or
    // an ERROR_EXPANDING broadcast.
    String assetDir = "Podcast25766/podcast_playlist_0";
    Playlist.PlaylistExpander expander =
        new Playlist.PlaylistExpander(this);
    expander.folder = assetDir;
    expander.ordering = Playlist.Ordering.MANUAL;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.id = Podcast25766_Episode.class.getName();
    Podcast25766_PlaylistManager.setCachedPlaylist(expander.build());
    
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILES_RES_ID",
        R.array.Podcast25766_track_files);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Podcast25766_track_titles);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Podcast25766_track_descriptions);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Podcast25766_track_types);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILENAME",
        "Podcast25766_playlist.json");
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    
    showRefreshProgress();
  }

  /**
   * Displays the progress indicator on the refresh menu item, or defers it
   * until the menu item is available.
   */
  private void showRefreshProgress() {
    if (refreshMenuItem != null) {
      // Expanding the refresh item's action view shows its progress. Clearing the flag stops
      // onCreateOptionsMenu from starting it again.
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }
  
  /**
   * Clears the deferred flag even when there is no menu item, so a menu built later does not start
   * progress.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * The manager saves whatever is in its static cache, so the cache must be set before
   * startService. The file name matches the one used by load and expand.
   */
  private void requestPlaylistSave() {
    Intent intent = new Intent(
        "cloud.torviria.mahmudshahatanwer.Podcast25766.PlaylistManager.action.SAVE", null, this,
        Podcast25766_PlaylistManager.class);
    intent.putExtra("cloud.torviria.mahmudshahatanwer.PlaylistManager.extra.FILENAME", 
        "Podcast25766_playlist.json");
    Podcast25766_PlaylistManager.setCachedPlaylist(playlist);
    startService(intent);
  }
  
  /**
   * "Go to current track" is visible only while the service plays this playlist and it has a
   * current index, the same test onOptionsItemSelected applies.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if (gotoItem != null) {
      boolean gotoItemEnabled = false;
      if (playlist != null && audioService != null) {
        boolean isCurrentPlaylist = playlist.isSame(audioService.getPlaylist());
        int currentTrackIndex = playlist.getCurrentIndex();
        if (isCurrentPlaylist && currentTrackIndex != -1) {
          gotoItemEnabled = true;
        }
      }
      gotoItem.setVisible(gotoItemEnabled);
    }
    
    return super.onPrepareOptionsMenu(menu);
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  @Override
  public final void onTrackClick(final int trackIndex) {
    // Negative indices, such as an adapter's no-position value of -1, are ignored.
    if (trackIndex < 0) {
      return;
    }
    
    // CLEAR_TOP reuses an episode screen already on the back stack. The playlist reaches it
    // through the manager's static cache.
    Intent intent = new Intent(this, Podcast25766_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", trackIndex);
    Podcast25766_PlaylistManager.setCachedPlaylist(playlist);
    ActivityCleaner.launch(this, new IntentLauncher(this, intent));
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item id is the track index set in onCreateTrackContextMenu. An id of -1 belongs to
    // another menu and goes to the base class.
    int trackIndex = item.getItemId();
    
    if (trackIndex == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    switch (groupId) {
      case GET_TRACK_INFO_GROUP:
        if (playlist != null) {
          AudioItem trackItem = playlist.getItem(trackIndex);
          if (trackItem != null) {
            gettingTrackInfoItem = trackItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
        
      // Download-and-play applies only to remote, non-live items. A play PendingIntent with a
      // fresh request code travels with the download, so playback starts when it completes. When
      // the cache service is unbound, a DOWNLOAD intent with the AUTOPLAY extras starts it.
      case DOWNLOAD_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            int requestCode = RequestCodes.next();
            PendingIntent pendingPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
            if (pendingPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.url, false, true, pendingPlayIntent);
              } else {
                Intent downloadIntent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY", true);
                downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // The same download request without autoplay, sent directly or through a DOWNLOAD intent
      // when the cache service is unbound.
      case DOWNLOAD_ONLY_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
            if (audioCacheService == null) {
              Intent downloadIntent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              audioCacheService.download(audioItem.url, false);
            }
          }
        }
        break;
      case CANCEL_DOWNLOAD_GROUP:
        // Cancelling needs the bound cache service. Without it the choice does nothing.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.url);
          }
        }
        break;
      case STREAM_GROUP:
      case PLAY_GROUP:
        // Stream and play both go through playTrack; the choice between network and cached copy is
        // not made here.
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      case PAUSE_GROUP:  
        // Pause and stop act only on the row that is the current track of the playlist the service
        // holds. Other rows do nothing.
        boolean isCurrentPlaylist = (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()));
        boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
        if (audioService != null && playlist != null && isCurrentPlaylist && isCurrentTrack) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case STOP_GROUP:
        isCurrentPlaylist = (audioService != null && playlist != null &&
            playlist.isSame(audioService.getPlaylist()));
        isCurrentTrack = (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
        if (audioService != null && playlist != null && isCurrentPlaylist && isCurrentTrack) {
          audioService.playerType = 2;
          audioService.setCacheEnabled(true);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      // Rewind on the current track seeks the player to 0 and clears the saved progress. On any
      // other row it only clears saved progress, so a later playTrack sends SEEK_TO 0. The rows
      // are redrawn either way.
      case REWIND_GROUP:
        if (audioService != null && playlist != null) {
          isCurrentPlaylist = (playlist.isSame(audioService.getPlaylist()));
          isCurrentTrack = (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
          boolean changed = false;
          if (isCurrentPlaylist && isCurrentTrack) {
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
            }
            changed = true;
          } else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getUrl(trackIndex), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the cached copy, directly or through a DELETE intent when the cache service is
      // unbound. The DELETED broadcast then shows the toast.
      case DELETE_GROUP:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.url);
            } else {
              Intent downloadIntent = new Intent("cloud.torviria.mahmudshahatanwer.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("cloud.torviria.mahmudshahatanwer.extra.FROM_URI", audioItem.url);
              startService(downloadIntent);  
            }
          }
        }
        break;
      // Each sound option first needs write-settings access, then storage access. The chain
      // continues through onActivityResult and onRequestPermissionsResult to setAudioAs.
      case RINGTONE_GROUP:
        if (canSetRingtone) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_RINGTONE, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_RINGTONE, trackIndex);
          }
        }
        break;
      case NOTIFICATION_GROUP:
        if (canSetNotification) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_NOTIFICATION, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_NOTIFICATION, trackIndex);
          }
        }
        break;
      case ALARM_GROUP:
        if (canSetAlarm) {
          if (canWriteSettings()) {
            requestStoragePermission(PERMISSION_ALARM, trackIndex);
          } else {
            requestWriteSettingsPermission(PERMISSION_ALARM, trackIndex);
          }
        }
        break;
      // Shares the selected row's text, not the now-playing track. A toast explains when there is
      // no playlist or no item.
      case SHARE_GROUP:
        if (shareEnabled) {
          Intent intent = null;
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null) {
              String nowPlayingText = getNowPlayingText(selectedItem);
              if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                    AppLabels.getLabel(this, colorIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }
  
  /**
   * Builds a row's context menu. Cache-dependent entries appear only while the cache service is
   * bound. Remote, non-local, uncached items get download, cancel, stream, pause, stop and rewind
   * entries, based on the cache status and the live service state. Local or cached items get play,
   * pause, stop, rewind and delete, based on playlist.playerState. Share is added whenever it is
   * enabled.
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, 
      int trackIndex) {
    if (playlist != null && playlist.isValidIndex(trackIndex)) {
      AudioItem item = playlist.getItem(trackIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (audioCacheService != null) {
        boolean isCurrentPlaylist = (audioService != null && 
            playlist.isSame(audioService.getPlaylist()));
        boolean isCurrentTrack = (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex));
        // isCached sends already-downloaded remote items to the second branch, where they are
        // played and deleted like local files.
        if (item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached(item.url)) {
          if (downloadMenuEnabled) {
            String url = item.url;
            boolean downloadEnabled = false;
            if (audioCacheService != null) {
              CacheItem.Status status = audioCacheService.getStatus(url);
              // Download is offered only when the item is not queued, downloading, downloaded or
              // playing. Download-and-play is also dropped while the item streams.
              if (!(status == CacheItem.Status.QUEUED || 
                  status == CacheItem.Status.DOWNLOADING ||
                  status == CacheItem.Status.DOWNLOADED ||
                  status == CacheItem.Status.PLAYING)) {
                downloadEnabled = true;
              }
            }
            if (downloadEnabled) {
              if (audioCacheService.getStatus(item.url) != CacheItem.Status.STREAMING) {
                menu.add(DOWNLOAD_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
              }
              menu.add(DOWNLOAD_ONLY_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
            }
          }
          
          String url = item.url;
          boolean canCancelDownload = false;
          if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(url);
            if (status == CacheItem.Status.DOWNLOADING) {
              canCancelDownload = true;
            }
          }
          if (canCancelDownload) {
            menu.add(CANCEL_DOWNLOAD_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
          }
          boolean streamEnabled = false;
          if (audioCacheService != null) {
            CacheItem.Status status = audioCacheService.getStatus(url);
            if (!(status == CacheItem.Status.STREAMING ||
                status == CacheItem.Status.DOWNLOADING ||
                status == CacheItem.Status.DOWNLOADED ||
                status == CacheItem.Status.PLAYING)) {
              streamEnabled = true;
            }
          }
          if (streamEnabled) {
            menu.add(STREAM_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
          }
          // isCurrentTrack implies a non-null audioService, because isCurrentPlaylist requires it.
          if (isCurrentTrack && audioService.isPlaying()) {
            menu.add(PAUSE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
          }
          if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(STOP_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
            
            // Rewind for the current track depends on the player position. For other rows it
            // depends on the cache's saved progress.
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(REWIND_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.url) > 0) {
            menu.add(REWIND_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
          }
        } else {
          // Rows that are not current are treated as Stopped.
          AudioService.State playbackState = AudioService.State.Stopped;
          if (isCurrentTrack) {
            playbackState = playlist.playerState;
          }
          // Play is shown unless the current track is Playing. While it is Preparing, both play
          // and pause appear.
          if (!isCurrentTrack || 
              (isCurrentTrack && playbackState != AudioService.State.Playing)) {
            menu.add(PLAY_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
          }
          if (isCurrentTrack) {
            if (playbackState == AudioService.State.Playing ||
                playbackState == AudioService.State.Preparing) {
              menu.add(PAUSE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
            }
            if (playbackState != AudioService.State.Stopped) {
              menu.add(STOP_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getCurrentPosition() > 0) {
              menu.add(REWIND_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
            }
          } else if (audioCacheService.getProgress(item.url) > 0) {
            menu.add(REWIND_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
          }
          if (item != null && audioCacheService.isCached(item.url)) {
            menu.add(DELETE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
          }
        }
      }
      if (shareEnabled) {
        menu.add(SHARE_GROUP, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }
  
  /**
   * The request code is the PERMISSION_* type stored when asking, so a grant in the first result
   * sets the matching sound. The pending request is cleared on every path, including denial and
   * unrelated codes.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case PERMISSION_RINGTONE: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_NOTIFICATION: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_ALARM: {
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    permissionRequestType = -1;
    permissionTrackIndex = -1;
  }
  
  /**
   * For expandable playlists, it resets the ad state and refreshes the list from the manager's
   * last recorded status. EXPANDED expands again, SAVED loads with a one-day maximum age, and any
   * other status requests nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistIsExpandable) {
      ActivityCleaner.resetAdState();
      PlaylistStatus playlistStatus = Podcast25766_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        requestPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }
}
