package com.telnoria.takbir_mp3_takbiran_offline;

final class Audioplayer_1612594968_53f39609c7$18 implements Runnable {

    final Audioplayer_1612594968_53f39609c7 owner;
    final AudioItem item;

    Audioplayer_1612594968_53f39609c7$18(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows the same info dialog as the listener, but with only the title and path, for when no
     * track info is available.
     */
    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1612594968_53f39609c7.cancelTrackInfoTimeout(owner);
        Audioplayer_1612594968_53f39609c7.removeTrackInfoDialog(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1612594968_53f39609c7.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
