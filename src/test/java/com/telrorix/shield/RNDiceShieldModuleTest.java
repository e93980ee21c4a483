/*
 * Tests RNDiceShieldModule through the calls the React Native host makes, against a ShieldServer
 * serving files from a temporary folder. Setup marks the network as validated, starts the download
 * service the way the app does and sets the module up with the token the server accepts. Each test
 * adds programmes, drives the main looper with idle() while download threads run, and reads
 * results through a recording Promise and through the module events captured by the React context.
 * Teardown releases the download manager and its cache and clears the DlmWrapper and
 * DownloadProviderImpl singletons, so each test starts with fresh instances.
 */
package com.telrorix.shield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.offline.DownloadService;

import com.alletec.doris.ExoDorisTest;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.entity.DownloadState;
import com.telrorix.shield.downloads.manager.DlmWrapper;
import com.telrorix.shield.downloads.manager.ShieldDownloadService;
import com.telrorix.shield.drm.entity.ActionToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.stream.Collectors;

import shield.server.ShieldServer;

/** The shield module as the RN host calls it, downloading from the stand-in server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RNDiceShieldModuleTest {

    /**
     * The server's root: each programme is a subfolder holding its media files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Gson gson = new Gson();
    private ShieldServer server;
    private ServiceController<ShieldDownloadService> service;
    private ReactApplicationContext context;
    private RNDiceShieldModule module;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An online device: Robolectric's active network is mobile (metered), here validated.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Only the validated capability is added; the network keeps Robolectric's mobile type,
        // which the Wi-Fi-only test relies on.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // "good" is the token this server accepts; setup and setToken("good") use it, while
        // "stale" is refused.
        server = new ShieldServer(folder.getRoot(), "good");
        context = new ReactApplicationContext(app);
        module = new RNDiceShieldModule(context);
        // As MainActivity does; the system then creates the service that runs the downloads.
        DownloadProviderImpl.getInstance(app).startService();
        // The service is built from the intent the provider started and only created, which gives
        // the download manager its running service.
        service = Robolectric.buildService(ShieldDownloadService.class, shadowOf(app).getNextStartedService()).create();
        module.setup(server.getRootUrl(), "user", "good", "device", new JavaOnlyMap());
        // With notifications on, download events reach JS as emit calls on the context, which
        // events() reads.
        module.startDownloadsNotifications();
    }

    @After
    public void tearDown() {
        // Notifications stop and the service is destroyed before the manager and cache are
        // released, so nothing reports through released objects.
        module.stopDownloadsNotifications();
        service.destroy();
        server.close();
        DownloadService.clearDownloadManagerHelpers();
        // The provider and its manager live as long as the app; each test has a new app.
        DlmWrapper dlm = DlmWrapper.getInstance(context);
        // Releasing both before clearing the singleton fields keeps the next test from reusing a
        // manager or cache bound to an earlier application.
        dlm.manager.release();
        dlm.cache.release();
        ReflectionHelpers.setStaticField(DlmWrapper.class, "instance", null);
        ReflectionHelpers.setStaticField(DownloadProviderImpl.class, "instance", null);
    }

    @Test
    public void expiredTokenIsReportedWithItsTokenAndReplaced() throws Exception {
        // The server refuses this token, so adding is expected to reject with TOKEN_EXPIRED and
        // emit tokenExpired with the refused token as payload.
        module.setToken("stale");
        assertEquals(DiceShieldError.TOKEN_EXPIRED, add("p-token").code);
        assertEquals(List.of("stale"), events("tokenExpired"));

        module.setToken("good");
        Result added = add("p-token");
        // After the token is replaced the same add resolves, and no second tokenExpired event
        // appears.
        assertTrue(added.settled && added.error == null);
        assertEquals(1, events("tokenExpired").size());
    }

    @Test
    public void addedDownloadProgressesToDownloadedAndPlaysFromTheCache() throws Exception {
        // add returns the 50,000 random bytes it wrote, which must come back exactly from the
        // cache.
        byte[] media = add("p-add").media;
        AssetData asset = await("p-add", DownloadState.DOWNLOADED);
        // All 50,000 bytes are counted, and the title and extra data passed to addDownload are
        // kept.
        assertEquals(media.length, asset.bytesDownloaded);
        assertEquals("title", asset.title);
        assertEquals("meta", asset.extraData);

        // Every downloadUpdate payload is AssetData JSON; only this programme's updates are kept,
        // in order.
        List<AssetData> updates = events("downloadUpdate").stream().map(json -> gson.fromJson(json, AssetData.class))
                .filter(update -> "p-add".equals(update.id)).collect(Collectors.toList());
        assertEquals(DownloadState.DOWNLOADING, updates.get(0).state);
        assertEquals(DownloadState.DOWNLOADED, updates.get(updates.size() - 1).state);
        // Progress is a percentage: the last update reaches 100.
        assertEquals(100f, updates.get(updates.size() - 1).progress, 0f);

        // Offline: the server is gone, the player's data source reads the download from the cache.
        server.close();
        // With the server closed, any bytes read must come from the download cache.
        DataSource offline = DlmWrapper.getInstance(context).buildDataSourceFactory(null).createDataSource();
        offline.open(new DataSpec(Uri.parse(asset.url)));
        assertArrayEquals(media, DataSourceUtil.readToEnd(offline));
    }

    @Test
    public void downloadsAreListedByStateWithTheirExtraData() throws Exception {
        add("p-list");
        await("p-list", DownloadState.DOWNLOADED);
        Result updated = new Result();
        module.updateExtraData("p-list", "watched", updated);
        assertTrue(updated.settled && updated.error == null);

        // State names match regardless of case here: "downloaded" and "DOWNLOADING" both select
        // their lists.
        assertEquals("watched", listed("downloaded").stream().filter(a -> a.id.equals("p-list")).findFirst().get().extraData);
        assertFalse(listed("DOWNLOADING").stream().anyMatch(a -> a.id.equals("p-list")));
        Result all = new Result();
        module.getAllDownloads(all);
        // getAllDownloads resolves a list of JSON strings, so the id is found by substring.
        assertTrue(((List<?>) all.value).stream().anyMatch(json -> ((String) json).contains("\"id\":\"p-list\"")));
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        // Wi-Fi only on a mobile network: the download waits, and JS hears that downloads are paused.
        module.setWiFiOnlyDownloads(true);
        add("p-pause");
        idle();
        // One downloadPaused event carries the DOWNLOADS_PAUSED code, and the state still reads
        // DOWNLOADING while the download waits for Wi-Fi.
        assertEquals(List.of(DiceShieldError.DOWNLOADS_PAUSED), events("downloadPaused"));
        assertEquals(DownloadState.DOWNLOADING, state("p-pause"));

        // Pausing before lifting the Wi-Fi rule means the download stays paused by request when
        // the network would allow it.
        module.pauseDownload("p-pause", new Result());
        module.setWiFiOnlyDownloads(false);
        idle();
        assertEquals(DownloadState.PAUSED, state("p-pause"));

        module.resumeDownload("p-pause", new Result());
        await("p-pause", DownloadState.DOWNLOADED);
    }

    @Test
    public void stoppedNotificationsReportNoPause() throws Exception {
        // Notifications off before the add: no downloadPaused event may reach JS even though the
        // download waits.
        module.stopDownloadsNotifications();
        module.setWiFiOnlyDownloads(true);
        add("p-stopped");
        idle();
        assertEquals(List.of(), events("downloadPaused"));
    }

    @Test
    public void removedDownloadIsGoneWithItsMedia() throws Exception {
        add("p-remove");
        String url = await("p-remove", DownloadState.DOWNLOADED).url;
        Result removed = new Result();
        module.removeDownload("p-remove", removed);
        assertTrue(removed.settled && removed.error == null);
        // Lets the manager finish the removal before the checks below.
        idle();

        // The removed id is unknown to getDownload, its URL is no longer a cache key, and its last
        // update reports NOT_DOWNLOADED.
        assertEquals(DiceShieldError.NOT_FOUND, getResult("p-remove").code);
        assertFalse(DlmWrapper.getInstance(context).cache.getKeys().contains(url));
        // reduce keeps the last matching payload.
        String last = events("downloadUpdate").stream().filter(json -> json.contains("p-remove")).reduce((a, b) -> b).get();
        assertEquals(DownloadState.NOT_DOWNLOADED, gson.fromJson(last, AssetData.class).state);
    }

    @Test
    public void actionTokensComeFromArgumentsOrFromTheDownload() throws Exception {
        Result online = new Result();
        // The online token is built from the arguments: the resolved JSON carries the token passed
        // in.
        module.getOnlineActionToken("m1", "user", "cdn", "project", "token", online);
        assertEquals("token", gson.fromJson((String) online.value, JavaOnlyMap.class).get("token"));
        Result empty = new Result();
        // An empty user is rejected and nothing is resolved; the code is not checked.
        module.getOnlineActionToken("m1", "", "cdn", "project", "token", empty);
        assertTrue(empty.error != null && empty.value == null);

        add("p-drm");
        Result offline = new Result();
        module.getOfflineActionToken("p-drm", offline);
        // The offline token comes from the stored download; its licence URL is the server root
        // plus /licence.
        assertEquals(server.getRootUrl() + "/licence", ActionToken.fromJson((String) offline.value).getLicensingServerUrl());
    }

    @Test
    @Config(shadows = ExoDorisTest.ShadowMediaDrm.class)
    public void protectedHlsDownloadIsRefusedItsLicence() throws Exception {
        File dir = new File(folder.getRoot(), "p-hls");
        dir.mkdirs();
        // A playlist with a DRM key under a random id, so the download needs a licence that the
        // server refuses.
        Files.write(new File(dir, "high.m3u8").toPath(), ExoDorisTest.widevinePlaylist(UUID.randomUUID()));
        Result added = new Result();
        // on a thread of the host's own, as RN calls modules: the licence request's retries wait on the main looper's clock
        Thread host = new Thread(() -> module.addDownload("p-hls", "image", "HIGH", "en", "title", "type", new JavaOnlyMap(), "meta", added));
        host.start();
        // Each idle() advances the looper 1 s and sleeps at least 100 ms, so 300 rounds give up to
        // 300 s of looper time and at least 30 s of real time.
        for (int i = 0; i < 300 && host.isAlive(); i++) {
            idle();
        }
        // The wait is bounded so a stuck host thread cannot hang the test.
        host.join(1000);
        // the stand-in licence endpoint refuses (403)
        assertEquals(DiceShieldError.DRM, added.code);
        assertTrue(added.error.getMessage(), added.error.getMessage().contains("403"));
    }

    @Test
    public void mistakesAreRejectedWithTheirCodes() throws Exception {
        Result paused = new Result();
        // Pausing and reading an id never added both reject with NOT_FOUND.
        module.pauseDownload("unknown", paused);
        assertEquals(DiceShieldError.NOT_FOUND, paused.code);
        assertEquals(DiceShieldError.NOT_FOUND, getResult("unknown").code);

        Result noProgramme = new Result();
        // No folder "missing" exists on the server, so the add fails with the SERVER code.
        module.addDownload("missing", "image", "HIGH", "en", "title", "type", new JavaOnlyMap(), "meta", noProgramme);
        assertEquals(DiceShieldError.SERVER, noProgramme.code);

        Result badQuality = new Result();
        // "ULTRA" is not an accepted quality: the promise gets an IllegalArgumentException.
        module.addDownload("missing", "image", "ULTRA", "en", "title", "type", new JavaOnlyMap(), "meta", badQuality);
        assertTrue(badQuality.error instanceof IllegalArgumentException);
    }

    /** Puts a programme's media in the server's folder and adds its download as JS does. */
    private Result add(String programme) throws Exception {
        // Random is seeded with the programme's hash, so the same id always gets the same bytes;
        // the file is named high.mp4, matching the HIGH quality passed below.
        File dir = new File(folder.getRoot(), programme);
        Result result = new Result();
        result.media = new byte[50_000];
        new Random(programme.hashCode()).nextBytes(result.media);
        dir.mkdirs();
        Files.write(new File(dir, "high.mp4").toPath(), result.media);
        module.addDownload(programme, "image", "HIGH", "en", "title", "type", new JavaOnlyMap(), "meta", result);
        return result;
    }

    /**
     * The promise is returned, so callers read either the resolved JSON or the rejection code.
     */
    private Result getResult(String id) {
        Result result = new Result();
        module.getDownload(id, result);
        return result;
    }

    private DownloadState state(String id) {
        // Gson returns null for a null string, so an unknown id, whose promise resolves nothing,
        // gives a null state.
        AssetData asset = get(id);
        return asset == null ? null : asset.state;
    }

    private AssetData get(String id) {
        return gson.fromJson((String) getResult(id).value, AssetData.class);
    }

    private List<AssetData> listed(String state) {
        Result result = new Result();
        module.getDownloads(state, result);
        return ((List<?>) result.value).stream().map(json -> gson.fromJson((String) json, AssetData.class)).collect(Collectors.toList());
    }

    private AssetData await(String id, DownloadState state) throws InterruptedException {
        // Polls for up to 300 idle rounds, then asserts so a timeout fails with the last state
        // seen.
        for (int i = 0; i < 300 && state(id) != state; i++) {
            idle();
        }
        assertEquals(state, state(id));
        return get(id);
    }

    /** Runs the main looper for a while the download threads work. */
    private void idle() throws InterruptedException {
        // Five steps of 200 ms advance the looper's clock 1 s in total; the 20 ms sleeps give the
        // download threads real time to run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
    }

    /** Payloads of the module events of this name that reached JS. */
    private List<String> events(String name) {
        List<String> payloads = new ArrayList<>();
        // Each captured call is method, event name, payload; only emit calls of the given name are
        // kept.
        for (Object[] call : context.getJSCalls()) {
            if (call[0].equals("emit") && call[1].equals(name)) payloads.add((String) call[2]);
        }
        return payloads;
    }

    /**
     * Records how a module call settled: settled turns true on resolve or reject, and media
     * carries add()'s bytes, not anything from the module.
     */
    private static class Result implements Promise {
        boolean settled;
        Object value;
        String code;
        Throwable error;
        byte[] media;

        @Override
        public void resolve(Object value) {
            settled = true;
            this.value = value;
        }

        @Override
        public void reject(String code, Throwable throwable) {
            settled = true;
            this.code = code;
            error = throwable;
        }

        @Override
        public void reject(Throwable throwable) {
            // A rejection without a code keeps code null.
            reject(null, throwable);
        }
    }
}
