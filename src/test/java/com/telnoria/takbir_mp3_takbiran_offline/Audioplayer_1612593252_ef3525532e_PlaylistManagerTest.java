/*
 * Runs the shared PlaylistManagerCases against Audioplayer_1612593252_ef3525532e_PlaylistManager,
 * passing its class and the prefix from getPrefix. The cases build action names, broadcast names
 * and the preference file name from that prefix. The overrides send the cases to this class's
 * static current playlist, its onHandleIntent and its status readers.
 */
package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Audioplayer_1612593252_ef3525532e_PlaylistManagerTest extends PlaylistManagerCases {

    public Audioplayer_1612593252_ef3525532e_PlaylistManagerTest() {
        super(Audioplayer_1612593252_ef3525532e_PlaylistManager.class, Audioplayer_1612593252_ef3525532e_PlaylistManager.getPrefix());
    }

    @Override
    Playlist current() {
        return Audioplayer_1612593252_ef3525532e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrent(Playlist playlist) {
        Audioplayer_1612593252_ef3525532e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void handle(IntentService manager, Intent intent) {
        ((Audioplayer_1612593252_ef3525532e_PlaylistManager) manager).onHandleIntent(intent);
    }

    @Override
    boolean[] readers() {
        Application app = RuntimeEnvironment.getApplication();
        // The order must be loading, saving, expanding, because the cases' expected strings such
        // as "[true, false, false]" are written in that order.
        return new boolean[]{Audioplayer_1612593252_ef3525532e_PlaylistManager.isLoading(app),
                Audioplayer_1612593252_ef3525532e_PlaylistManager.isSaving(app),
                Audioplayer_1612593252_ef3525532e_PlaylistManager.isExpanding(app)};
    }
}
