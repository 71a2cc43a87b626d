/*
 * Wraps one audio manifest entry as a row in a chapter list, holding its total file size in MB, a
 * download status, a progress value, a selection flag and a dirty flag. The constructor reads the
 * entry's files, sums their sizes and counts those with a local file name, then asks the chapter
 * download service whether the entry is downloading now. The static helpers work over a whole list
 * of these rows: two change which row is selected and three find the selected row by id, position
 * or object. The selection helpers set the dirty flag on each row whose selection changes, and
 * nothing here clears it, so callers reset it through setDirty.
 */
package com.torvotro.bookshelf.documents.audio;

import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.download.DownloadAudioBookChapterExecutorService;

import java.util.List;

class ManifestListItem {
    private boolean isSelected;
    private DBAudioManifestItem manifestItem;
    /**
     * Sum of every file's getTotalSize divided by 1024 twice, so 3,145,728 gives 3.0.
     */
    private double chapterSize;
    private DownloadStatus downloadStatus;
    /**
     * Marks a row whose selection was changed by the static helpers.
     */
    private boolean isDirty;
    private int downloadProgress;

    ManifestListItem(DBAudioManifestItem manifestItem) {
        this.manifestItem = manifestItem;
        List<DBAudioFiles> items = DBAudioFiles.getAllFilesForManifest(manifestItem.getId());
        this.chapterSize = 0;
        int downloadedFiles = 0;
        for(DBAudioFiles file: items) {
            this.chapterSize += file.getTotalSize();
            if(file.getLocalFileName() != null) {
                downloadedFiles++;
            }
        }
        this.chapterSize = this.chapterSize / 1024.0 / 1024.0;

        // An active download takes precedence, so a manifest with every file stored locally still
        // shows IN_PROGRESS while the service reports it downloading.
        if(DownloadAudioBookChapterExecutorService.getInstance().isAudioBookManifestDownloading(manifestItem)){
            this.downloadStatus = DownloadStatus.IN_PROGRESS;
        } else if (downloadedFiles < items.size()) {
            this.downloadStatus = DownloadStatus.ARCHIVED;
        } else if(downloadedFiles == items.size()) {
            this.downloadStatus = DownloadStatus.DOWNLOADED;
        } else {
            this.downloadStatus = DownloadStatus.IN_PROGRESS;
        }

        isSelected = false;
        downloadProgress = 0;
    }

    /**
     * Selects every row whose manifest id matches and deselects all others, so duplicate ids would
     * leave several rows selected. Only rows whose state flips are marked dirty; rows already
     * correct keep their dirty flag as it was.
     */
    static void setSelectedById(List<ManifestListItem> chapters, int selectedManifestId) {
        for(int index=0; index<chapters.size(); index++) {
            if(chapters.get(index).isSelected() && chapters.get(index).getManifestItem().getId() != selectedManifestId) {
                chapters.get(index).setSelected(false);
                chapters.get(index).setDirty(true);
            } else if(!chapters.get(index).isSelected() && chapters.get(index).getManifestItem().getId() == selectedManifestId) {
                chapters.get(index).setSelected(true);
                chapters.get(index).setDirty(true);
            }
        }
    }

    /**
     * Same as setSelectedById but matches the list index; a position outside the list deselects
     * every row.
     */
    static void setSelectedByPosition(List<ManifestListItem> chapters, int selectedPosition) {
        for(int index=0; index<chapters.size(); index++) {
            if(chapters.get(index).isSelected() && index != selectedPosition) {
                chapters.get(index).setSelected(false);
                chapters.get(index).setDirty(true);
            } else if(!chapters.get(index).isSelected() && index == selectedPosition) {
                chapters.get(index).setSelected(true);
                chapters.get(index).setDirty(true);
            }
        }
    }

    /**
     * Returns the first selected row's manifest id, or 0 when no row is selected.
     */
    static int getSelectedManifestId(List<ManifestListItem> chapters) {
        for(int index=0; index<chapters.size(); index++) {
            if(chapters.get(index).isSelected()) {
                return chapters.get(index).getManifestItem().getId();
            }
        }
        return 0;
    }

    /**
     * Returns the index of the first selected row, or -1 when none is selected.
     */
    static int getSelectedPosition(List<ManifestListItem> chapters) {
        for(int index=0; index<chapters.size(); index++) {
            if(chapters.get(index).isSelected()) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the first selected row, or null when none is selected.
     */
    static ManifestListItem getSelectedChapter(List<ManifestListItem> chapters) {
        for(int index=0; index<chapters.size(); index++) {
            if(chapters.get(index).isSelected()) {
                return chapters.get(index);
            }
        }
        return null;
    }

    double getChapterSize() {
        return this.chapterSize;
    }

    String getChapterSizeInMBString() {
        // Rounds up, so 2.1 gives "3 MB" and 0.0 gives "0 MB".
        return ((int) Math.ceil(this.chapterSize)) + " MB";
    }

    public DBAudioManifestItem getManifestItem() {
        return this.manifestItem;
    }

    boolean isDirty() {
        return this.isDirty;
    }

    void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    enum DownloadStatus {
        ARCHIVED, IN_PROGRESS, DOWNLOADED
    }

    DownloadStatus getDownloadStatus() {
        return this.downloadStatus;
    }

    /**
     * Moving to ARCHIVED also resets progress to 0; the other statuses keep the current progress.
     */
    void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
        if(this.downloadStatus == DownloadStatus.ARCHIVED) {
            this.downloadProgress = 0;
        }
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    int getDownloadProgress() {
        return downloadProgress;
    }

    void setDownloadProgress(int downloadProgress) {
        this.downloadProgress = downloadProgress;
    }

}
