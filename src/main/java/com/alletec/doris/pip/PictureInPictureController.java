package com.alletec.doris.pip;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.alletec.doris.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for controlling Picture-in-Picture mode and PIP actions.
 */
public class PictureInPictureController {

    private static final String ACTION_MEDIA_CONTROL = "media_control";
    private static final String EXTRA_CONTROL_TYPE = "control_type";
    private static final int CONTROL_TYPE_PAUSE = 2;
    private static final int CONTROL_TYPE_PLAY = 1;
    private static final int REQUEST_PAUSE = 2;
    private static final int REQUEST_PLAY = 1;

    private static PictureInPictureController INSTANCE;

    private List<EventListener> eventListeners = new ArrayList<>();
    private boolean isFeatureEnabled;
    private boolean isInPictureInPictureMode;
    private boolean canEnterInPictureInPicture;

    private final BroadcastReceiver mediaControlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while no listener is registered are dropped, so a tap on the PIP
            // button does nothing until someone listens.
            if (intent == null || !ACTION_MEDIA_CONTROL.equals(intent.getAction()) || eventListeners.isEmpty()) {
                return;
            }

            // Any extra other than play or pause, including a missing one that reads as 0, falls
            // through to the empty default and is ignored.
            int controlType = intent.getIntExtra(EXTRA_CONTROL_TYPE, 0);
            switch (controlType) {
                case CONTROL_TYPE_PAUSE:
                    for (EventListener listener : eventListeners) {
                        listener.onPictureInPicturePause();
                    }
                    break;
                case CONTROL_TYPE_PLAY:
                    for (EventListener listener : eventListeners) {
                        listener.onPictureInPicturePlay();
                    }
                    break;
                default:
            }
        }
    };

    /**
     * {@link PictureInPictureController} is a singleton.
     * Returns always the same instance of the class.
     */
    public static PictureInPictureController getInstance() {
        // Lazy creation without synchronization; the instance is meant to be used from the main
        // thread only.
        if (INSTANCE == null) {
            INSTANCE = new PictureInPictureController();
        }
        return INSTANCE;
    }

    /**
     * Returns whether the device supports Picture-in-Picture mode.
     *
     * @param context The application's context.
     */
    public boolean isPictureInPictureSupported(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager packageManager = context.getPackageManager();
        // PIP needs API 26 and the system feature; both must hold.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager
          .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    /**
     * Returns whether Picture-in-Picture permission is allowed.
     *
     * @param context The application's context.
     */
    public boolean isPictureInPicturePermissionGranted(Context context) {
        if (context == null) {
            return false;
        }

        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && appOpsManager
          .checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, context.getApplicationInfo().uid, context
            .getPackageName())
          == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Returns whether the app is in Picture-in-Picture mode.
     */
    public boolean isInPictureInPictureMode() {
        return isInPictureInPictureMode;
    }

    /**
     * Adds an event listener for PIP events.
     *
     * @param listener The listener for PIP events.
     */
    public void addEventListener(EventListener listener) {
        eventListeners.add(listener);
    }

    /**
     * Removes an event listener for PIP events.
     *
     * @param listener The listener for PIP events.
     */
    public void removeEventListener(EventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Sets whether the app supports PIP feature.
     * <p>
     * If the PIP feature is disabled while the app is in PIP mode,
     * it is not exited, but actions are not updated.
     *
     * @param enabled Whether the app supports PIP.
     */
    public void setEnabled(boolean enabled) {
        isFeatureEnabled = enabled;
    }

    /**
     * Sets whether the app can enter in PIP mode.
     * Calls to {@link #enterInPictureInPicture(Context)} are ignored
     * if this flag is false.
     *
     * @param enterInPictureInPicture Whether the app can enter in PIP mode.
     */
    public void setCanEnterInPictureInPicture(boolean enterInPictureInPicture) {
        canEnterInPictureInPicture = enterInPictureInPicture;
    }

    /**
     * Method to call when PIP mode is changed.
     * <p>
     * It handles the {@link BroadcastReceiver} to receive PIP actions.
     * It has to be called when {@link Activity#onPictureInPictureModeChanged(boolean)} is called.
     * It can not be called if the device or the user doesn't support PIP.
     *
     * @param context     The application's context.
     * @param isInPipMode Whether the app is in PIP mode.
     */
    public void onPictureInPictureModeChanged(Context context, boolean isInPipMode) {
        if (context == null) {
            return;
        }

        // Listeners are notified after the flag is stored, so they read the new state from
        // isInPictureInPictureMode().
        isInPictureInPictureMode = isInPipMode;

        for (EventListener listener : eventListeners) {
            listener.onPictureInPictureModeChanged(isInPictureInPictureMode);
        }

        if (isInPictureInPictureMode) {
            // The receiver is registered only while in PIP mode; a second true call without a
            // false in between registers it again.
            context.registerReceiver(mediaControlReceiver, new IntentFilter(ACTION_MEDIA_CONTROL));
        } else {
            // Unregistering when the receiver was never registered throws
            // IllegalArgumentException, which is swallowed so an exit notification without a
            // matching entry is harmless.
            try {
                context.unregisterReceiver(mediaControlReceiver);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Should be called when {@link android.app.Activity#onStart()} is called.
     * <p>
     * Sends play event to the PIP player if the PIP mode is on.
     */
    public void onActivityStarted() {
        // Resuming playback when the activity becomes visible again while still in PIP mode.
        if (isInPictureInPictureMode) {
            for (EventListener listener : eventListeners) {
                listener.onPictureInPicturePlay();
            }
        }
    }

    /**
     * Should be called when {@link android.app.Activity#onStop()} is called.
     * <p>
     * Sends pause event to the PIP player if the PIP mode is on.
     */
    public void onActivityStopped() {
        // Pausing playback when the PIP window is hidden or the activity stops while in PIP mode.
        if (isInPictureInPictureMode) {
            for (EventListener listener : eventListeners) {
                listener.onPictureInPicturePause();
            }
        }
    }

    /**
     * Enters PIP mode with default Picture-in-Picture parameters.
     * <p>
     * It doesn't enter PIP if any of the following statements are true:
     * <ul>
     * <li>the app is already in PIP mode
     * <li>the device doesn't support PIP
     * <li>the user does not allow the app to use PIP
     * <li>the user of the library requires PIP not to be used
     * </ul>
     *
     * @param context The application's context.
     */
    public void enterInPictureInPicture(Context context) {
        // The cast runs before the null check, so a non-Activity context throws
        // ClassCastException; a null context casts to null and returns quietly.
        Activity activity = (Activity) context;
        if (activity == null) {
            return;
        }

        if (isFeatureEnabled
          && !isInPictureInPictureMode
          && isPictureInPictureSupported(context)
          && isPictureInPicturePermissionGranted(context)
          && canEnterInPictureInPicture) {
            // The flag is set from the request's result before the system confirms the mode
            // change, so a second call in quick succession is rejected and a refused request
            // leaves it false; onPictureInPictureModeChanged later overwrites it with the real state.
            isInPictureInPictureMode = activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        }
    }

    /**
     * Should be called when the value of {@link androidx.media3.common.Player.Listener#onIsPlayingChanged(boolean)} changes.
     * <p>
     * Updates the PIP button each time the playing state changes.
     * It can not be called if the device or the user doesn't support PIP.
     *
     * @param context   The application's context.
     * @param isPlaying Whether the player is playing.
     */
    public void onIsPlayingChanged(Context context, boolean isPlaying) {
        if (isFeatureEnabled
          && isPictureInPictureSupported(context)
          && isPictureInPicturePermissionGranted(context)) {
            // The support and permission checks above already return false for a null context, so
            // this branch is reached only with a non-null one; the cast still throws for a
            // non-Activity context.
            Activity activity = (Activity) context;
            if (context == null) {
                return;
            }

            if (isPlaying) {
                updatePictureInPictureActions(activity,
                  R.drawable.ic_pip_pause,
                  R.string.exo_controls_pause_description,
                  CONTROL_TYPE_PAUSE,
                  REQUEST_PAUSE);
            } else {
                updatePictureInPictureActions(activity,
                  R.drawable.ic_pip_play,
                  R.string.exo_controls_play_description,
                  CONTROL_TYPE_PLAY,
                  REQUEST_PLAY);
            }
        }
    }

    /**
     * Updates the PIP actions.
     *
     * @param activity           The application's activity.
     * @param iconId             The resource identifier of the icon.
     * @param contentDescription The resource identifier of the content description.
     * @param controlType        The control type.
     * @param requestCode        The PIP actions request code.
     */
    private void updatePictureInPictureActions(Activity activity,
                                               int iconId,
                                               int contentDescription,
                                               int controlType,
                                               int requestCode) {
        // Updating params on a finishing activity is skipped; permission is not rechecked here
        // because the caller already did.
        if (activity == null
          || activity.isFinishing()
          || !isFeatureEnabled
          || !isPictureInPictureSupported(activity)) {
            return;
        }

        PictureInPictureParams.Builder pictureInPictureParamsBuilder =
          new PictureInPictureParams.Builder();
        ArrayList<RemoteAction> pictureInPictureActions = new ArrayList<>();

        // The request code differs for play and pause, so each action gets its own PendingIntent
        // rather than overwriting the other's extras.
        PendingIntent intent =
          PendingIntent.getBroadcast(
            activity,
            requestCode,
            new Intent(ACTION_MEDIA_CONTROL).putExtra(EXTRA_CONTROL_TYPE, controlType),
            PendingIntent.FLAG_IMMUTABLE);

        Icon icon = Icon.createWithResource(activity, iconId);
        String description = activity.getString(contentDescription);

        // Only one action is shown at a time: pause while playing and play while paused, so the
        // button toggles with the player state.
        pictureInPictureActions.add(new RemoteAction(icon, description, description, intent));
        pictureInPictureParamsBuilder.setActions(pictureInPictureActions);

        activity.setPictureInPictureParams(pictureInPictureParamsBuilder.build());
    }

    /**
     * All callbacks have empty defaults, so a listener overrides only the events it needs.
     */
    public interface EventListener {
        default void onPictureInPicturePlay() {
        }

        default void onPictureInPicturePause() {
        }

        default void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        }
    }
}
