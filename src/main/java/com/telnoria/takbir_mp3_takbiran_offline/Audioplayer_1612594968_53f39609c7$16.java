package com.telnoria.takbir_mp3_takbiran_offline;

final class Audioplayer_1612594968_53f39609c7$16 implements MediaItemLoader.ResultListener {

    final Audioplayer_1612594968_53f39609c7 owner;
    final AudioItem item;

    Audioplayer_1612594968_53f39609c7$16(Audioplayer_1612594968_53f39609c7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onResult(final MediaItem mediaItem) {
        Audioplayer_1612594968_53f39609c7.playMediaItem(owner, item, mediaItem);
    }

    @Override
    public void onError(final String mediaid, final int errorid) {
        // Only error IDs -3 and -1 record the failed media ID; any other error is ignored.
        if (-3 == errorid || -1 == errorid) {
            owner.failedMediaId = mediaid;
        }
    }
}
