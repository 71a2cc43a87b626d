/*
 * Event naming a book media id and an audio manifest item id, both fixed at construction.
 */
package com.torvotro.bookshelf.events.audioevents;

public class EvtMakeAudioChapterCurrentSentFromAndroidAuto {
    // Placeholder ids used to ask which item is currently playing
    public static int ASK_BOOKSHELF_WHAT_IS_CURRENTLY_PLAYING = -1001;
    public static int ASK_PLAYER_SERVICE_AUTO2_WHAT_IS_CURRENTLY_PLAYING = -1000;

    /**
     * audioManifestItem is stored as audioManifestItemId; both values are kept unchanged, with no
     * check against the constants above.
     */
    public EvtMakeAudioChapterCurrentSentFromAndroidAuto(int bookMediaId, int audioManifestItem){
        this.bookMediaId = bookMediaId;
        this.audioManifestItemId = audioManifestItem;
    }
    private int bookMediaId;
    private int audioManifestItemId;

    public int getBookMediaId() {
        return bookMediaId;
    }

    public int getAudioManifestItemId() {
        return audioManifestItemId;
    }
}
