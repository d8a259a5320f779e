/*
 * Holds all app-wide audio state in static fields and connects the UI to AudioPlayerService
 * through a single shared ServiceConnection. startPersistentAudioService binds the service. When
 * the connection comes up, it stores the IAudioPlayerService proxy, registers one
 * IAudioPlayerCallback stub and then notifies the registered listeners. The stub forwards each
 * service event to the current AudioCallbackListener, and pause and resume also update a
 * PlayStateListener. A separate repeating Timer asks ServicesAPI for the minimum app version and
 * shows a blocking update dialog when the installed version is older.
 */
package com.galraro.android.delegate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.galraro.android.api.ServicesAPI;
import com.galraro.android.constants.TimerConstants;
import com.galraro.android.interfaces.AudioCallbackListener;
import com.galraro.android.interfaces.AudioDelegateInitialisationListener;
import com.galraro.android.interfaces.PlayStateListener;
import com.galraro.android.model.VersionModel;
import com.galraro.android.service.AudioPlayerService;
import com.galraro.android.service.IAudioPlayerCallback;
import com.galraro.android.service.IAudioPlayerService;
import com.galraro.android.util.ApplicationInterfaceUtils;
import com.galraro.android.util.PreferenceUtils;
import com.galraro.android.util.SystemInformation;
import com.galraro.android.util.TunedUtils;
import com.galraro.android.util.Utils;
import com.galraro.android.widget.ConfirmationDialog;

import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AudioDelegate {

	/**
	 * The context the service was bound with. It is needed again for unbindService, and it is
	 * compared by reference to detect a request from a different context.
	 */
	private static Context serviceContext = null;

	/**
	 * Reused across rebinds. Only onServiceDisconnected resets it to null.
	 */
	private static ServiceConnection serviceConnection = null;

	/**
	 * The binder proxy, non-null only between onServiceConnected and a disconnect or
	 * stopPersistentAudioService.
	 */
	private static IAudioPlayerService iAudioPlayerService;

	/**
	 * Built once and kept, so every reconnection registers the same stub object with the service.
	 */
	private static IAudioPlayerCallback iAudioPlayerCallback = null;

	/**
	 * Holds a single listener; registering a new one replaces the previous one.
	 */
	private static AudioCallbackListener audioListener = null;

	private static PlayStateListener playListener = null;

	private static AudioDelegateInitialisationListener initialisationListener = null;

	private static boolean audioServiceConnected = false;
	/**
	 * Non-null while checks are scheduled, which stops startAuthorisationTimer from creating a
	 * second timer.
	 */
	private static Timer authorisationTimer = null;


	/**
	 * Does nothing when a timer already runs or when the cache-access-only preference is on.
	 * Otherwise checkVersion runs on the Timer's background thread, first after
	 * AUTHORISATION_DELAY and then every AUTHORISATION_INTERVAL.
	 */
	public static void startAuthorisationTimer(final Activity activity, final String title, final String message, final String[] buttons) {
		if(authorisationTimer == null && !PreferenceUtils.getCacheAccessOnly(activity)) {
			authorisationTimer = new Timer();
			authorisationTimer.schedule(new TimerTask() {
				public void run() {
					checkVersion(activity, title, message, buttons);
				}
			}, TimerConstants.AUTHORISATION_DELAY, TimerConstants.AUTHORISATION_INTERVAL);// 24 hours
		}
	}

	/**
	 * Requests the version record asynchronously and acts only on a non-null body; onFailure
	 * deliberately ignores errors.
	 */
	private static void checkVersion(final Activity activity, final String title, final String message, final String[] buttons) {
		ServicesAPI servicesAPI = ServicesAPI.getInstance();

		servicesAPI.getVersion(activity, ApplicationInterfaceUtils.getApplicationId(), new Callback<VersionModel>() {

			@Override
			public void onResponse(final Call<VersionModel> call, final Response<VersionModel> response) {
				final VersionModel versionModel = response.body();
				
				if (versionModel != null) {
					if (!Utils.isNull(versionModel.getCurrentVersion()) || !Utils.isNull(versionModel.getMinVersion())) {
						final String appVersion = SystemInformation.getVersionName(activity);

						// Only the minimum version decides the outcome. A negative comparison, for
						// example app "1.2" against minimum "1.3", is taken to mean the app is
						// older and forces the update.
						boolean timeToUpdate = TunedUtils.compareVersions(appVersion, versionModel.getMinVersion()) < 0;

						if (timeToUpdate) {
							forceUpdate(activity, title, message, buttons);
						}
					}
				}
			}

			@Override
			public void onFailure(final Call<VersionModel> call, final Throwable t) {
				// Silently fail
			}
		});
	}

	/**
	 * Both choices close the activity. Cancelling just finishes it, and confirming first opens the
	 * app's store listing.
	 */
	private static void  forceUpdate(final Activity activity, final String title, final String message, final String[] buttons) {
		new ConfirmationDialog(activity, title, message, buttons) {

			@Override
			public void cancelled() {
				activity.finish();
			}

			@Override
			public void confirmed() {
				try {
					// Tries the store app's market: scheme first. If no app can handle it,
					// startActivity throws ActivityNotFoundException and the web listing is opened
					// instead.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
				} catch (final ActivityNotFoundException anfe) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
				}
				activity.finish();
			}
		};
	}

	/**
	 * Cancels the timer and clears the field, so a later startAuthorisationTimer call can schedule
	 * a new one.
	 */
	public static void stopAuthorisationTimer() {
		if(authorisationTimer != null) {
			authorisationTimer.cancel();
			authorisationTimer = null;
		}
	}

	public static synchronized boolean isAudioServiceConnected() {
		return audioServiceConnected;
	}

	public static synchronized void setAudioServiceConnected(boolean audioServiceConnected) {
		AudioDelegate.audioServiceConnected = audioServiceConnected;
	}

	public static synchronized void setPersistentAudioServiceConnection(ServiceConnection serviceConnection) {
		AudioDelegate.serviceConnection = serviceConnection;
	}

	public static synchronized ServiceConnection getPersistentAudioServiceConnection() {
		return serviceConnection;
	}

	/**
	 * Binds when there is neither a connection nor a connected flag, or when the caller passes a
	 * different context than the last one. rId is later passed to the service as the notification
	 * icon resource id.
	 */
	public static synchronized void startPersistentAudioService(final Context context, final int rId) {
		if ((getPersistentAudioServiceConnection() == null && !isAudioServiceConnected()) || context != serviceContext) {
			// Unbinds from the previous context before it is replaced, so the old binding is
			// released first.
			if (serviceContext != null && (getPersistentAudioServiceConnection() != null)) {
				stopPersistentAudioService(false);
			}
			serviceContext = context;

			// stopPersistentAudioService keeps the connection object, so an existing one is reused
			// here. A new one is built only on first use or after onServiceDisconnected has
			// cleared it.
			if (getPersistentAudioServiceConnection() == null) {
				setPersistentAudioServiceConnection(new ServiceConnection() {
					public void onServiceConnected(ComponentName className, IBinder service) {
						Log.i("GlobalCache", "onServiceConnected: " + className.getClassName());
						
						// Only the AudioPlayerService component is handled; connections to any
						// other class name are ignored.
						if (className.getClassName().equals(AudioPlayerService.class.getName())) {
							AudioDelegate.setAudioPlayerService(IAudioPlayerService.Stub.asInterface(service));
							
							// The callback is registered before the connected flag is set and the
							// listeners are told, so events arriving after that notification are
							// already forwarded.
							AudioDelegate.initAudioCallback(rId);
							AudioDelegate.setAudioServiceConnected(true);

							if (AudioDelegate.getAudioListener() != null) {
								AudioDelegate.getAudioListener().audioServiceConnected();
							}

							if (AudioDelegate.getAudioInitilisationListener() != null) {
								AudioDelegate.getAudioInitilisationListener().audioServiceInitialised(true);
							}
						}
					}

					public void onServiceDisconnected(ComponentName className) {
						Log.i("GlobalCache", "onServiceDisconnected: " + className.getClassName());
						
						// Clears the proxy, the flag and the connection itself, so the next start
						// builds a fresh connection and binds again.
						if (className.getClassName().equals(AudioPlayerService.class.getName())) {
							AudioDelegate.setAudioPlayerService(null);
							AudioDelegate.setAudioServiceConnected(false);
							AudioDelegate.setPersistentAudioServiceConnection(null);
						}
						
						// The initialisation listener hears false on every disconnect, whichever
						// component it came from.
						if (AudioDelegate.getAudioInitilisationListener() != null) {
							AudioDelegate.getAudioInitilisationListener().audioServiceInitialised(false);
						}
					}
				});
			}

			// BIND_AUTO_CREATE starts the service if it is not running. BIND_IMPORTANT asks the
			// system to treat the service as important as this client.
			serviceContext.bindService(new Intent(serviceContext, AudioPlayerService.class), getPersistentAudioServiceConnection(), Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
	}

	protected static synchronized AudioCallbackListener getAudioListener() {
		return audioListener;
	}

	protected static synchronized void setAudioListener(AudioCallbackListener audioListener) {
		AudioDelegate.audioListener = audioListener;
	}

	public static synchronized void registerAudioCallbackListener(AudioCallbackListener listener) {
		AudioDelegate.setAudioListener(listener);
	}

	/**
	 * Clears the listener only if the caller's instance is still the registered one. An old screen
	 * that unregisters late therefore cannot remove a newer screen's listener.
	 */
	public static synchronized void unregisterAudioCallbackListner(AudioCallbackListener listener) {
		if (AudioDelegate.getAudioListener() == listener) {
			AudioDelegate.setAudioListener(null);
		}
	}

	public static synchronized void registerAudioInitialisationListener(AudioDelegateInitialisationListener listener) {
		AudioDelegate.initialisationListener = listener;
	}

	public static AudioDelegateInitialisationListener getAudioInitilisationListener() {
		return AudioDelegate.initialisationListener;
	}
	
	public static void registerPlayStateListener(PlayStateListener listener) {
		AudioDelegate.playListener = listener;
	}
	
	public static void removePlayStateListener() {
		AudioDelegate.playListener = null;
	}

	public static IAudioPlayerService getAudioPlayerService() {
		return iAudioPlayerService;
	}

	public static synchronized void setAudioPlayerService(IAudioPlayerService iAudioPlayerService) {
		AudioDelegate.iAudioPlayerService = iAudioPlayerService;
	}

	/**
	 * Each stub method looks up the listener at call time, so swapping listeners needs no
	 * re-registration with the service. Without a service proxy this method does nothing.
	 */
	private static synchronized void initAudioCallback(final int rId) {
		if (iAudioPlayerService != null) {
			if (iAudioPlayerCallback == null) {
				iAudioPlayerCallback = new IAudioPlayerCallback.Stub() {

					@Override
					public void trackComplete() {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().trackComplete();
						}
					}

					@Override
					public void progress(int currentTrack, int seconds) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().progress(currentTrack, seconds);
						}
					}

					@Override
					public void playlistComplete() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().playlistComplete();
						}
					}

					@Override
					public void loaded(int percent, int secondsRemaining) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().loaded(percent, secondsRemaining);
						}
					}

					@Override
					public void trackPaused(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().trackPaused(cursor);
						}
						// The play-state listener is wrapped in try/catch, so its exceptions are
						// printed instead of escaping back into the binder call.
						if(playListener != null) {
							try {
								AudioDelegate.playListener.setPlaying(false);
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void trackResumed(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().trackResumed(cursor);
						}
						if(playListener != null) {
							try {
								AudioDelegate.playListener.setPlaying(true);
							}catch(Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void started(int cursor, int secondsRemaining, boolean fixedDuration) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().started(cursor, secondsRemaining, fixedDuration);
						}
					}

					@Override
					public void decrypting(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().decrypting(cursor);
						}
					}

					@Override
					public void decrypted(int cursor, String path) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().decrypted(cursor, path);
						}
					}

					@Override
					public void decryptedSecondary() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().decryptedSecondary();
						}
					}

					@Override
					public void decryptionError(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().decryptionError(cursor);
						}
					}

					@Override
					public void playbackError(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().playbackError(cursor);
						}
					}

					@Override
					public void decryptionCancelled() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().decryptionCancelled();
						}
					}

					@Override
					public void playbackCancelled() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().playbackCancelled();
						}
					}

					@Override
					public void restart() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().restart();
						}
					}

					@Override
					public void tracksChanged(int size) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().tracksChanged(size);
						}
					}

					@Override
					public void smartCached(String file) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().smartCached(file);
						}
					}

					@Override
					public void trackUnavailable(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().trackUnavailable(cursor);
						}
					}

					@Override
					public void audioServiceDestroyed() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().audioServiceDestroyed();
						}
					}

					@Override
					public void trackSet(int cursor) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().trackSet(cursor);
						}
					}

					@Override
					public void noNetwork() throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().noNetwork();
						}
					}

					@Override
					public void onAudioStakkarFinished(boolean error) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().onAudioStakkarFinished(error);
						}
					}

					@Override
					public void onVideoStakkarFinished(boolean error) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().onVideoStakkarFinished(error);
						}
					}

					@Override
					public void onAudioAdFinished(boolean error) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().onAudioAdFinished(error);
						}
					}

					@Override
					public void onVideoAdFinished(boolean error) throws RemoteException {
						if (AudioDelegate.getAudioListener() != null) {
							AudioDelegate.getAudioListener().onVideoAdFinished(error);
						}
					}
				};
			}

			// Runs on every connection even when the stub already exists, so each new proxy
			// receives the callback and the icon. Any exception is printed and swallowed.
			try {
				iAudioPlayerService.registerCallback(iAudioPlayerCallback);
				iAudioPlayerService.setNotificationIconResourceId(rId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unbinds and clears the proxy, the flag and the context, but keeps the connection object for
	 * the next bind; without a connection it does nothing.
	 */
	public static synchronized void stopPersistentAudioService(boolean notify) {
		if (getPersistentAudioServiceConnection() != null) {
			serviceContext.unbindService(getPersistentAudioServiceConnection());
			setAudioPlayerService(null);
			setAudioServiceConnected(false);

			serviceContext = null;
		}
	}

}
