package com.torvotro.bookshelf.audioengine;

/*
 * This class is to keep the audio file to be played and the starting time
 * for the file to be played.
 */
public class AudioFileToPlay {

    private final String fileToPlay;
    private final int fromSeconds; // the file will start from this time
    private final AudioPlaybackType type;

    /**
     * startFrom is seconds into this one file, not into the whole track made of several files.
     */
    public AudioFileToPlay(String path, int startFrom, AudioPlaybackType type){
        fileToPlay = path;
        fromSeconds = startFrom;
        this.type = type;
    }

    public String getFilePathToPlay(){
        return fileToPlay;
    }

    public int getFromSeconds(){
        return fromSeconds;
    }

    public AudioPlaybackType getType(){
        return type;
    }

    /**
     * How to read the path: LOCAL_FILE carries a local file name, URL carries the file's remote
     * URL.
     */
    enum AudioPlaybackType {
        LOCAL_FILE, URL
    }


}
