/*
 * Bundles the player view's plugins, which the factory builds around one shared state manager. The
 * appearance and gesture managers are registered as its listeners, in that order, and hear every
 * state it sets. The configuration plugin writes the orientation into the view model, tells the
 * appearance manager, then re-applies the current state. The timer runs a one-second tick and a
 * restartable controls timeout on the main thread.
 */
package com.alletec.doris.custom.ui.view.plugin;

import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;

import com.alletec.doris.custom.ui.view.components.PlayerView;
import com.alletec.doris.custom.ui.view.plugin.appearance.ViewAppearanceManager;
import com.alletec.doris.custom.ui.view.plugin.chromecast.ViewChromecastManager;
import com.alletec.doris.custom.ui.view.plugin.gesture.ViewGestureManager;
import com.alletec.doris.custom.ui.view.plugin.viewstate.ViewStateManager;
import com.alletec.doris.custom.ui.view.viewmodels.MainViewModel;

/**
 * The player view's plugins: the state machine with the appearance and gesture managers that
 * follow it, the configuration-change plugin and the timer.
 */
public class ViewPlugins {

    public final ViewStateManager viewStateManager;
    public final ViewAppearanceManager appearanceManager;
    public final ViewGestureManager gestureManager;
    public final ViewConfigChangePlugin viewConfigChangePlugin;
    public final ViewTimerManager viewTimerManager;

    public ViewPlugins(ViewStateManager viewStateManager, ViewAppearanceManager appearanceManager,
                       ViewGestureManager gestureManager, ViewConfigChangePlugin viewConfigChangePlugin,
                       ViewTimerManager viewTimerManager) {
        this.viewStateManager = viewStateManager;
        this.appearanceManager = appearanceManager;
        this.gestureManager = gestureManager;
        this.viewConfigChangePlugin = viewConfigChangePlugin;
        this.viewTimerManager = viewTimerManager;
    }

    /**
     * On rotation the components change to the new orientation and the current state is applied
     * again, since what stays hidden depends on it.
     */
    public static class ViewConfigChangePlugin {
        private final ViewStateManager viewStateManager;
        private final ViewAppearanceManager appearanceManager;
        private final MainViewModel viewModel;

        public ViewConfigChangePlugin(ViewStateManager viewStateManager, ViewAppearanceManager appearanceManager, MainViewModel viewModel) {
            this.viewStateManager = viewStateManager;
            this.appearanceManager = appearanceManager;
            this.viewModel = viewModel;
        }

        /**
         * The order matters: the flag is stored and the appearance manager is told before the
         * state is re-applied. Re-setting the same state still notifies every listener, so they
         * apply it again under the new orientation.
         */
        public void onConfigurationChanged(Configuration newConfig) {
            // Any orientation other than landscape, undefined included, counts as not landscape.
            boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
            viewModel.visibilityViewModel.isLandscape = landscape;
            appearanceManager.onRotation(landscape);
            viewStateManager.setState(viewStateManager.getState());
        }
    }

    /**
     * Hides the controls a while after the last interaction, and ticks every second while it runs.
     */
    public static class ViewTimerManager {
        public static final long CONTROLS_TIMEOUT_MS = 3000;
        public static final long TICK_MS = 1000;

        /**
         * Bound to the main looper, so both the tick and the timeout run on the UI thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Both outputs start as no-ops, so ticks and timeouts before setOutput do nothing.
         */
        private Runnable onTimeout = () -> { };
        private Runnable onTick = () -> { };
        /**
         * A fixed Runnable is needed so removeCallbacks can find it; it reads onTimeout when it
         * fires, so the latest output is used.
         */
        private final Runnable timeout = () -> onTimeout.run();
        private final Runnable tick = new Runnable() {
            @Override
            public void run() {
                onTick.run();
                // Re-posts itself after each run, so ticks go on until the callbacks are removed.
                handler.postDelayed(this, TICK_MS);
            }
        };

        public void setOutput(Runnable onTimeout, Runnable onTick) {
            this.onTimeout = onTimeout;
            this.onTick = onTick;
            // Removing first keeps a single tick chain; the new chain's first tick is posted at
            // once, not a second later.
            handler.removeCallbacks(tick);
            handler.post(tick);
        }

        /**
         * Starts the controls timeout again from now.
         */
        public void restart() {
            // Drops the pending timeout so only one is queued: restarting at 0 ms and again at
            // 2000 ms fires the timeout once, at 5000 ms.
            handler.removeCallbacks(timeout);
            handler.postDelayed(timeout, CONTROLS_TIMEOUT_MS);
        }

        public void cancel() {
            // Only the timeout is removed; the tick chain keeps running.
            handler.removeCallbacks(timeout);
        }

        public void stop() {
            // A null token removes every callback and message on this handler, the tick chain
            // included, which restarts only through setOutput.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public static class ViewPluginsFactory {
        /**
         * Private constructor: the factory is used only through its static method.
         */
        private ViewPluginsFactory() {
        }

        public static ViewPlugins create(PlayerView playerView, ViewChromecastManager viewChromecastManager, MainViewModel viewModel) {
            ViewStateManager viewStateManager = new ViewStateManager();
            ViewAppearanceManager appearanceManager = new ViewAppearanceManager(playerView, viewModel);
            ViewGestureManager gestureManager = new ViewGestureManager(playerView.getContext());
            // Listeners are notified in the order added, so appearance changes run before gesture
            // changes for each state.
            viewStateManager.addStateListener(appearanceManager);
            viewStateManager.addStateListener(gestureManager);
            return new ViewPlugins(viewStateManager, appearanceManager, gestureManager,
                    new ViewConfigChangePlugin(viewStateManager, appearanceManager, viewModel), new ViewTimerManager());
        }
    }
}
