package com.telnoria.takbir_mp3_takbiran_offline;

import android.widget.Toast;

final class Audioplayer_1612594968_53f39609c7$19 implements Runnable {

    final Audioplayer_1612594968_53f39609c7 owner;

    Audioplayer_1612594968_53f39609c7$19(Audioplayer_1612594968_53f39609c7 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
