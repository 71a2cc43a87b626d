/*
 * Queues the file downloads of audiobook chapters on a single-thread executor and tracks them in a
 * shared operations list. The query, progress and cancel methods scan that list under its lock.
 * downloadAudioBookChapter creates one runnable for each file of a manifest item that has no local
 * file yet, and gives each its order and the byte offset of the earlier files, so progress spans
 * the whole item. Each runnable logs in if needed, reads its file into memory, writes it to
 * internal storage, saves the local name, reports to the callback and removes itself from the
 * list. Progress and completion are also posted as EventBus events.
 */
package com.torvotro.bookshelf.download;

import com.torvotro.bookshelf.datamodel.DBAudioFiles;
import com.torvotro.bookshelf.datamodel.DBAudioManifestItem;
import com.torvotro.bookshelf.events.EvtAudioBookChapterDownloadFinished;
import com.torvotro.bookshelf.events.EvtDownloadAudioEbookChapterProgress;
import com.torvotro.bookshelf.server.Server;
import com.torvotro.bookshelf.settings.AppSettings;
import com.belvinix.bookshelf.BookshelfApp;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class DownloadAudioBookChapterExecutorService {

    /**
     * Eager singleton; the private constructor makes getInstance the only way to reach it.
     */
    private static final DownloadAudioBookChapterExecutorService gInstance = new DownloadAudioBookChapterExecutorService();

    /**
     * With one thread, submitted files download one at a time in submission order. Using the
     * constant above its declaration compiles because it is a compile-time constant.
     */
    private ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_SIMULTANEOUS_DOWNLOAD_THREADS);
    /**
     * Holds every queued or running runnable; entries leave on completion, failure or cancel.
     * Compound scans lock on the list itself.
     */
    private Vector<AudioBookChapterDownloadRunnable> operations = new Vector<AudioBookChapterDownloadRunnable>();
    /**
     * When true, new runnables are recorded but not submitted, so their future stays null.
     */
    private boolean mPaused = false;

    /**
     * Lower bound for stored progress, so a started download never reports below 5%.
     */
    private static final int INITIAL_DOWNLOAD_PROGRESS = 5;
    /**
     * Size in bytes of the read buffer allocated for each file download.
     */
    private static final int downloadBufferLen = 1024000;
    private static final int MAX_SIMULTANEOUS_DOWNLOAD_THREADS = 1;
    /**
     * The only location value for which run performs a download.
     */
    private static final int DOWNLOAD_LOCATION_PRIMARY_WEB_SITE = 0;

    public static DownloadAudioBookChapterExecutorService getInstance() {
        return gInstance;
    }

    private DownloadAudioBookChapterExecutorService() {
    }

    /**
     * Returns without queuing anything when there is no network (after showing an alert) or when
     * the item is null.
     */
    public void downloadAudioBookChapter(DBAudioManifestItem manifestItem, Object userData,
            DownloadAudioBookChapterInterface completion, int downloadLocation) {

        if(!BookshelfApp.isNetworkAvailable()){
            BookshelfApp.alertNoInternetConnection();
            return;
        }
        
        if(manifestItem == null) {
            return;
        }
        
        // A null or empty file list queues nothing.
        List<DBAudioFiles> manifestFiles = DBAudioFiles.getAllFilesForManifest(manifestItem.getId());
        if(manifestFiles != null && manifestFiles.size() != 0){
            int initialDownloadProgress = 0;
            int totalFilesInItem = 0;
            int allFilesSummaryLength = 0;
            // The first pass adds the sizes of all files, downloaded or not, into the progress
            // denominator, and counts the files that still lack a local name.
            for(DBAudioFiles manifestFile : manifestFiles) {
                allFilesSummaryLength += manifestFile.getTotalSize();
                if(manifestFile.getLocalFileName() == null){
                    totalFilesInItem++;
                }
            }
            
            int order = 0;
            for(DBAudioFiles manifestFile : manifestFiles) {
                //Skip files that have already been downloaded
                if(manifestFile.getLocalFileName() != null){
                    // Files already downloaded count as finished bytes toward the starting offset
                    // of later files. Example: sizes 400 (done) and 600 give a total of 1000 and
                    // one file to fetch; that file starts at offset 400 with order 0.
                    initialDownloadProgress += manifestFile.getTotalSize();
                    continue;
                }
                AudioBookChapterDownloadRunnable runnable = new AudioBookChapterDownloadRunnable(
                        manifestItem, manifestFile, userData, completion, downloadLocation, order,
                        totalFilesInItem, allFilesSummaryLength, initialDownloadProgress);
                synchronized (operations) {
                    // Submitting and recording under the same lock means a scan never sees a
                    // submitted runnable missing from the list.
                    runnable.future = !mPaused ? mExecutor.submit(runnable) : null;
                    operations.add(runnable);
                }
                //Add the size of this file to the initial progress of the next file
                initialDownloadProgress += manifestFile.getTotalSize();
                // order counts only queued files, so the last queued file gets order
                // totalFilesInItem - 1.
                order++;
            }   
        }
    }

    /**
     * True for any recorded runnable of this manifest id, including ones queued but not yet
     * started.
     */
    public boolean isAudioBookManifestDownloading(DBAudioManifestItem manifest) {
        synchronized (operations) {
            for (AudioBookChapterDownloadRunnable op : operations) {
                if (op.audioFileForDownload != null && manifest != null) {
                    if (op.manifestItem.getId() == manifest.getId()) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public void cancelAudioBookManifestDownloading(DBAudioManifestItem manifest) {
        synchronized (operations) {
            Vector<AudioBookChapterDownloadRunnable> cancelled = new Vector<AudioBookChapterDownloadRunnable>();
            for (AudioBookChapterDownloadRunnable op : operations) {
                // Matches by manifest id; a null manifest cancels nothing.
                if (manifest != null && op.manifestItem.getId() == manifest.getId()) {
                    // cancel(true) interrupts a running download. The interrupt surfaces at its
                    // next Thread.sleep as an InterruptedException, which run reports as a
                    // failure.
                    op.future.cancel(true);
                    cancelled.add(op);
                }
            }
            // Entries are removed after the loop so the Vector is not modified while it is being
            // iterated.
            operations.removeAll(cancelled);
        }
    }
    // Cancel all downloads for the given media id
    public void cancelAudioBookManifestsDownloading(int id) {
        // Same as the per-manifest cancel, but matches every runnable whose item belongs to the
        // given media id.
        synchronized (operations) {
            Vector<AudioBookChapterDownloadRunnable> cancelled = new Vector<AudioBookChapterDownloadRunnable>();
            for (AudioBookChapterDownloadRunnable op : operations) {
                if (op.manifestItem.getMediaId() == id) {
                    op.future.cancel(true);
                    cancelled.add(op);
                }
            }
            operations.removeAll(cancelled);
        }
    }

    public int getAudioBookChapterDownloadProgress(DBAudioManifestItem manifest) {
        synchronized (operations) {
            for (AudioBookChapterDownloadRunnable op : operations) {
                if (op.audioFileForDownload != null && manifest != null) {
                    if (op.manifestItem.getId() == manifest.getId()) {
                        // Returns the first match. All runnables of one manifest hold the same
                        // value, because the setter updates them together.
                        return op.progress;
                    }
                }
            }
            // -1 means there is no recorded download for this manifest.
            return -1;
        }
    }

    /**
     * Writes the clamped value to every runnable of the manifest, so queued files also show the
     * item's overall progress.
     */
    public void setAudioBookChapterDownloadProgress(DBAudioManifestItem manifest, int progress) {
        synchronized (operations) {
            for (AudioBookChapterDownloadRunnable op : operations) {
                if (op.audioFileForDownload != null && manifest != null) {
                    if (op.manifestItem.getId() == manifest.getId()) {
                        // Clamps to 5..100: 2 becomes 5, 130 becomes 100, and 40 stays 40.
                        if (progress > 100) {
                            op.progress = 100;
                        }
                        else if (progress < INITIAL_DOWNLOAD_PROGRESS) {
                            op.progress = INITIAL_DOWNLOAD_PROGRESS;
                        }
                        else {
                            op.progress = progress;
                        }

                    }
                }
            }
        }
    }

    /**
     * Downloads one file. Its fields are package-visible so the service's scans can read them and
     * the setter can write them.
     */
    public class AudioBookChapterDownloadRunnable implements Runnable {

        DBAudioManifestItem manifestItem;
        DBAudioFiles audioFileForDownload;
        Future future;
        Object userData;
        int progress = INITIAL_DOWNLOAD_PROGRESS;
        int totalBytesDownloaded = 0;
        DownloadAudioBookChapterInterface completion;
        
        int downloadLocation;
        int fileOrder;
        int totalFilesInItem;
        /**
         * Held as a float so the progress division is done in floating point.
         */
        float allFilesSummaryLength;
        /**
         * Bytes of the item's earlier files; totalBytesDownloaded starts from this value.
         */
        int initialProgressForFile;

        AudioBookChapterDownloadRunnable(DBAudioManifestItem manifestItem, DBAudioFiles ebookFile,
                Object userData, DownloadAudioBookChapterInterface completion, int downloadLocation,
                int fileOrder, int totalFilesInItem, int totalFilesSummaryLength,
                int initialProgressForFile) {
            super();
            this.manifestItem = manifestItem;
            this.audioFileForDownload = ebookFile;
            this.userData = userData;
            this.completion = completion;
            this.future = null;
            this.downloadLocation = downloadLocation;
            
            this.fileOrder = fileOrder;
            this.totalFilesInItem = totalFilesInItem;
            this.allFilesSummaryLength = totalFilesSummaryLength;
            this.initialProgressForFile = initialProgressForFile;
        }


        @Override
        public void run() {
            try {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                
                // Announces the start before any bytes arrive.
                EventBus.getDefault().post(new EvtDownloadAudioEbookChapterProgress(manifestItem.getId()));
                
                // Any other location posts only the start event and returns without a callback.
                if (downloadLocation == DOWNLOAD_LOCATION_PRIMARY_WEB_SITE) {
                    downloadAudioFile();
                    
                    handleDownloadedAudioBookFile();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // Any exception, including the storage-path check and an interrupt from cancel,
                // reaches the caller as a failure and drops the runnable from the list.
                completion.onAudioFileDownloadFailure(e, manifestItem, audioFileForDownload, userData);
                operations.remove(this);
            }
        }
        
        private void downloadAudioFile() throws Exception{
            
            BufferedOutputStream out = null;
            InputStream in = null;
            try {
                String localFileName;
                HttpURLConnection conn;
                byte[] buffer = new byte[downloadBufferLen];
                ByteArrayOutputStream byteBuffer;
                

                // Logs in with the stored credentials when there is no auth hash, so the token
                // header below has a value.
                if (Server.getInstance().getHash() == null) {
                    Server.getInstance().login(AppSettings.getInstance().getEmail(),
                            AppSettings.getInstance().getPassword(), null, false, false);
                }

                String storageDir = BookshelfApp
                        .getPathInInternalStorageWhereToStoreJustDownloadedAudioFile(manifestItem);
                localFileName = storageDir + audioFileForDownload.getFileName();
                // The canonical-path check rejects file names such as "../x" that resolve outside
                // the storage directory. Its IOException reaches run's failure path.
                if (!isInsideDirectory(storageDir, localFileName)) {
                    throw new IOException("Audio file name resolves outside the storage directory: "
                            + audioFileForDownload.getFileName());
                }

                conn = (HttpURLConnection) new URL(audioFileForDownload.getFileURL())
                        .openConnection();
                // Set the X-AUTH-TOKEN so that the download will be authenticated.
                conn.setRequestProperty("X-AUTH-TOKEN", Server.getInstance().getHash());
                // Set the timeout in case we don't get a response.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                in = conn.getInputStream();
                int contentLength = conn.getContentLength();
                
                // Content length is -1 when the server does not report it
                byteBuffer = new ByteArrayOutputStream(Math.max(contentLength, 0));
                
                // The first read happens before the loop; each pass writes the chunk, updates
                // progress, then reads the next chunk.
                int readCount = in.read(buffer);
                // Starting from the earlier files' bytes makes progress cumulative across the
                // item.
                totalBytesDownloaded = initialProgressForFile;
                double dub;
                long timeBetweenProgessBarUpdates = 0L;
                int inCounter = 0;
                
                while (readCount != -1) {
                    byteBuffer.write(buffer, 0, readCount);
                    totalBytesDownloaded += readCount;
                    // Example from above: 300 bytes into the 600-byte file gives 700 / 1000 = 0.7,
                    // so prog is 70.
                    dub = (double) totalBytesDownloaded / allFilesSummaryLength;
                    int prog = (int) (dub * 100f);
                    setAudioBookChapterDownloadProgress(manifestItem, prog);
                    readCount = in.read(buffer);

                    // inCounter starts at 0, so the first chunk and then every tenth chunk pauses
                    // for 100 ms.
                    if(inCounter % 10 == 0) {
                        Thread.sleep(100);
                        // Progress events go out at most once a second, checked only at those
                        // pauses. The zero start time makes the first check post.
                        if(System.currentTimeMillis() - timeBetweenProgessBarUpdates > 1000) {
                            EventBus.getDefault().post(new EvtDownloadAudioEbookChapterProgress(manifestItem.getId()));
                            timeBetweenProgessBarUpdates = System.currentTimeMillis();
                        }
                        inCounter = 0;
                    }
                    inCounter++;
                }
                 
                // The file is written only after the whole stream is in memory. A failed or
                // interrupted download therefore sets no local name, and the next request queues
                // that file again.
                out = new BufferedOutputStream(new FileOutputStream(localFileName));
                out.write(byteBuffer.toByteArray());
                out.flush();
                
                // Saving the local name marks the file as done for later calls to
                // downloadAudioBookChapter.
                audioFileForDownload.setLocalFileName(localFileName);
                audioFileForDownload.update();
                Thread.yield();
            }
            finally {
                
                if (out != null) {
                    try {
                        out.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            
        }
        
        /**
         * Both paths are made canonical, so ".." parts and links are resolved before comparing.
         */
        private boolean isInsideDirectory(String dir, String path) throws IOException {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // The trailing separator stops a sibling such as /a/bc from passing as inside /a/b.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        private void handleDownloadedAudioBookFile() throws Exception{
                
            // Success is reported for each file, before any item-level event.
            completion.onAudioFileDownloadSuccess(manifestItem, audioFileForDownload, userData);
            
            // Only the file with the last order sends 100% and the item-finished event. With one
            // worker thread, it runs after all earlier files.
            if(fileOrder == totalFilesInItem - 1){
                setAudioBookChapterDownloadProgress(manifestItem, 100);
                EventBus.getDefault().post(new EvtDownloadAudioEbookChapterProgress(manifestItem.getId()));
                EventBus.getDefault().post(new EvtAudioBookChapterDownloadFinished(manifestItem));
            }
            Thread.sleep(100);

            // Removing last keeps the manifest reported as downloading until its finished events
            // have been posted.
            operations.remove(this);
        }   
    }

}
