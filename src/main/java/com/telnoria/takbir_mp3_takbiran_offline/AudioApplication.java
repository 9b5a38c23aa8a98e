package com.telnoria.takbir_mp3_takbiran_offline;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The app's start: hands the helpers that have no Context of their own what they need, before any
 * component runs.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(this);
        // getExternalFilesDir returns null when shared storage is unavailable, so downloads then
        // go to the private files folder instead.
        final File music = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        AudioCacheMap.setDirectory(((music != null) ? music : getFilesDir()).getAbsolutePath());
    }
}
