/*
 * Shows one fixed set of audio tracks as a list with play, pause, previous, next, shuffle and
 * repeat controls, and drives playback through a bound AudioService. The list is either built
 * straight from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Audio504225_PlaylistManager, which answers with local broadcasts that replace the shared
 * playlist field and pass it on to the service. onStart binds the playback service and registers
 * three receivers, and onStop saves the list, unbinds and unregisters them. Shuffle and repeat
 * modes live in shared preferences. Context menu items set sounds, share, show track info or
 * manage cached downloads.
 */
package net.mivorio.dev628627.app944299;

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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is the click listener for every control button and also the list adapter's
 * item-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateContextMenu with row positions.
 */
public class Audio504225
	extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean sEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not looked up yet. onCreate fills it with the manifest label resource, and both
	 * share paths pass it to AppNames.getName when no better text exists.
	 */
	int appNameIndex = -1;
	/**
	 * bindPending is set as soon as bindService is called and serviceBound once onServiceConnected
	 * runs. onStart checks both so a second bind is not started while one is in flight, and onStop
	 * unbinds when either one is set.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// audioService may end up null here, so every use below checks it first.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A service that is already paused with this list when the bind completes gets its
			// blink started here, the same as the Paused state broadcast would do.
			if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused ) {
				startBlink();
			}
			if ( playlist != null && audioService != null ) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service that already holds a non-empty list that is sameAs ours keeps its
				// list, and the activity and adapter adopt that instance, so both sides share one
				// object. A service busy with a different list is left alone.
				if ( audioPlaylist != null && audioPlaylist.size() != 0 ) {
					//
					// Service is already playing something, so update UI if
					//   the list changed to avoid problems.
					//
					if ( playlist.sameAs( audioPlaylist ) ) {
						playlist = audioPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay( false );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.setPlaylist( audioPlaylist );
						}
					}
				} else {
					// The service had no tracks, so it takes this activity's list, starting from
					// index 0 without auto-play.
					audioService.setPlaylist( playlist );
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
				}
				// A pending auto-play from the launching intent is used once. autoPlayTrack goes
				// back to -1 before playTrack so a later reconnect does not replay it; otherwise a
				// pending flag starts track 0.
				if ( autoPlayTrack >= 0 ) {
					int index = autoPlayTrack;
					autoPlayTrack = -1;
					autoPlayPending = false;
					playTrack( index );
				} else if ( autoPlayPending ) {
					autoPlayPending = false;
					playTrack( 0 );
				}
			}
			refreshIndicators();
		}

		@Override
		public final void onServiceDisconnected( ComponentName component ) {
			// Only the flag is cleared here; audioService keeps its last value until onDestroy
			// sets it to null.
			serviceBound = false;
		}
	};
	/**
	 * -1 means no request is pending. pendingRingtoneType holds one of the PERMISSIONS_REQUEST
	 * codes (1 to 3), not a RingtoneManager type. The pair carries the chosen sound and row across
	 * the write-settings screen and the runtime permission prompt, and is reset to -1 when the
	 * request ends either way.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The cache service is pointed at the shared cache file first, and then given this
			// screen's own cache file to merge.
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile( "audio_cache.dat" ); //NON-NLS
			cacheService.mergeFile( "Audio504225_cache.dat" ); //NON-NLS
		}

		@Override
		public final void onServiceDisconnected( final ComponentName component ) {
			cacheBound = false;
			serviceHelper = null;
		}
	};
	/**
	 * The last text given to setTrackTitle. It is saved across recreation and compared with the
	 * no-track string to decide whether a title may be replaced or cleared.
	 */
	private String statusText;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Set only for expandable lists; onCreateOptionsMenu keeps the refresh item only while it is
	 * true.
	 */
	private boolean needRefreshAction;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private LinearLayoutManager layoutManager;
	/**
	 * Null until it is built or loaded. After onServiceConnected adopts the service's list, this
	 * can be the same object the service plays.
	 */
	private Playlist playlist;
	private ServiceHelper serviceHelper;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Registered in onStart for the ringtone service's result and error actions.
	 */
	public class SetRingtoneReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();

			if ( !"net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"net.mivorio.dev628627.app944299.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED both take the manager's last
	 * playlist, keep the user's current shuffle and repeat modes on it, and push it to the
	 * service. NOT_LOADED falls back to expanding from the resource arrays.
	 */
	public class PlaylistManagerReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();

			if ( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// True when there is a service whose list is null or sameAs the current playlist,
				// so a service busy with another list is not switched over. It is computed before
				// playlist is replaced, so the comparison uses the old list.
				boolean updateService = !( ( audioService == null ) ||
										   ( ( audioService.getPlaylist(  ) != null ) &&
											 !audioService.getPlaylist(  ).sameAs( playlist ) ) );
				// Modes are read from preferences first, because they overwrite whatever modes the
				// loaded list carries.
				Playlist.RepeatMode repeatMode = getRepeatMode(  );
				Playlist.ShuffleMode shuffleMode = getShuffleMode(  );

				// getLastPlaylist is static state in the manager, which savePlaylist and
				// expandPlaylist also set. A null result leaves the screen unchanged.
				Playlist loadedPlaylist = Audio504225_PlaylistManager.getLastPlaylist(  );
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// syncPlaylist may carry the service's current track and player state onto the
					// new list; it runs before the adapter and indicators are redrawn.
					syncPlaylist( playlist );

					refreshAdapter(  );
					refreshIndicators(  );
					// Only the LOADED path saves the list back. The expand request already asks
					// the manager to save after expanding.
					savePlaylist(  );

					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
					// Controls are rebuilt after the swap, and a paused service with this list
					// gets its blink back.
					refreshPlaybackUi();
					if ( audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused ) {
						startBlink();
					}
				}
			} else if ( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// When the manager could not load a saved list, the playlist is expanded again
				// from the resource arrays.
				expandPlaylist(  );
			} else if ( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean updateService = !( ( audioService == null ) ||
										   ( ( audioService.getPlaylist(  ) != null ) &&
											 !audioService.getPlaylist(  ).sameAs( playlist ) ) );
				Playlist.RepeatMode repeatMode = getRepeatMode(  );
				Playlist.ShuffleMode shuffleMode = getShuffleMode(  );

				Playlist loadedPlaylist = Audio504225_PlaylistManager.getLastPlaylist(  );
				if ( loadedPlaylist != null ) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylist( playlist );

					refreshAdapter(  );
					refreshIndicators(  );

					if ( updateService ) {
						audioService.setPlaylist( playlist );
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner stops whether or not a playlist came back.
				stopRefreshProgress(  );
			} else if ( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				// Nothing to do
			} else if ( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The STATUS extra holds a PlaylistStatus name, and valueOf throws on any other
				// string. Only an expansion error needs work here: stopping the spinner that
				// expandPlaylist started.
				final String details = intent.getStringExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.STATUS" );
				if ( details != null ) {
					switch ( PlaylistStatus.valueOf( details ) ) {
					case ERROR_EXPANDING:
						stopRefreshProgress(  );
						break;

					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
		}
	}

	private AudioServiceReceiver audioReceiver;
	/**
	 * These hold the info sheet's contents. setTrackInfo fills them, and they are kept across
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Records a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The item whose info is being looked up. A non-null value in the saved state makes onCreate
	 * load the playlist with max age 0.
	 */
	AudioItem trackInfoItem;
	/**
	 * The lookup in flight, if any. onDestroy and the progress dialog's cancel cancel it, and each
	 * finishing path sets it to null.
	 */
	InfoLoadTask infoLoadTask;
	/**
	 * A stream URL equal to this one is not queried again. It is saved and restored under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True while the info sheet is open. onPrepareDialog fills the sheet only when this is set,
	 * and saved state restores it.
	 */
	boolean showingTrackInfo;
	private boolean retainingInstance;
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	public class AudioServiceReceiver
		extends BroadcastReceiver {

		@Override
		public void onReceive( Context context, Intent intent ) {
			final String action = intent.getAction();

			// Broadcasts are ignored unless the service holds this activity's list, so another
			// list's playback never changes these controls.
			if ( !isCurrentPlaylistPlaying(  ) ) {
				return;
			}

			if ( "net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED".equals( action ) ) {
				// The STATE extra must be an AudioService.State name; a null or unknown name makes
				// valueOf throw.
				final String sState = intent.getStringExtra( "net.mivorio.dev628627.app944299.extra.STATE" );
				@SuppressWarnings( "UnusedDeclaration" ) final int playerType = intent.getIntExtra(
						"net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0 );
				switch ( AudioService.State.valueOf( sState ) ) {
				// Stopped blanks the title unless it currently shows the no-track text, which is
				// left in place.
				case Stopped:
					resetProgress(  );
					updatePlayButtons( false );
					stopBlink(  );
					if ( statusText != null ) {
						if ( !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
					}
					break;

				// Preparing shows the pause button ahead of playback and zeroes the position
				// display.
				case Preparing:
					if ( audioService != null ) {
						setTrackTitle( audioService.getNowPlayingText(  ) );
					}
					updatePlayButtons( true );
					stopBlink(  );
					if ( seekBar != null ) {
						seekBar.setProgress( 0 );
					}
					setCurrentTime( "0:00" );
					break;

				case Paused:
					updatePlayButtons( false );
					startBlink(  );
					break;

				case Playing:
					refreshPlaybackUi(  );
					updatePlayButtons( true );
					stopBlink(  );
					break;

				default:
					break;
				}
				// Every state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ( "net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED".equals( action ) ) {
				if ( seekBar != null ) {
					// The position uses the seek bar's units, the same units whose max comes from
					// getDuration. It is 0 when the extra is missing.
					int position = intent.getIntExtra( "net.mivorio.dev628627.app944299.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTime( TimeFormat.format( position ) );
				}
			} else if ( "net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String newStatus = intent.getStringExtra( "net.mivorio.dev628627.app944299.extra.NOW_PLAYING_TEXT" );
				// An empty or missing text becomes the no-track string. While the service is
				// stopped, a non-empty text is blanked unless the title is unset or already shows
				// no-track.
				if ( newStatus == null || newStatus.length() == 0 ) {
					newStatus = getString( R.string.no_track );
				} else if ( audioService != null && audioService.getState() == AudioService.State.Stopped ) {
					if ( statusText != null ) {
						if ( !statusText.equals( getString( R.string.no_track ) ) ) {
							newStatus = "";
						}
					}
				}
				setTrackTitle( newStatus );
			} else if ( "net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Nothing yet
			} else if ( "net.mivorio.dev628627.app944299.broadcast.ERROR".equals( action ) ) {
				final String errorMessage = intent.getStringExtra( "net.mivorio.dev628627.app944299.extra.ERROR_MESSAGE" );
				if ( errorMessage != null ) {
					setTrackTitle( errorMessage );
				}
			}
		}
	}

	/**
	 * The display rotation recorded at the end of onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	/**
	 * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, which savePrefs and refreshAdapter use for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "net.mivorio.dev628627.app944299.AudioActivity", Context.MODE_PRIVATE );
	}


	/**
	 * True only when the cache service is bound, the name is non-empty and the file at the
	 * service's path for that name exists on disk.
	 */
	private boolean isCached( final String filename ) {
		return cacheService != null && filename != null && filename.length() > 0 &&
			   ( new File( cacheService.getPath( filename ) ) ).exists(  );
	}


	/**
	 * A background pass that brings each list item's cache entry in line with the cache
	 * preferences and the playback service. It returns Boolean true when any entry changed, so
	 * onPostExecute redraws the rows. It reads the activity through the audio field, which must be
	 * set before execute.
	 */
	final class CacheSyncTask
		extends AsyncTask {
		Audio504225 audio;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean result = false;
			if ( audio.playlist != null && audio.cacheService != null ) {
				// Both cache preferences are read once per pass.
				final boolean keepDownloads = CachePrefs.keepDownloads();
				final boolean startDownloads = CachePrefs.autoDownload();
				if ( audio.audioService != null ) {
					final boolean servicePlaying = audio.playlist.sameAs( audio.audioService.getPlaylist() );
					AudioItem serviceItem = servicePlaying ? audio.audioService.getCurrentItem() : AudioItem.empty();
					final int count = audio.playlist.size();
					// The loop stops early once the task is cancelled, as onStop does.
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						final AudioItem item = audio.playlist.getItem( i );
						if ( item != null ) {
							final String filename = item.url;
							// When the service holds another list, serviceItem is
							// AudioItem.empty(), so each item is compared against that instead of
							// the service's current item.
							final boolean playing = item.isSameAs( serviceItem );
							if ( audio.cacheService.hasItem( filename ) ) {
								final CacheItem cacheItem = audio.cacheService.getItem( filename );
								// Pinned entries get setCached false unless downloads are kept and
								// the file still exists. Unpinned DOWNLOADED entries get setCached
								// true when both conditions hold, and otherwise the state NONE.
								if ( cacheItem.pinned ) {
									if ( !( keepDownloads && audio.isCached( cacheItem.fileName ) ) ) {
										audio.cacheService.setCached( filename, false );
										result = true;
									}
								} else if ( cacheItem.state == CacheItem.State.DOWNLOADED ) {
									if ( keepDownloads && audio.isCached( cacheItem.fileName ) ) {
										audio.cacheService.setCached( filename, true );
									} else {
										audio.cacheService.setStatus( filename, CacheItem.State.NONE );
									}
									result = true;
								}
								// With auto-download on, QUEUED items are queued again, except
								// live streams and items that cannot be downloaded. PLAYING or
								// STREAMING entries for anything other than the service's current
								// item are marked STOPPED.
								final CacheItem.State state = cacheItem.state;
								if ( startDownloads && state == CacheItem.State.QUEUED ) {
									if ( item.isDownloadable() && !item.type.isLiveStream() ) {
										audio.cacheService.queueDownload( item.url );
									}
								} else if ( ( state == CacheItem.State.PLAYING || state == CacheItem.State.STREAMING ) &&
											( !servicePlaying || !playing ) ) {
									audio.cacheService.setStatus( filename, CacheItem.State.STOPPED );
									result = true;
								}
							}
							// The service's current item then gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. This runs even when the
							// item has no cache entry yet.
							if ( servicePlaying && playing ) {
								if ( audio.audioService.isPlaying(  ) ) {
									if ( audio.audioService.isStreaming(  ) ) {
										audio.cacheService.setStatus( filename, CacheItem.State.STREAMING );
									} else {
										audio.cacheService.setStatus( filename, CacheItem.State.PLAYING );
									}
									result = true;
								} else if ( audio.audioService.isPaused(  ) ) {
									audio.cacheService.setStatus( filename, CacheItem.State.PAUSED );
									result = true;
								}
							}
						}
					}
				} else {
					// Without a playback service, only the pin and download checks run.
					final int count = audio.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); ++i ) {
						final AudioItem item = audio.playlist.getItem( i );
						if ( item != null ) {
							String filename = item.url;
							if ( audio.cacheService.hasItem( filename ) ) {
								final CacheItem cacheItem = audio.cacheService.getItem( filename );
								if ( cacheItem.pinned ) {
									if ( !( keepDownloads && audio.isCached( cacheItem.fileName ) ) ) {
										audio.cacheService.setCached( filename, false );
										result = true;
									}
								} else if ( cacheItem.state == CacheItem.State.DOWNLOADED ) {
									if ( keepDownloads && audio.isCached( cacheItem.fileName ) ) {
										audio.cacheService.setCached( filename, true );
									} else {
										audio.cacheService.setStatus( filename, CacheItem.State.NONE );
									}
									result = true;
								}
							}
						}
					}
				}
			} else {
				if ( audio.playlist != null ) {
					final AudioCacheService cs = audio.cacheService;
				}
			}
			return result;
		}

		/**
		 * Rows are redrawn only after a pass that finished without being cancelled and changed
		 * something.
		 */
		@Override
		protected final void onPostExecute( final Object result ) {
			if ( !isCancelled() ) {
				if ( ( (Boolean) result ) && audio.recyclerView != null ) {
					RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * True when a service is bound and holds a list that is sameAs this activity's. It does not
	 * check that audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null &&
			   playlist != null &&
			   playlist.sameAs( audioService.getPlaylist(  ) );
	}

	protected RecyclerView recyclerView;

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any value other than the three
	 * RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName( final int ringtoneType ) {
		int resourceId = -1;
		switch ( ringtoneType ) {

		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;

		default:
			throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}
		return getString( resourceId );
	}

	/**
	 * Settings.System.canWrite exists from Android 6.0 (M). Before that there is no runtime check,
	 * so writing is treated as allowed.
	 */
	private boolean canWriteSettings( ) {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite( this );
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a Wi-Fi-only
	 * device, returns false.
	 */
	private boolean hasPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The request code for the system write-settings screen; onActivityResult matches on it.
	 */
	private static final int SETTINGS_ACTIVITY_REQUEST_CODE = 50;
	/**
	 * Stores the pending request, then asks the user to open the system write-settings screen for
	 * this package. OK starts that screen, while cancel or dismissing the dialog clears the
	 * pending pair; onActivityResult carries on from there.
	 */
	private void requestWriteSettingsPermission( final int ringtoneType, final int trackIndex ) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString( R.string.write_settings_permission_request ), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick( final DialogInterface dialog, final int which ) {
				switch ( which ) {

				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
					intent.setData( Uri.parse( "package:net.mivorio.dev628627.app944299" ) );
					startActivityForResult( intent, SETTINGS_ACTIVITY_REQUEST_CODE);
					break;

				default:
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel( final DialogInterface dialog ) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	@Override
	protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
		// On return, canWriteSettings is checked again and resultCode is not used. A granted check
		// finishes the pending sound request, and anything else drops it.
		switch ( requestCode ) {

		case SETTINGS_ACTIVITY_REQUEST_CODE:
			if ( canWriteSettings(  ) ) {
				// Both parts must still be set; a pair reset to -1 means the request was already
				// dropped.
				if ( pendingRingtoneType != -1 && pendingTrackIndex != -1 ) {
					setRingtoneWithPermission( pendingRingtoneType, pendingTrackIndex );
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
			break;
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle(R.string.Audio504225_activity_title);

		// The music controls are inflated into the stub, and the stub is hidden if inflation gives
		// no view.
		final ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
		if ( musicControls != null ) {
			musicControls.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			musicControls.setInflatedId( ViewStub.NO_ID );
			final View view = musicControls.inflate();
			if (view == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayButtons switches their
		// visibility on every state change.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
		button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById( R.id.next );
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( button != null ) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( button != null ) {
			button.setOnClickListener(this);
		}


		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up once; a retained value other than -1 is kept.
		if ( appNameIndex == -1 ) {
			appNameIndex = AppNames.getIndex( this );
		}

		boolean forceRefresh = false;
		// Restores what onSaveInstanceState wrote. A saved trackInfoItem means a lookup was
		// running, which forces the playlist load below to use max age 0.
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			forceRefresh = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// "AutoPlayTrack" names a row to start once both the list and the service are ready;
			// -1 means none. refreshAdapter or onServiceConnected uses it.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, the list is either loaded (expandable) or built straight from
		// the resource arrays. While the manager is loading or expanding, nothing new starts, and
		// its broadcast delivers the list.
		if ( !Audio504225_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Audio504225_track_types,
					R.array.Audio504225_track_files
			);
			if ( playlistExpandable ) {
				needRefreshAction = true;

				// maxAge becomes 24 × 3600 × 1000 = 86,400,000 ms, one day. It stays 0 when a
				// lookup was pending or the info sheet was showing.
				long maxAge = 0;
				if ( !forceRefresh && !showingTrackInfo ) {
					maxAge = 24;
					maxAge *= 3600;
					maxAge *= 1000;
				}
				startLoadPlaylist( maxAge );
			} else {
				// A non-expandable list is built at once with the same key and modes that
				// expandPlaylist uses, and shown immediately.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.key = "Audio504225/playlist_944299_628627_504225"; //NON-NLS
				Playlist.PlaylistExpander tracks = expander.withTracks( this,
						R.array.Audio504225_track_files,
						R.array.Audio504225_track_titles,
						R.array.Audio504225_track_descriptions,
						R.array.Audio504225_track_types );
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode(  );
				tracks.repeatMode = getRepeatMode(  );
				tracks.className = getClass().getName();

				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			//
			// Show progress immediately on activity orientation change
			//
			if ( savedInstanceState == null ) {
				// Saved flags are kept on recreation; only a fresh start works out again whether
				// the list is expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
						R.array.Audio504225_track_types,
						R.array.Audio504225_track_files
				);
			}
			// An expansion already running shows the refresh spinner straight away.
			if ( Audio504225_PlaylistManager.isExpanding( this ) ) {
				startRefreshProgress( );
			}
		}

		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		final LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		final Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
		if ( display != null ) {
			lastRotation = display.getRotation(  );
		}

		// -1 tells applyThemeColors to take its color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Defaults that stay in use until applyThemeColors finds theme colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * -1 resolves activeColor from the toolbar theme's primary color, keeping the old value if no
	 * theme attribute exists; any other value is used as given. inactiveColor starts equal to
	 * activeColor and becomes the theme's secondary color when a toolbar theme exists. Transport
	 * buttons and time texts take activeColor, and the shuffle and repeat toggles take
	 * inactiveColor.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(
						ThemeUtils.obtainStyle(this, toolbarTheme));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}

		inactiveColor = activeColor;
		final int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.obtainStyle(this, toolbarTheme),
					activeColor);
		}

		final ImageView playButton = (ImageView) findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		final ImageView pauseButton = (ImageView) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		final TextView trackTitle = (TextView) findViewById( R.id.track_title );
		if ( trackTitle != null ) {
			trackTitle.setTextColor( activeColor );
		}

		final TextView timeCurrent = (TextView) findViewById( R.id.time_current );
		if ( timeCurrent != null ) {
			timeCurrent.setTextColor( activeColor );
		}

		final ImageView prev = (ImageView) findViewById( R.id.prev );
		if ( prev != null ) {
			prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		final ImageView next = (ImageView) findViewById( R.id.next );
		if ( next != null ) {
			next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
		}

		final ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( shuffle != null ) {
			shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		final ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeat != null ) {
			repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
		}

		final TextView timeTotal = (TextView) findViewById( R.id.time_total );
		if ( timeTotal != null ) {
			timeTotal.setTextColor( activeColor );
		}
	}

	private View trackInfoView;
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady( final int color, final int textColor ) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null) {
				audioControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	@Override
	protected void onDestroy() {
		// A running info lookup is cancelled so it does not outlive the activity.
		if (infoLoadTask != null) {
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored modes. Any shuffle mode other than
		// SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks
		// "off".
		final MenuItem shuffleModeItem = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeItem != null ) {
			final SubMenu subMenu = shuffleModeItem.getSubMenu();
			if ( subMenu != null ) {
				final MenuItem shuffleModeMenuItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on );
				if ( shuffleModeMenuItem != null ) {
					shuffleModeMenuItem.setChecked( true );
				}
			}
		}
		final MenuItem repeatModeItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeItem != null ) {
			final SubMenu subMenu = repeatModeItem.getSubMenu();
			if ( subMenu != null ) {
				final Playlist.RepeatMode repeatMode = getRepeatMode(  );
				final int id = (repeatMode == Playlist.RepeatMode.ONE_TRACK
						? R.id.repeat_mode_single
						: (repeatMode == Playlist.RepeatMode.ALL_TRACKS
								? R.id.repeat_mode_all
								: R.id.repeat_mode_off));
				final MenuItem repeatModeMenuItem = subMenu.findItem(id);
				if ( repeatModeMenuItem != null ) {
					repeatModeMenuItem.setChecked( true );
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// With showShareAction set, the share item is forced into the toolbar with its icon;
		// otherwise it is removed.
		if ( showShareAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				item.setIcon( R.drawable.ic_share_black_24dp );
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// refreshItem is kept only when the refresh action is wanted, so startRefreshProgress can
		// attach its spinner. A spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem( R.id.refresh );
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable( this, "material" );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio504225_activity_title );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return String.format( "%s_event", "Audio".toLowerCase() );
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick( final int position ) {
		if (position < 0) {
			return;
		}
		playTrack( position );
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Created while the activity is built, so posted runnables run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Which visibility the next blink tick sets; true means show.
	 */
	private boolean blinkOn = false;
	// Toggles the current time view while playback is paused
	private BlinkTask blinkTask = new BlinkTask( new Runnable() {
		@Override
		public final void run() {
			if ( timeCurrentView != null ) {
				if ( blinkOn ) {
					timeCurrentView.setVisibility( View.VISIBLE );
				} else {
					timeCurrentView.setVisibility( View.INVISIBLE );
				}
				// blinkOn flips on every tick, so the time view is shown and hidden in turn; how
				// often ticks come is up to BlinkTask.
				blinkOn = !blinkOn;
			}
		}
	} );

	void startBlink(  ) {
		if ( blinkTask != null ) {
			blinkTask.start();
		}
	}

	/**
	 * The time view is forced visible after stopping, so the blink cannot leave it hidden. With no
	 * time view yet, the blink task is not stopped.
	 */
	void stopBlink() {
		if ( blinkTask != null ) {
			if ( timeCurrentView != null ) {
				blinkTask.stop();
				timeCurrentView.setVisibility( View.VISIBLE );
			}
		}
	}

	/**
	 * Asks the playlist manager service to load Audio504225_playlist.json, accepting a saved copy
	 * no older than maxAgeMillis. playlistReceiver handles the manager's broadcasts.
	 */
	private void startLoadPlaylist( final long maxAgeMillis ) {
		final Intent intent = new Intent( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.LOAD",
				null, this, Audio504225_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", "Audio504225_playlist.json" ); //NON-NLS
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService( intent );
	}

	/**
	 * Fills the info-sheet fields from an item and an optional stream result. A result that is not
	 * the empty one adds a blank line and the stream title to the item title when there is one;
	 * for example, "Radio" with "Song" and a "\n" separator gives "Radio\n\nSong". Its details
	 * then list status, current and unique listeners, peak, max and bitrate, one per line. Artist,
	 * album and year are always cleared.
	 */
	private void setTrackInfo(final AudioItem item,
							  final DialogResult result) {
		String details;
		if ( result != null && result != DialogResult.empty() ) {
			final String separator = System.getProperty( "line.separator" );
			trackInfoTitle = result.getTitle().length() > 0 ?
						  item.title + separator + separator + result.getTitle() :
						  item.title;
			details = new StringBuilder()
					.append( getString( result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) )
					.append( separator )
					.append( getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) )
					.append( separator )
					.append( getString( R.string.metadata_peak_listeners, result.peakListeners ) )
					.append( separator )
					.append( getString( R.string.metadata_max_listeners, result.maxListeners ) )
					.append( separator )
					.append( getString( R.string.metadata_bitrate, result.bitrate ) )
					.toString();
		} else {
			trackInfoTitle = item.title;
			details = "";
		}
		trackInfoShoutcast = details;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Ends a stream lookup. The pending lookup is cleared at once; the rest is posted to the
	 * handler, which removes the progress dialog (3), fills the fields, resets the scroll and
	 * shows the info dialog (2).
	 */
	void showTrackInfo( final AudioItem item,
								final DialogResult result ) {
		infoLoadTask = null;
		trackInfoItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( 3 );
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					differsFromLastBad( item.url );
				}
			} );
		}
	}

	/**
	 * A null URL never counts as different, so it gets empty info instead of a query.
	 */
	private boolean differsFromLastBad(final String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	// Used by the track-info helpers: release the finished lookup, refresh the sheet's views (onPrepareDialog
	// fills them), reset its scroll.
	static void clearTrackInfoLookup( final Audio504225 audio ) { audio.infoLoadTask = null; audio.trackInfoItem = null; }
	static void refreshTrackInfoViews( final Audio504225 audio ) { }
	static void resetTrackInfoScroll( final Audio504225 audio ) { audio.trackInfoScrollY = 0; }


	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType( this );

	 	// The bind carries a START action and player type 0, and BIND_AUTO_CREATE creates the
	 	// service if needed. bindPending blocks a second bind until onServiceConnected.
	 	if ( !serviceBound && !bindPending ) {
			bindPending = true;
			final Intent intent = new Intent( "net.mivorio.dev628627.app944299.audio.action.START",
					null, this, AudioService.class );
			intent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// and nulls them, so each start registers each receiver once.
		if ( audioReceiver == null ) {
			final IntentFilter filter = new IntentFilter( "net.mivorio.dev628627.app944299.broadcast.STATE_CHANGED" );
			filter.addAction( "net.mivorio.dev628627.app944299.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "net.mivorio.dev628627.app944299.broadcast.POSITION_CHANGED" );
			filter.addAction( "net.mivorio.dev628627.app944299.broadcast.TRACK_CHANGED" );
			filter.addAction( "net.mivorio.dev628627.app944299.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				broadcastManager.registerReceiver( audioReceiver, filter );
			}
		}

		if ( ringtoneReceiver == null  ) {
			final IntentFilter filter = new IntentFilter( "net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "net.mivorio.dev628627.app944299.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				broadcastManager.registerReceiver( ringtoneReceiver, filter );
			}
		}

		if ( playlistReceiver == null  ) {
			final IntentFilter filter = new IntentFilter( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				broadcastManager.registerReceiver( playlistReceiver, filter );
			}
		}
		// Runs with whatever service reference is held now, and runs again from onServiceConnected
		// once the bind connects.
		refreshPlaybackUi(  );
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePrefs();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match the ones onCreate reads, including "LastBad7Html" for lastBadUrl.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live sheet only while it is showing. Otherwise no
		// offset is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean( "NeedRefreshAction", needRefreshAction);
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable);
		outState.putString( "StatusText", statusText);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable list is saved unless the manager is already saving or expanding it.
		if ( playlistExpandable && !Audio504225_PlaylistManager.isSavingOrExpanding( this ) ) {
			savePlaylist(  );
		}

		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		// Unbinding covers a bind that is still pending as well as a connected one. Both flags are
		// reset so the next onStart binds again.
		if ( serviceBound || bindPending ) {
			unbindService( audioConnection );
			serviceBound = false;
			bindPending = false;
		}
		if ( audioReceiver != null ) {
			broadcastManager.unregisterReceiver( audioReceiver );
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if ( playlistReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		// The title and seek bar references are dropped so they are looked up again later.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean playlistExpandable;
	/**
	 * Hands the current list to the manager through setLastPlaylist before starting the SAVE
	 * request; the intent itself carries only the file name. A PLAYLIST_SAVED broadcast needs no
	 * action.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.SAVE",
				null, this, Audio504225_PlaylistManager.class );
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", "Audio504225_playlist.json" ); //NON-NLS
		Audio504225_PlaylistManager.setLastPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Stores the first fully visible row for refreshAdapter to scroll back to, using 0 when
	 * findFirstCompletelyVisibleItemPosition returns -1. It also stores the player state by enum
	 * name and the current index. commit writes synchronously.
	 */
	private void savePrefs() {
		if ( layoutManager != null ) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( position == -1 ) {
				position = 0;
			}
			final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null ) {
				final SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", position );
					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Moves a newly loaded list into the service. A service without a list simply receives it. A
	 * service list that neither matches the activity's list nor is sameAs the loaded one makes the
	 * method return without changes.
	 */
	private void syncPlaylist( final Playlist loadedPlaylist ) {
		if ( audioService != null && loadedPlaylist != null ) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.sync();
				// When the service list is the loaded one, the loaded list takes the service's
				// current index. If that index is -1 or no longer points at the service's current
				// item, the item is looked up by object and then by URL.
				if ( !servicePlaylist.matches( playlist ) ) {
					if ( !servicePlaylist.sameAs( loadedPlaylist ) ) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If no index is found, the result is -1, and isValidIndex below makes the
					// loaded list keep its own current index.
					if ( index == -1 || !AudioItem.equal( servicePlaylist.getItem( index ), audioService.getCurrentItem() ) ) {
						final AudioItem current = audioService.getCurrentItem();
						if ( current != null ) {
							index = loadedPlaylist.indexOf( current );
							if ( index == -1 ) {
								index = loadedPlaylist.indexOf( current.url );
							}
						} else {
							index = -1;
						}
					}
					if ( loadedPlaylist.isValidIndex( index ) ) {
						loadedPlaylist.setCurrentIndex( index );
					}
				}
				// The loaded list takes the service's player state, whichever branch ran.
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( loadedPlaylist );
			audioService.startIndex = 0;
		}
	}

	/**
	 * Rebuilds the controls from the service. For this activity's list with a track, the bar's max
	 * is the duration, and progress and texts come from the position (-1 shows 0:00). Otherwise
	 * the bar is disabled and everything is reset to no-track.
	 */
	private void refreshPlaybackUi(  ) {
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			if ( audioService != null && isCurrentPlaylistPlaying(  ) ) {
				seekBar.setEnabled( true );

				if ( audioService.hasTrack(  ) ) {
					seekBar.setMax( audioService.getDuration(  ) );
					// The title is replaced only when no view is cached or it is unset or reads
					// no-track, so a text set by a broadcast, such as an error, is kept.
					if ( trackTitleView == null ||
						 statusText == null ||
						 statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText(  ) );
					}
					final int position = audioService.getPosition(  );
					final String currentTime;
					if ( position != -1 ) {
						seekBar.setProgress( position );
						currentTime = TimeFormat.format( position );
					} else {
						seekBar.setProgress( 0 );
						currentTime = "0:00";
					}
					setCurrentTime( currentTime );

					final int time = audioService.getDuration(  );
					final String totalTime;
					if ( time != -1 ) {
						totalTime = TimeFormat.format( time );
					} else {
						totalTime = "0:00";
					}
					setTotalTime( totalTime );
					if ( audioService.isPlaying(  ) ) {
						// Starts one-second position updates, which repost themselves only while
						// the service plays.
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}
				// A new listener is set on each refresh. User drags seek the service only while it
				// holds this list, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {

					@Override
					public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
						if ( fromUser && audioService != null ) {
							if ( isCurrentPlaylistPlaying(  ) ) {
								audioService.seekTo( progress );
							}
							setCurrentTime( TimeFormat.format( progress ) );
						}
					}

					@Override
					public final void onStartTrackingTouch( SeekBar seekBar ) {
					}

					@Override
					public final void onStopTrackingTouch( SeekBar seekBar ) {
					}
				} );
				// Play and pause visibility follows the service's real playing state.
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayButtons(false);

				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );

				setTrackTitle( getString( R.string.no_track ) );

				stopBlink(  );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Runs every 1000 ms on the seek bar's queue while the service plays. A position of -1 is
	 * written to the bar as is, and the time shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService != null ) {
				if ( seekBar != null ) {
					final int progress = audioService.getPosition(  );
					if ( progress != -1 ) {
						seekBar.setProgress( progress );
						setCurrentTime( TimeFormat.format( progress ) );
					} else {
						seekBar.setProgress( progress );
						setCurrentTime( "0:00" );
					}
					if ( audioService.isPlaying(  ) ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}

		setCurrentTime( "0:00" );
	}

	/**
	 * The view is looked up once and kept; if it is missing, nothing happens.
	 */
	private void setCurrentTime(String processedTime) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(processedTime);
		}
	}

	void setTotalTime(String processedTime) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(processedTime);
		}
	}

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Selects the row in the list. Given a service and an adapter item at that row, it hands the
	 * list to the service without auto-play and sends the play action with TRACK_INDEX. Without a
	 * service, only the list's index changes.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ? (AudioItem) adapter.getItem( trackIndex ) : null;
		if ( item != null && audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.startIndex = 0;
			audioService.setAutoPlay( false );
			final Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass() );
			intent.putExtra( "net.mivorio.dev628627.app944299.extra.TRACK_INDEX", trackIndex );
			startService( intent );
			trackTitleView = null;
			// startService keeps the service running apart from the bind. When not yet bound, the
			// same intent is also bound, and onServiceConnected then rebuilds the controls.
			if ( !serviceBound ) {
				bindPending = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshPlaybackUi();
			}
		}
	}

	@Override
	public void onClick( final View view ) {
		if ( view == null ) {
			return;
		}
		final int id = view.getId();
		// Play resumes from the list's current index, or 0 when there is no list.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.startIndex = 0;
				final Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "net.mivorio.dev628627.app944299.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0 );
				intent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
			}
		} else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
			}
		} else if ( id == R.id.prev ) {
			// Previous and next go through the service when it holds this list. Otherwise they
			// only move the list's own current index and redraw the rows, without starting
			// playback.
			if ( isCurrentPlaylistPlaying() ) {
				startService( new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() ) );
			} else if ( playlist != null ) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if ( id == R.id.next ) {
			if ( isCurrentPlaylistPlaying() ) {
				startService( new Intent( audioService.getNextAction(), null, this, audioService.getClass() ) );
			} else if ( playlist != null ) {
				playlist.next( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if ( id == R.id.indicator_shuffle ) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast each time.
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch ( getRepeatMode() ) {
			case OFF:
				setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
				break;

			case ONE_TRACK:
				setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
				break;

			case ALL_TRACKS:
				setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
				break;

			default:
				break;
			}
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public boolean onContextItemSelected( final MenuItem item ) {
		// The item id carries the row position and the group id the action, as added in
		// onCreateContextMenu. An id of -1 goes to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected( item );
		}

		switch (item.getGroupId()) {

		// Groups 1 to 3 pass their PERMISSIONS_REQUEST code (1 ringtone, 2 notification, 3 alarm).
		// Without write-settings access, the system settings screen is requested first, and the
		// request continues on return.
		case 1: {
			if (ringtoneEnabled) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex );
				} else {
					requestWriteSettingsPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackIndex );
				}
			}
			break;
		}

		case 2: {
			if (notificationEnabled) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex );
				} else {
					requestWriteSettingsPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, trackIndex );
				}
			}
			break;
		}

		case 3: {
			if (alarmEnabled) {
				if ( canWriteSettings() ) {
					setRingtoneWithPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex );
				} else {
					requestWriteSettingsPermission( PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, trackIndex );
				}
			}
			break;
		}

		// Share builds the listening text for the row, falls back to the app name when that text
		// is empty, and sends it as plain text.
		case 4: {
			if (shareEnabled) {
				Intent shareIntent = null;
				String shareText;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						shareText = buildListeningText(audioItem);
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}

		// Info records the row's item and opens the progress dialog; onPrepareDialog for dialog 3
		// then starts the lookup.
		case 6: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}

		// Download-and-play for downloadable, non-live items. It builds a PLAY intent for this row
		// and list plus a pending LOAD intent for the manager, and wraps both as immutable
		// PendingIntents with fresh IdGenerator request codes so they stay distinct. The cache
		// service gets the play intent to fire after downloading, directly when bound or otherwise
		// by a DOWNLOAD intent with AUTOPLAY true.
		case 11: {
			AudioItem audioItem = playlist != null
								  ? playlist.getItem( trackIndex ) : null;
			if ( audioItem != null &&
				 audioItem.isDownloadable() &&
				 !audioItem.type.isLiveStream() ) {
				final int playPendingRequestCode = IdGenerator.next();
				final Playlist currentPlaylist = playlist;
				final String title = audioItem.title;
				final Intent playIntent = new Intent( "net.mivorio.dev628627.app944299.audio.action.PLAY",
						null, this, AudioService.class );
				playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.TRACK_INDEX", trackIndex );
				playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYER_TYPE", 0 );
				if ( currentPlaylist != null ) {
					playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYLIST_ID", currentPlaylist.id );
				}
				playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYLIST_MANAGER_PREFIX", Audio504225_PlaylistManager.getActionPrefix(  ) );
				if ( title != null && !title.isEmpty(  ) ) {
					playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.TITLE", title );
				}
				final Intent loadIntent = Audio504225_PlaylistManager.createLoadIntent( this, "Audio504225_playlist.json" ); //NON-NLS
				playIntent.putExtra( "net.mivorio.dev628627.app944299.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this,
						IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE ) );
				final PendingIntent pendingIntent = PendingIntent.getService( this, playPendingRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE );
				if ( pendingIntent != null ) {
					if ( cacheService != null ) {
						cacheService.downloadFile( audioItem.url, false, true, pendingIntent );
					} else {
						Intent intent = new Intent( "net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class );
						intent.putExtra( "net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url );
						intent.putExtra( "net.mivorio.dev628627.app944299.extra.AUTOPLAY", true );
						intent.putExtra( "net.mivorio.dev628627.app944299.extra.AUTOPLAY_INTENT", pendingIntent );
						startService(intent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
				}
			}
			break;
		}

		// Queues a download only; the intent form sends AUTOPLAY false.
		case 12: {
			AudioItem audioItem = playlist != null
								  ? playlist.getItem( trackIndex ) : null;
			if ( audioItem != null &&
				 audioItem.isDownloadable() &&
				 !audioItem.type.isLiveStream() ) {

				if ( cacheService != null ) {
					cacheService.queueDownload( audioItem.url );
				} else {
					Intent intent = new Intent( "net.mivorio.dev628627.app944299.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url );
					intent.putExtra( "net.mivorio.dev628627.app944299.extra.AUTOPLAY", false );
					startService(intent);
				}
			}
			break;
		}

		// Cancelling needs a bound cache service; without one, nothing happens.
		case 13: {
			if ( playlist != null && cacheService != null ) {
				AudioItem audioItem = playlist.getItem( trackIndex );
				if ( audioItem != null ) {
					cacheService.cancelDownload( audioItem.url );
				}
			}
			break;
		}

		// Both groups play the row.
		case 14:
		case 15: {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}

		// Pause and stop act only when the row is the current track of the list the service holds.
		case 16: {
			if ( audioService != null &&
				 playlist != null &&
				 playlist.sameAs( audioService.getPlaylist() ) &&
				 playlist.isCurrent( trackIndex ) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				final Intent intent = new Intent( audioService.getPauseAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
			break;
		}

		case 17: {
			if ( audioService != null &&
				 playlist != null &&
				 playlist.sameAs( audioService.getPlaylist() ) &&
				 playlist.isCurrent( trackIndex ) ) {
				audioService.startIndex = 0;
				audioService.setAutoPlay( false );
				final Intent intent = new Intent( audioService.getStopAction(),
						null, this, audioService.getClass() );
				startService( intent );
			}
			break;
		}

		// For the service's current track, playback seeks to 0. The saved progress for the row's
		// URL is set to 0 whenever the cache service is bound, and rows redraw if anything was
		// reset.
		case 18: {
			if ( audioService != null && playlist != null ) {
				boolean reset = false;
				if ( playlist.sameAs( audioService.getPlaylist() ) &&
					 playlist.isCurrent( trackIndex ) ) {
					audioService.startIndex = 0;
					audioService.setAutoPlay( false );
					audioService.seekTo( 0 );
					if ( cacheService != null ) {
						cacheService.setProgress( playlist.getUrl( trackIndex ), 0 );
					}
					reset = true;
				} else if ( cacheService != null ) {
					cacheService.setProgress( playlist.getUrl( trackIndex ), 0 );
					reset = true;
				}
				if ( reset ) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}

		// Deletes the cached file directly when bound, or by a DELETE intent to the cache service.
		case 19: {
			AudioItem audioItem = playlist != null
								  ? playlist.getItem( trackIndex ) : null;
			if (audioItem != null) {
				if ( cacheService != null ) {
					cacheService.deleteCachedFile( audioItem.url );
				} else {
					Intent intent = new Intent( "net.mivorio.dev628627.app944299.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class );
					intent.putExtra( "net.mivorio.dev628627.app944299.extra.FROM_URI", audioItem.url );
					startService(intent);
				}
			}
			break;
		}

		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds "title (artist, album, year)" from the non-empty parts, or just the title, then adds
	 * a space and the URL when the item has a link. An untitled item falls back to its URL. For
	 * example, "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)". The result is
	 * always wrapped in listening_to, even when empty.
	 */
	private String buildListeningText(AudioItem audioItem) {
		String listeningTo = "";
		if (audioItem != null) {
			String name = audioItem.title;
			if (name != null && name.length() > 0) {
				String band = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				final boolean hasBand = band != null && band.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;

				String infoText = null;
				if (hasBand || hasAlbum || hasYear) {
					infoText = name + " (";
					if (hasBand) {
						infoText += band;
						if (hasAlbum) {
							infoText += ", " + album;
						}
						if (hasYear) {
							infoText += ", " + year;
						}
					} else if (hasAlbum) {
						infoText += album;
						if (hasYear) {
							infoText += ", " + year;
						}
					} else if (hasYear) {
						infoText += year;
					}
					infoText += ")";
				} else {
					infoText = name;
				}


				// The URL is appended only for items whose hasLink is true.
				boolean hasLink = audioItem.hasLink();
				if (hasLink) {
					if (infoText.length() > 0) {
						infoText += ' ';
					}
					infoText += audioItem.url;
				}
				listeningTo = infoText;
			} else if (audioItem.url != null && audioItem.url.length() > 0) {
				listeningTo = audioItem.url;
			}
		}

		return getString(R.string.listening_to, listeningTo);
	}

	/**
	 * Adds entries only for a valid row. Item ids are the row position and group ids the action
	 * codes that onContextItemSelected reads.
	 */
	@Override
	public final void onCreateContextMenu( final ContextMenu menu, final int position ) {
		Playlist currentPlaylist = playlist;
		if ( currentPlaylist != null && currentPlaylist.isValidIndex( position ) ) {
			AudioItem audioItem = currentPlaylist.getItem( position );
			if ( audioItem != null ) {
				menu.setHeaderTitle( audioItem.title );
				menu.add( 6, position, 0, R.string.audio_context_menu_track_info ); // Info
			} else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			// The ringtone entry also requires a phone.
			if ( ringtoneEnabled && hasPhone() ) {
				menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
			}
			if ( notificationEnabled ) {
				menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if ( alarmEnabled ) {
				menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if ( shareEnabled ) {
				menu.add( 4, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most methods check it
	 * for null.
	 */
	private AudioService audioService;

	/**
	 * Dialog 2 is the track info sheet and 3 the indeterminate progress while info loads.
	 */
	@Override
	protected Dialog onCreateDialog( final int id ) {
		switch ( id ) {
		case 2:
			// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
			// views. Closing the sheet removes the dialog, so it is built again next time.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder( this )
					.setView( trackInfoView )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							showingTrackInfo = false;
							removeDialog( 2 );
						}
					} )
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel( final DialogInterface dialog ) {
							showingTrackInfo = false;
							removeDialog( 2 );
						}
					} )
					.create();

		case 3: {
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling cancels the running lookup and forgets the item. With no lookup running,
			// the dialog just closes.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					if (infoLoadTask != null) {
						infoLoadTask.cancel(true);
						infoLoadTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			return progressDialog;
		}

		default:
			return super.onCreateDialog( id );
		}
	}

	@Override
	protected void onPrepareDialog( final int id, final Dialog dialog ) {
		super.onPrepareDialog( id, dialog );
		if ( id == 2 ) {
			// Each section with an empty value is hidden.
			if ( showingTrackInfo && trackInfoView != null ) {
				final TextView title = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( title != null ) {
					title.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}
				showInfoSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist );
				showInfoSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum );
				showInfoSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear );
				showInfoSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast );

				final View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				final View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				final TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.VISIBLE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.VISIBLE );
					}
					if ( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scroller != null ) {
							// The saved scroll offset is posted so it is applied after the sheet's
							// views are laid out.
							scroller.post( new Runnable() {
								@Override
								public final void run() {
									scroller.scrollTo( 0, trackInfoScrollY );
								}
							} );
						}
					}
				} else {
					if ( descriptionHeading != null ) {
						descriptionHeading.setVisibility( View.GONE );
					}
					if ( descriptionLine != null ) {
						descriptionLine.setVisibility( View.GONE );
					}
					if ( descriptionText != null ) {
						descriptionText.setVisibility( View.GONE );
					}
				}
			}
		} else if ( id == 3 ) {
			// Preparing the progress dialog starts the lookup for trackInfoItem. Streams go by URL
			// through DialogController unless the URL is lastBadUrl, assets by opening the file,
			// and anything else by URL through UrlInfoTask. Each path returns once started, and
			// the callbacks finish the dialog.
			final AudioItem item = trackInfoItem;
			if ( item != null ) {
				if ( item.type.isLiveStream() ) {
					// A stream URL equal to lastBadUrl is not queried again; empty info is shown
					// instead.
					if ( differsFromLastBad( item.url ) ) {
						trackInfoItem = item;
						final Audio504225_DialogResultCallback callback = new Audio504225_DialogResultCallback( this, item );
						final DialogController task = new DialogController( callback );
						infoLoadTask = task;
						task.execute( new String[]{ item.url } );
						return;
					}
					showTrackInfo( item, DialogResult.empty() );
					return;
				}
				trackInfoItem = item;
				final Audio504225_TrackInfoLoadCallback callback = new Audio504225_TrackInfoLoadCallback( this, item );
				// The asset is opened under the playlist's folder; its descriptor is read by
				// AssetInfoTask.
				if ( item.isAsset() ) {
					final AssetInfoTask task = new AssetInfoTask( callback );
					infoLoadTask = task;
					try {
						final String fileName = item.url;
						final String folder = playlist != null ? playlist.folder : null;
						// For example, folder "audio" and file "a.mp3" open "audio/a.mp3"; a null
						// or empty folder opens the file name alone.
						final String path = folder != null && !"".equals( folder ) ? folder + "/" + fileName : fileName;
						task.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
					} catch ( IOException e ) {
						e.printStackTrace();
						infoLoadTask = null;
						trackInfoItem = null;
						if ( handler != null ) {
							handler.post( new Audio504225_ApplyTrackInfoRunnable( this, item ) );
						}
					}
					return;
				}
				final UrlInfoTask task = new UrlInfoTask( callback );
				infoLoadTask = task;
				task.execute( new String[]{ item.url } );
				return;
			}
			// With no pending item, the progress dialog is removed rather than left spinning, and
			// the failure is reported.
			if ( handler != null ) {
				handler.post( new Audio504225_TrackInfoFailureRunnable( this ) );
			}
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog
	private void showInfoSection( final int headingId, final int lineId, final int textId, final String value ) {
		// trackInfoView must be non-null; onPrepareDialog checks it before calling.
		final View heading = trackInfoView.findViewById( headingId );
		final View line = trackInfoView.findViewById( lineId );
		final TextView text = (TextView) trackInfoView.findViewById( textId );
		if ( value != null && value.length() > 0 ) {
			if ( heading != null ) {
				heading.setVisibility( View.VISIBLE );
			}
			if ( line != null ) {
				line.setVisibility( View.VISIBLE );
			}
			if ( text != null ) {
				text.setText( value );
				text.setVisibility( View.VISIBLE );
			}
		} else {
			if ( heading != null ) {
				heading.setVisibility( View.GONE );
			}
			if ( line != null ) {
				line.setVisibility( View.GONE );
			}
			if ( text != null ) {
				text.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Refresh saves the list position and expands the playlist again from resources.
	 */
	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		boolean handled = false;
		switch ( item.getItemId(  ) ) {

		case R.id.refresh:
			savePrefs();
			expandPlaylist();
			handled = true;
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Shuffle items are applied but leave handled false, so the superclass also receives them.
		// Repeat items count as handled only when there is a list.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Share prefers the service's now-playing text, unless it is the no-track string, plus the
		// current item's URL when it has a link. It falls back to the list's current item, then to
		// the app name.
		case R.id.share:
			String shareText = "";
			if (audioService != null && audioService.hasTrack()) {
				String playing = audioService.getNowPlayingText();
				if (playing != null && playing.length() > 0 && !playing.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, playing);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasLink()) {
						if (shareText.length() > 0) {
							shareText += ' ';
						}
						shareText += currentItem.url;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildListeningText(playlist.getCurrentItem());
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
			}

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(sendIntent);
			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected( item );
			return handled;
		} else {
			return true;
		}
	}

	/**
	 * When returning to an expandable list, an EXPANDED status expands again. A SAVED status
	 * reloads with max age 24 × 3600 × 1000 = 86,400,000 ms, which fits in an int.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdHelper.reset();
			PlaylistStatus status = Audio504225_PlaylistManager.getStatus( this );
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				startLoadPlaylist( 24 * 3600 * 1000 );
			}
		}
	}

	/**
	 * Applies the mode to the service and the activity's list, redraws the indicator and stores
	 * REPEAT_MODE, which getRepeatMode reads back. A null or empty message shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Turning shuffle on reshuffles the activity's list.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null
								 ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when there is no local list or the two are
				// not already in the same order. A list shared with the activity after adoption
				// was shuffled above, so it is not shuffled again.
				if (playlist == null || !audioPlaylist.sameOrder(playlist)) {
					audioPlaylist.shuffle();
				}
			}
		}
		// The rows show the new order.
		final RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		updateShuffleIndicator(shuffleMode);
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void refreshIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * ONE_TRACK and ALL_TRACKS draw in activeColor with their own icons. OFF and any other value
	 * use the plain repeat icon in inactiveColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {

			case ONE_TRACK: {
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case ALL_TRACKS: {
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The SRC_IN filter set next replaces this one, since a view holds one color
				// filter.
				repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			}

			case OFF:
			default: {
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			}

		}
	}

	/**
	 * SHUFFLE only recolors the current icon; SEQUENTIAL also resets it to the shuffle drawable.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			int color;
			switch (shuffleMode) {

			case SHUFFLE: {
				color = activeColor;
				break;
			}

			case SEQUENTIAL:
			default: {
				shuffle.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;
			}
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pause shows and play hides only when told playing and the service holds this list; otherwise
	 * it is the other way round. Missing buttons are looked up lazily.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean isReallyPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if ( isReallyPlaying ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton =  (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if ( isReallyPlaying ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Preferences decide, with SEQUENTIAL as the stored default. The list and service fallbacks
	 * apply only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleCode = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode makes valueOf throw.
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleCode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatCode = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// A stored name that is not a RepeatMode makes valueOf throw; OFF is the default when
			// nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(repeatCode);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Creates the adapter on the first call and afterwards swaps the list into it, then scrolls to
	 * the row that savePrefs stored.
	 */
	private void refreshAdapter() {
		if ( recyclerView == null ) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			RecyclerView.Adapter adapter = new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio504225 );
			recyclerView.setAdapter( adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}
		final SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null ) {
			final int index = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}

		if (playlist != null && audioService != null) {
			// With both a list and a service, a pending auto-play starts only when the service is
			// stopped, or paused on another list. The request is used up either way.
			if ( autoPlayTrack >= 0 ) {
				final int index = autoPlayTrack;
				autoPlayTrack = -1;
				final boolean playlistChanged = !playlist.sameAs( audioService.getPlaylist() );
				if ( audioService.isStopped(  ) ||
					 ( audioService.isPaused() && playlistChanged ) ) {
					playTrack( index );
				}
				autoPlayPending = false;
			} else if ( autoPlayPending ) {
				final boolean playlistChanged = !playlist.sameAs( audioService.getPlaylist() );
				if ( audioService.isStopped(  ) ||
					 ( audioService.isPaused() && playlistChanged ) ) {
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * One Toast is reused, and its text is replaced before each show.
	 */
	private void showToast(final String message) {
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
	 * statusText is updated even when the view is missing, so it is still saved and restored.
	 */
	private void setTrackTitle( final String title ) {
		statusText = title;
		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if ( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	/**
	 * Before the menu exists, refreshItem is null. The request is then remembered in
	 * startProgressWhenReady, and onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		if ( refreshItem != null ) {
			MenuItemCompat.setActionView( refreshItem, (View) null );
		}
		startProgressWhenReady = false;
	}

	/**
	 * Sets the manager's last playlist to a list built with this screen's key and current modes,
	 * then asks the manager to expand the four resource arrays and save the result to
	 * Audio504225_playlist.json.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "net.mivorio.dev628627.app944299.Audio504225.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio504225_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio504225/playlist_944299_628627_504225";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();

		// playlistReceiver stops the spinner on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
		Audio504225_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio504225_track_files);
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio504225_track_titles);
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio504225_track_descriptions);
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio504225_track_types);
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.FILENAME", "Audio504225_playlist.json" ); //NON-NLS
		intent.putExtra( "net.mivorio.dev628627.app944299.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService( intent );

		startRefreshProgress();
	}

	/**
	 * The same listener serves OK and cancel; callers tell them apart by BUTTON_POSITIVE.
	 */
	private void showPermissionDialog( final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * requestCode is a PERMISSIONS_REQUEST code and is reused as the runtime permission request
	 * code, so onRequestPermissionsResult knows which sound was asked for. With storage permission
	 * already granted, the sound is set at once and the pending pair cleared. Otherwise a
	 * rationale dialog or the system prompt is shown, and the pair stays until the result.
	 */
	private void setRingtoneWithPermission( final int requestCode,
											final int posn ) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = posn;
		if ( ContextCompat
			.checkSelfPermission( Audio504225.this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
			PackageManager.PERMISSION_GRANTED ) {
			if ( ActivityCompat.shouldShowRequestPermissionRationale( Audio504225.this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				showPermissionDialog(getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick( final DialogInterface dialog, final int which ) {
						switch ( which ) {

						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions( Audio504225.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRingtoneType );
							break;

						default:
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( final DialogInterface dialog ) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// With no rationale needed, the system prompt is shown directly.
				ActivityCompat.requestPermissions( Audio504225.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode );
			}
		} else {
			switch ( requestCode ) {

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
				startRingtone( posn, RingtoneManager.TYPE_RINGTONE );
				break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
				startRingtone( posn, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
				startRingtone( posn, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Context menu groups 1 to 3 use the same values, and pendingRingtoneType holds one of them.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
	/**
	 * Switches read by onCreateContextMenu and onContextItemSelected; each decides whether its
	 * entry appears and acts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	/**
	 * A grant uses the pendingTrackIndex saved before the prompt. The pending pair is cleared
	 * after any result, including results passed to super.
	 */
	@Override
	public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
		switch (requestCode) {

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

				startRingtone( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
			}
			break;
		}

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
				 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {

				startRingtone( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
			}
			break;
		}

		case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
			// If request is cancelled, the result arrays are empty.
			if ( grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				startRingtone( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Needs mounted external storage, a list and a valid row. Live streams are refused with a
	 * toast. The actual work runs in SetRingtoneService, which receives the item, the list folder
	 * and the RingtoneManager type.
	 */
	private void startRingtone( final int position, final int ringtoneType ) {
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
			if ( playlist != null ) {
				final AudioItem audioItem = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
				if ( audioItem != null ) {
					if ( audioItem.type.isLiveStream() ) {
						Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType) ), Toast.LENGTH_LONG ).show();
					} else if ( hasPhone(  ) || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {
						final Intent intent = new Intent( Audio504225.this, SetRingtoneService.class );
						intent.putExtra( "net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_ITEM", audioItem );
						intent.putExtra( "net.mivorio.dev628627.app944299.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "net.mivorio.dev628627.app944299.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
						startService( intent );
					} else {
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(ringtoneType) ), Toast.LENGTH_LONG ).show();
		}

	}
}
