package com.telnoria.takbir_mp3_takbiran_offline;

final class Audioplayer_1612594968_53f39609c7$17 implements TrackInfoListener {

    final Audioplayer_1612594968_53f39609c7 owner;
    final AudioItem item;

    Audioplayer_1612594968_53f39609c7$17(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * The track-info dialog is always shown; when trackInfo is null, the artist, album and year
     * fields are left blank instead of keeping values from an earlier track.
     */
    @Override
    public void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear at the same time.
        owner.removeDialog(3);
        Audioplayer_1612594968_53f39609c7.cancelTrackInfoTimeout(owner);
        owner.infoTitle = item.title;
        if (null != trackInfo) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        Audioplayer_1612594968_53f39609c7.updateTrackInfoText(owner);
        owner.showingTrackInfo = true;
        Audioplayer_1612594968_53f39609c7.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
