/*
 * Runs the shared PlaylistManagerCases against Audioplayer_1612594968_53f39609c7_PlaylistManager,
 * passing its class and the prefix from getActionPrefix. The cases build action, broadcast and
 * preference names from that prefix. The overrides send the cases to this class's static current
 * playlist, its onHandleIntent and its status readers.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1612594968_53f39609c7_PlaylistManagerTest extends PlaylistManagerCases {

    public Audioplayer_1612594968_53f39609c7_PlaylistManagerTest() {
        super(Audioplayer_1612594968_53f39609c7_PlaylistManager.class, Audioplayer_1612594968_53f39609c7_PlaylistManager.getActionPrefix());
    }

    @Override
    Playlist current() {
        return Audioplayer_1612594968_53f39609c7_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1612594968_53f39609c7_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void handle(IntentService manager, Intent intent) {
        ((Audioplayer_1612594968_53f39609c7_PlaylistManager) manager).onHandleIntent(intent);
    }

    @Override
    boolean[] readers() {
        Application app = RuntimeEnvironment.getApplication();
        // These combined readers fill the loading and saving slots, so an EXPANDING status makes
        // all three slots true, as the shared cases expect.
        return new boolean[]{Audioplayer_1612594968_53f39609c7_PlaylistManager.isLoadingOrExpanding(app),
                Audioplayer_1612594968_53f39609c7_PlaylistManager.isSavingOrExpanding(app),
                Audioplayer_1612594968_53f39609c7_PlaylistManager.isExpanding(app)};
    }
}
