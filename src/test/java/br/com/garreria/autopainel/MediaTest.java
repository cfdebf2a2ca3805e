/*
 * Checks the media strip, the voice button and the app dock using Robolectric's package manager,
 * media session and activity shadows. Helpers fake installed launchers, notification access and a
 * session with fixed metadata, then read back the last transport action or the next started
 * activity. say() answers the speech recognizer's request with a single phrase, so each test can
 * follow the branch that phrase takes.
 */
package br.com.garreria.autopainel;

import static br.com.garreria.autopainel.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTransportControls;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private static final String SPOTIFY = "com.spotify.music", YTMUSIC = "com.google.android.apps.youtube.music";
    private static final Context APP = RuntimeEnvironment.getApplication();

    /**
     * Registers an activity named pkg + ".Main" with a MAIN/LAUNCHER filter, so the package
     * manager can resolve a launch intent for pkg.
     */
    private static void install(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(APP.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(APP.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /** Notification access granted, as Android's settings record it. */
    private static void access() {
        // The value names this app's MediaListener component. Without it the strip treats access
        // as missing, as the first test shows.
        Settings.Secure.putString(APP.getContentResolver(), "enabled_notification_listeners", APP.getPackageName() + "/.MediaListener");
    }

    private static MediaController player(boolean playing) {
        // Access is granted first, because the strip only shows the session when access is on.
        access();
        MediaController m = new MediaController(APP, new MediaSession(APP, "player").getSessionToken());
        shadowOf(m).setMetadata(new MediaMetadata.Builder().putText(MediaMetadata.METADATA_KEY_TITLE, "Tempo Perdido")
                .putText(MediaMetadata.METADATA_KEY_ARTIST, "Legiao Urbana").build());
        shadowOf(m).setPlaybackState(new PlaybackState.Builder().setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, 0, 1f).build());
        // Adding the controller to the session manager shadow is what lets the app find it as an
        // active session.
        shadowOf((MediaSessionManager) APP.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(m);
        return m;
    }

    private static long last(MediaController m) {
        // Reads the last action that the app sent through the controller's transport controls.
        return ((ShadowTransportControls) Shadow.extract(m.getTransportControls())).getLastPerformedAction();
    }

    /** Starts the app and lets the strip's tick read the player. */
    private static MainActivity started() {
        MainActivity a = start();
        // One simulated second lets the strip's periodic tick run and read the session.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    private static void say(MainActivity a, String phrase) {
        // (862, 554) is the voice button.
        touch(dash(a), 862, 554, false);
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        // The recognizer request is cleared so that the next getNextStartedActivity returns only
        // what the phrase itself starts.
        shadowOf(a).clearNextStartedActivities();
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList(phrase))));
        idle();
    }

    @Test public void withoutAccessTheStripExplainsAndOpensListenerSettings() {
        MainActivity a = started();
        // Without access, a tap on the strip centre explains the problem, and the positive button
        // opens the listener settings.
        touch(dash(a), 640, 554, false);
        assertEquals("Controle de musica", shadowOf(dialog()).getTitle().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void withAccessTheStripShowsAndDrivesTheSession() {
        MediaController m = player(true);
        DashView d = dash(started());
        String s = screen(d);
        assertTrue(s, s.contains("Tempo Perdido") && s.contains("Legiao Urbana"));
        // On the strip, 685 is previous, 746 play/pause and 806 next. While the state is playing,
        // 746 pauses.
        touch(d, 746, 554, false);
        assertEquals(PlaybackState.ACTION_PAUSE, last(m));
        touch(d, 806, 554, false);
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, last(m));
        touch(d, 685, 554, false);
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, last(m));
        shadowOf(m).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PAUSED, 0, 1f).build());
        // Once the state is paused, the same button sends play.
        touch(d, 746, 554, false);
        assertEquals(PlaybackState.ACTION_PLAY, last(m));
    }

    @Test public void playWithoutSessionOpensAPlayerOrToasts() {
        access();
        MainActivity a = started();
        // Access is granted but there is no session, so play tries to open a player. With none
        // installed it toasts, and once YTMUSIC is installed it launches that.
        touch(dash(a), 746, 554, false);
        assertEquals("Instale o Spotify ou o YouTube Music", toast());
        install(YTMUSIC);
        touch(dash(a), 746, 554, false);
        assertEquals(YTMUSIC, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test public void voiceAsksInPortugueseAndSearchesTheNamedPlayer() {
        access();
        MainActivity a = started();
        // With activity checks on, starting an intent that nothing resolves throws, and the app
        // reports this with a toast. With checks off, the request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        touch(dash(a), 862, 554, false);
        assertEquals("Esta central nao tem reconhecimento de voz do Google", toast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        touch(dash(a), 862, 554, false);
        Intent ask = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
        assertEquals("pt-BR", ask.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // The search goes to the named SPOTIFY package. The query "legiao urbana" shows that the
        // verb and the player's name were dropped and the text lowercased.
        say(a, "Tocar Legiao Urbana no Spotify");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals("android.media.action.MEDIA_PLAY_FROM_SEARCH", play.getAction());
        assertEquals(SPOTIFY, play.getPackage());
        assertEquals("legiao urbana", play.getStringExtra(SearchManager.QUERY));
    }

    @Test public void phrasesAreReadInBranchOrder() {
        MediaController m = player(true);
        install(YTMUSIC);
        install("com.google.android.youtube");
        MainActivity a = started();
        // A request for the next track skips on the live session and starts no activity.
        say(a, "tocar a proxima");
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, last(m));
        assertNull(shadowOf(a).getNextStartedActivity());
        say(a, "pausa");
        assertEquals(PlaybackState.ACTION_PAUSE, last(m));
        say(a, "voltar a musica");
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, last(m));
        // "youtube music" must match before "youtube", or this phrase would open the plain youtube
        // package.
        say(a, "abrir youtube music");
        assertEquals(YTMUSIC, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        say(a, "abrir youtube");
        assertEquals("com.google.android.youtube", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // No installed app matches this name, so nothing starts.
        say(a, "abrir netflix");
        assertNull(shadowOf(a).getNextStartedActivity());
        // No player named and no Spotify: YouTube Music gets the search.
        say(a, "toque legiao urbana");
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(YTMUSIC, play.getPackage());
        assertEquals("legiao urbana", play.getStringExtra(SearchManager.QUERY));
    }

    @Test public void dockLaunchesInstalledAppsOrToasts() {
        for (String p : new String[]{"com.waze", SPOTIFY, YTMUSIC}) install(p);
        MainActivity a = start();
        String[] pkgs = {"com.waze", null, SPOTIFY, YTMUSIC};
        // Slots are 217.25 apart from x = 142, landing at 142, 359.25, 576.5 and 793.75. Slot 1
        // finds no installed app and toasts.
        for (int i = 0; i < 4; i++) {
            touch(dash(a), 142 + i * 217.25f, 640, false);
            Intent in = shadowOf(a).getNextStartedActivity();
            if (pkgs[i] == null) assertEquals("App nao instalado", toast());
            else assertEquals(pkgs[i], in.getComponent().getPackageName());
        }
    }
}
