package com.torvotro.bookshelf.audioengine;

import android.util.Log;
import android.widget.Toast;

import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;
import com.belvinix.bookshelf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the process of retrieving the correct audio file to play
 * for a given AudioManifestitem and a given time
 */
public class AudioFilesHandler {

    private DBAudioManifestItem manifestItem;
    /**
     * audioFiles backs the LOCAL_FILE methods and allAudioFiles backs the URL methods. Both share
     * currentFilePosition, so if the two kinds of calls are mixed, an index set through one list
     * is read against the other.
     */
    private List<DBAudioFiles> audioFiles;
    private List<DBAudioFiles> allAudioFiles;
    private int currentFilePosition = 0;  // holds the last file to be played
    private int totalTimeOfPreviousFiles = 0; // holds the time ammount of the files before the current position file
    private int playFileFromSeconds = 0; // the time to start to play from for the current indexPosition

    /**
     * Set the manifest item as the current list of audio files
     *
     * @param manifestItem the manifest item whose audio files should be played, or null to clear them
     */
    public void setFilesToPlay(DBAudioManifestItem manifestItem) {
        // Position and timing are left as they were, so call resetHandlerProperties or
        // getFileAtDuration when switching items. Until this method runs, both lists are null and
        // every lookup fails.
        this.manifestItem = manifestItem;

        // if passed a null item, clear out the lists, otherwise get the lists of audio files (active and all files)
        if(manifestItem == null) {
            // Empty lists make the lookups return null instead of failing.
            audioFiles = new ArrayList<DBAudioFiles>();
            allAudioFiles = new ArrayList<DBAudioFiles>();
        } else {
            audioFiles = BookshelfApp.getAudioFilesForManifestItem(manifestItem, true);
            allAudioFiles = BookshelfApp.getAllAudioFilesForManifestItem(this.manifestItem);

            // Notify the user if they need to re-download an expired chapter
            if(audioFiles.size() == 0) {
                boolean streamingIsOff = !AppSettings.getInstance().isStreamingOn();
                boolean notDownloading = !DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(manifestItem);
                // Only warn when there is no way to get audio: streaming is off and no download is
                // in progress that would supply the files.
                if(streamingIsOff && notDownloading) {
                    Toast.makeText(BookshelfApp.getAppContext(), R.string.you_need_to_redownload_chapter, Toast.LENGTH_SHORT).show();
                }
            } else {
                if (BookshelfApp.getAppContext().getPackageName().contains("beta"))
                    Log.e("AudioFilesHandler", "audiofile to play:... " + audioFiles.get(0).getLocalFileName());
            }
        }
    }

    /**
     *
     * @return the file after the current position, or null if there is none;
     * the returned AudioFileToPlay contains the path of the file to be played
     * and the time to start playing it from (the beginning)
     */
    public AudioFileToPlay getNextFile(){

        // The next file always starts from its beginning. The test means currentFilePosition + 1 <
        // size, so at the last file or on an empty list null comes back and nothing moves.
        playFileFromSeconds = 0;
        if (( audioFiles.size() - 1 ) >= ( currentFilePosition + 1 )){
            currentFilePosition++;
            setCurrentFilePosition(currentFilePosition);
            return getCurrentFilePath();
        } else
        { // should not try to play the next one
            return null;
        }
    }

    public AudioFileToPlay getNextFileUrl(){

        playFileFromSeconds = 0;
        if (( allAudioFiles.size() - 1 ) >= ( currentFilePosition + 1 )){
            currentFilePosition++;
            setCurrentFilePosition(currentFilePosition);
            return getCurrentFileUrl();
        } else
        { // should not try to play the next one
            return null;
        }
    }

    /**
     * Returns the file that matches the position (in seconds) time
     * @param position total time in seconds
     * @return the matching file and the time to start it from, or null if there are no files
     */
    public AudioFileToPlay getFileAtDuration(int position){
        totalTimeOfPreviousFiles = 0;
        // -1 means no file has been passed yet. It survives to the end only when the list is
        // empty, which is the only case that returns null.
        currentFilePosition = -1;

        for ( int c = 0; c < audioFiles.size(); c++){
            // The strict < maps a position exactly on a boundary to the earlier file, started at
            // its end. Example: lengths 100 and 200, position 150: file 0 is passed (total 100)
            // and file 1 is not, so file 1 plays from 50. Position 100 gives file 0 from 100.
            if (totalTimeOfPreviousFiles + audioFiles.get(c).getTotalLength() < position) {
                totalTimeOfPreviousFiles += audioFiles.get(c).getTotalLength();
                currentFilePosition = c;
            } else {
                break;
            }
        }

        playFileFromSeconds = position - totalTimeOfPreviousFiles;

        // The loop leaves the index on the last file fully passed, so step to the file that
        // contains the position. If already on the last file, it stays there.
        if  ( currentFilePosition < ( audioFiles.size() - 1 ) ){
            currentFilePosition++;
        }

        if ( currentFilePosition == -1 )
            return null;
        else
            return new AudioFileToPlay(audioFiles.get(currentFilePosition).getLocalFileName(), playFileFromSeconds, AudioFileToPlay.AudioPlaybackType.LOCAL_FILE);

    }

    /**
     * Same walk as getFileAtDuration, but over allAudioFiles, and it returns the file's URL.
     */
    public AudioFileToPlay getFileUrlAtDuration(int position){
        totalTimeOfPreviousFiles = 0;
        currentFilePosition = -1;

        for ( int c = 0; c < allAudioFiles.size(); c++){
            if (totalTimeOfPreviousFiles + allAudioFiles.get(c).getTotalLength() < position) {
                totalTimeOfPreviousFiles += allAudioFiles.get(c).getTotalLength();
                currentFilePosition = c;
            } else {
                break;
            }
        }

        playFileFromSeconds = position - totalTimeOfPreviousFiles;

        if  ( currentFilePosition < (allAudioFiles.size() - 1 ) ){
            currentFilePosition++;
        }

        if ( currentFilePosition == -1 )
            return null;
        else
            return new AudioFileToPlay(allAudioFiles.get(currentFilePosition).getFileURL(), playFileFromSeconds, AudioFileToPlay.AudioPlaybackType.URL);

    }

    private AudioFileToPlay getCurrentFilePath() {
        // Recomputed for the new index so getTotalTimeOfPreviousFiles stays in step after
        // advancing.
        totalTimeOfPreviousFiles = 0;
        for ( int c = 0; c < currentFilePosition; c++ ){
            totalTimeOfPreviousFiles += audioFiles.get(c).getTotalLength();
        }

        return new AudioFileToPlay(audioFiles.get(currentFilePosition).getLocalFileName(), playFileFromSeconds, AudioFileToPlay.AudioPlaybackType.LOCAL_FILE );
    }

    private AudioFileToPlay getCurrentFileUrl() {
        totalTimeOfPreviousFiles = 0;
        for ( int c = 0; c < currentFilePosition; c++ ){
            totalTimeOfPreviousFiles += allAudioFiles.get(c).getTotalLength();
        }

        return new AudioFileToPlay(allAudioFiles.get(currentFilePosition).getFileURL(), playFileFromSeconds, AudioFileToPlay.AudioPlaybackType.URL );
    }

    /**
     * Total time of the files before the current one, so a position within the
     * current file can be made absolute for the entire track
     * @return the total time of the previous files in seconds
     */
    public int getTotalTimeOfPreviousFiles() {
        return totalTimeOfPreviousFiles;
    }
    private void setCurrentFilePosition(int currentFilePosition) {
        this.currentFilePosition = currentFilePosition;
    }

    /**
     * Resets the position and timing properties
     */
    public void resetHandlerProperties(){
        // With the index back at 0, the next getNextFile call moves to index 1, not 0.
        currentFilePosition = 0;
        totalTimeOfPreviousFiles = 0;
        playFileFromSeconds = 0;
    }

    public DBAudioManifestItem getManifestItem() {
        return manifestItem;
    }
}
