/*
 * Downloads a remote HTTP file into a local file, splitting it into byte ranges fetched by
 * parallel threads when the server advertises range support, and keeping a sidecar ".meta" file so
 * a later run can resume. The constructor starts a ControlThread, which issues a HEAD request,
 * decides whether saved progress still matches the server, opens the local file, and then loops
 * acquireBlock, acquireDownloadThread and start. Each DownloadThread fetches its range, writes
 * through saveFileBlock and reports through finishBlock, which adds to savedSize and rewrites the
 * meta file. The block lists, counters and file handle are shared, and the methods that change
 * them synchronize on the FileDownloader instance, whose monitor also carries the wait/notify for
 * thread slots. Once every thread has unregistered, the controller deletes the meta file and, if a
 * companion ".md5.txt" is served, checks the digest before reporting STATE_FINISHED.
 */
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * a file downloader support concurrent downloading, if the server support Range request.
 */
public class FileDownloader {
    /// remote file url
    protected String url;

    /// local file object
    protected File file;
    /// random access handle for local file
    protected RandomAccessFile fileHandle;
    /// local meta file of download progress
    protected File metaFile;
    /// max number of thread to download the file
    protected int maxThreadCount;
    /// max size for each block to download
    protected int maxBlockSize;

    /// remote file size
    protected int fileSize;
    /// remote file last modification time
    protected long lastModified;
    
    /// blocks remain to downloaded
    protected List<int[]> remainBlocks = new ArrayList<int[]>();
    /// blocks in downloading
    protected List<int[]> downloadingBlocks = new ArrayList<int[]>();
    /// thread for downloading
    protected List<DownloadThread> downloadThreads = new ArrayList<DownloadThread>();
    /// bytes already downloaded
    protected int savedSize;

    /// controlor thread
    protected ControlThread controlThread;

    /// state
    protected int state;
    /**
     * Short text set whenever state becomes STATE_ERROR; callers read it through getErrorMessage.
     */
    protected String errorMessage;
    /**
     * Exception detail; each failed download attempt overwrites it, so it holds only the latest
     * failure.
     */
    protected String javaErrorMessage;

    /// possibel state of the FileDownloader state
    public static final int STATE_INIT = 0;
    /**
     * STATE_DOWNLOADING is set only after setup succeeds; saveFileBlock and finishBlock act only
     * in it, and download threads stop retrying once the state leaves it.
     */
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_CANCELED = 4;

    /**
     * create one FileDownloader to download a remote file from `url` to local file `filePath`.
     * 
     * @param url remote url
     * @param filePath local path
     * @param maxThreadCount max number of concurrent download threads
     * @param maxBlockSize max size of each block
     */
    public FileDownloader(String url, String filePath, int maxThreadCount, int maxBlockSize) {
        this.url = url;
        this.file = new File(filePath);
        // filePath must name a parent directory, because getParentFile is dereferenced here;
        // missing directories are created.
        this.file.getParentFile().mkdirs();
        // Progress is stored beside the target, e.g. "/data/a.zip" uses "/data/a.zip.meta".
        this.metaFile = new File(filePath + ".meta");
        this.maxThreadCount = maxThreadCount;
        this.maxBlockSize = maxBlockSize;

        this.state = STATE_INIT;

        // Downloading begins as soon as the object is built; callers only poll getState or
        // getProgress, or call cancel.
        this.controlThread = new ControlThread();
        this.controlThread.start();
    }

    /**
     * create FileDownloader
     *
     * @param url remote url
     * @param filePath local path
     * @param maxThreadCount max number of concurrent download threads
     * @param maxBlockSize max size of each block
     * @return FileDownloader instance
     */
    public static FileDownloader CreateFileDownloader(String url, String filePath, int maxThreadCount, int maxBlockSize) {
        // Same as the constructor, so the control thread is already running when this returns.
        return new FileDownloader(url, filePath, maxThreadCount, maxBlockSize);
    }
    
    /**
     * @return FileDownloader state
     */
    public int getState() {
        return this.state;
    }

    /**
     * get error information in FileDownloader state STATE_ERROR 
     */
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * get total size of file
     */
    public int getFileSize() {
        return this.fileSize;
    }

    /**
     * get download progress detail
     * 
     * @return List<int[3]>, int[0] is start position, int[1] is size of block, int[2] is download size of block. if int[2] == -1, the block will be downloaded but not ready.
     */
    public synchronized List<int[]> getProgressDetail() {
        // Blocks still queued are reported with -1 as their downloaded count; in-flight blocks
        // copy the live counter from their shared array.
        List<int[]> ret = new ArrayList<int[]>();
        int i;
        for (i = 0; i < this.remainBlocks.size(); i++) { // remain block
            int[] b = this.remainBlocks.get(i);
            ret.add(new int[]{b[0], b[1], -1});
        }
        for(i = 0; i < this.downloadingBlocks.size(); i++) { // on going block
            int[] b = this.downloadingBlocks.get(i);
            ret.add(new int[]{b[0], b[1], b[2]});
        }
        // Simple exchange sort by start offset, quadratic but the lists are small.
        for (i = 0; i < ret.size() - 1; i++) { // sort block by position
            for (int j = i + 1; j < ret.size(); j++) {
                if (ret.get(i)[0] > ret.get(j)[0]) {
                    int[] t = ret.get(i);
                    ret.set(i, ret.get(j));
                    ret.set(j, t);
                }
            }
        }

        // Any range not in either list has been finished, so gaps are inserted as fully
        // downloaded. Example with fileSize 100, queued {60,40} and in-flight {30,10,4}: the gap
        // {0,30,30} goes in before offset 30, then {40,20,20} before offset 60; the i++ steps past
        // the block the insert shifted.
        int current = 0;
        for (i = 0; i < ret.size(); i++) {// complete missing part
            int[] b = ret.get(i);
            if (b[0] > current) {
                ret.add(i, new int[]{current, b[0] - current, b[0] - current});
                current = b[0] + b[1];
                i++;
            } else current = b[0] + b[1];
        }
        // With both lists empty the whole file counts as done; before the file size is known this
        // yields {0,0,0}.
        if (ret.size() == 0) {
            ret.add(new int[]{0, this.fileSize, this.fileSize});
        } else {
            int[] b = ret.get(ret.size() - 1);
            // Bytes after the last listed block have also been finished.
            if (b[0] + b[1] < this.fileSize) {
                ret.add(new int[]{b[0] + b[1], this.fileSize - b[0] - b[1], this.fileSize - b[0] - b[1]});
            }
        }
        return ret;
    }

    /**
     * get download progress
     * @return 0 ~ 1
     */
    public synchronized double getProgress() {
        // fileSize stays 0 until the control thread has read the server size, so progress is 0
        // before then.
        if (this.fileSize == 0) return 0;
        return (double)this.getDownloadedSize() / this.fileSize;
    }

    /**
     * get bytes downloaded.
     */
    public synchronized int getDownloadedSize() {
        // savedSize covers finished blocks only; partial counts of in-flight blocks are added, and
        // they drop back to 0 when a block is retried.
        int downloadedSize = this.savedSize;
        for (int i = 0; i < this.downloadingBlocks.size(); i++) {
            downloadedSize += this.downloadingBlocks.get(i)[2];
        }
        return downloadedSize;
    }

    /**
     * stop download and remove unfinished file.
     */
    public synchronized void cancel() {
        // State changes first, so saveFileBlock and finishBlock become no-ops and retrying threads
        // exit.
        this.state = STATE_CANCELED;
        if (this.fileHandle != null) {
            try {
                this.fileHandle.close();
            } catch (Exception e) {};
            this.fileHandle = null;
        }
        // Both the partial file and its meta file are removed, so a new downloader for this path
        // starts from zero.
        this.file.delete();
        this.metaFile.delete();
        try {
            // Wakes the control thread if it is waiting for a thread slot or for the threads to
            // end, so it can see the cancel.
            this.notify();
        } catch (Exception e) {}
    }

    //-----------------------------------------------------------------------------------------------------------
    // Following is internal functions, should only called in ControlThread and DownloadThread
    //-----------------------------------------------------------------------------------------------------------
    /**
     * load meta information from the file.
     */
    protected synchronized void loadMetaData() throws IOException {
        // Format: int file size, long last-modified, int block count, then one int pair (start,
        // size) per block; a truncated file ends in an exception, which the caller treats as
        // "cannot resume".
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(this.metaFile);
            DataInputStream dis = new DataInputStream(fis);
            this.fileSize = dis.readInt();
            this.lastModified = dis.readLong();
            int count = dis.readInt();
            // Overwrites the queued list and, above, fileSize and lastModified; the control thread
            // compares these loaded values with the server values and then overwrites them.
            this.remainBlocks.clear();
            for (int i = 0; i < count; i++) {
                int[] block = new int[2];
                block[0] = dis.readInt();
                block[1] = dis.readInt();
                this.remainBlocks.add(block);
            }
            dis.close();
        } finally {
            if (fis != null) fis.close();
        }
    }

    /**
     * save meta information to the file.
     */
    protected synchronized void saveMetaData() {
        // Writes the same layout loadMetaData reads. In-flight blocks are stored with their full
        // range and no counter, so after a restart they are fetched again from their start.
        FileOutputStream fileStream = null;
        try {
            fileStream = new FileOutputStream(this.metaFile);
            DataOutputStream dos = new DataOutputStream(fileStream);
            dos.writeInt(this.fileSize);
            dos.writeLong(this.lastModified);
            dos.writeInt(this.remainBlocks.size() + this.downloadingBlocks.size());
            int i;
            for (i = 0; i < this.remainBlocks.size(); i++) {
                int[] block = this.remainBlocks.get(i);
                dos.writeInt(block[0]);
                dos.writeInt(block[1]);
            }
            for (i = 0; i < this.downloadingBlocks.size(); i++) {
                int[] block = this.downloadingBlocks.get(i);
                dos.writeInt(block[0]);
                dos.writeInt(block[1]);
            }
            dos.flush();
            // Null after a successful close so the finally block does not close it again.
            dos.close(); fileStream = null;
        } catch (Exception e) {
            // A failed save moves the downloader to STATE_ERROR, which stops further writes and
            // ends the retry loops.
            this.state = STATE_ERROR;
            this.javaErrorMessage = e.toString();
            this.errorMessage = "Fail to save meta data";
        } finally {
            try { if (fileStream != null) fileStream.close(); } catch (Exception ex) {}
        }
    }
    
    /**
     * acquire a unfinished block to be downloading.
     * @return [int[0], int[1]] is the position and size of a block, if none block is availible, return null.
     */
    protected synchronized int[] acquireBlock() {
        // Takes from the head of the queue, splitting it when it exceeds maxBlockSize. Example
        // with head {0,2500} and maxBlockSize 1000: returns {0,1000,0} and the head shrinks in
        // place to {1000,1500}.
        int[] ret;
        if (this.remainBlocks.size() == 0) {
            ret = null;
        } else {
            int[] block = this.remainBlocks.get(0);
            if (block[1] <= this.maxBlockSize) {
                // The third slot is the downloaded-byte counter, starting at 0, which the download
                // thread increments.
                ret = new int[3];
                ret[0] = block[0];
                ret[1] = block[1];
                this.remainBlocks.remove(0);
            } else {
                ret = new int[3];
                ret[0] = block[0];
                ret[1] = this.maxBlockSize;
                block[0] += this.maxBlockSize;
                block[1] -= this.maxBlockSize;
            }
            // The same array is returned and tracked, so the thread's counter updates are visible
            // to getDownloadedSize, and finishBlock can find it by identity.
            this.downloadingBlocks.add(ret);
        }
        return ret;
    }

    /**
     * save downloaded data to local file.
     * @param fileOffset left position of the data in local file
     * @param data data to be saved
     * @param length data length
     */
    protected synchronized void saveFileBlock(int fileOffset, byte[] data, int length) throws IOException {
        // After cancel or an error the handle may already be closed or null, so writes are dropped
        // unless still downloading.
        if (this.state == STATE_DOWNLOADING) {
            // Seek and write happen under one lock, so threads sharing the single handle cannot
            // interleave a seek with another thread's write.
            this.fileHandle.seek(fileOffset);
            this.fileHandle.write(data, 0, length);
            Log.i("scryer", "save file block " + fileOffset + "," + length);
        }
    }

    /**
     * mark a block downloaded
     * @param blockInfo block info [int[0], int[1]], int[1] should be equal to int[2]
     */
    protected synchronized void finishBlock(int[] blockInfo) throws IOException {
        // After cancel or an error the block stays in downloadingBlocks and nothing is persisted.
        if (this.state != STATE_DOWNLOADING) return;
        // Counter must equal the block size; otherwise the block is incomplete and the caller
        // retries.
        if (blockInfo[1] != blockInfo[2]) throw new IOException();
        int index = -1;
        for (int i = 0; i < this.downloadingBlocks.size(); i++) {
            // Compared by reference, because only the exact array from acquireBlock is valid.
            if (this.downloadingBlocks.get(i) == blockInfo) {
                index = i;
                break;
            }
        }
        if (index == -1) throw new IOException();

        this.downloadingBlocks.remove(index);
        this.savedSize += blockInfo[1];
        // Rewriting the meta file after each finished block lets a restart skip everything
        // completed so far.
        this.saveMetaData();
    }

    /**
     * called when a download thread should start, this function will block until allow to create download thread
     * @return DownloadThread object
     */
    protected synchronized DownloadThread acquireDownloadThread() {
        // Blocks the control thread while maxThreadCount threads are registered;
        // unregisterDownloadThread's notify wakes it to re-check.
        while (this.downloadThreads.size() >= this.maxThreadCount) {
            try { wait(); } catch (Exception e) {};
        }
        DownloadThread ret = new DownloadThread();
        // Registered before it is started, so a thread counts against the limit from this point
        // on.
        this.downloadThreads.add(ret);
        return ret;
    }

    /**
     * called when a download thread finished, the thread will be released
     */
    protected synchronized void unregisterDownloadThread(DownloadThread inst) {
        // Frees a slot and wakes the waiting control thread, which is the only caller of the
        // waiting methods.
        this.downloadThreads.remove(inst);
        try { notify(); } catch (Exception e) {}
    }

    /**
     * wait all download thread finished.
     */
    protected synchronized void waitAllDownloadThreads() {
        // Returns once every registered thread has unregistered, whether it succeeded or gave up.
        while (this.downloadThreads.size() > 0) {
            try { wait(); } catch (Exception e) {};
        }
    }

    /**
     * controlor thread
     */
    protected class ControlThread extends Thread {
        /**
         * Server-reported values are kept here because loadMetaData overwrites the outer fileSize
         * and lastModified with the saved ones for comparison.
         */
        protected int serverFileSize;
        protected long serverFileLastModified;
        protected boolean serverSupportRanges;

        public void run() {
            try {
                fetchFileInfo();
            } catch (IOException e) {
                // A cancel during the HEAD request keeps STATE_CANCELED instead of reporting an
                // error.
                if (state != STATE_CANCELED) {
                    state = STATE_ERROR;
                    errorMessage = "Fail to get file information";
                }
                return;
            }

            if (state == STATE_CANCELED) return;
            // A zero Content-Length is treated as an error rather than an empty download.
            if (this.serverFileSize == 0) {
                state = STATE_ERROR;
                errorMessage = "Empty file";
                return;
            }

            // Setup holds the downloader lock so cancel cannot close or delete the file halfway
            // through.
            synchronized (FileDownloader.this) {
                if (state == STATE_CANCELED) return;
                boolean allowContinue;
                // Without range support the whole file is one block fetched by one thread, and
                // saved progress is ignored.
                if (!this.serverSupportRanges) {
                    allowContinue = false;
                    maxThreadCount = 1;
                    maxBlockSize = this.serverFileSize;
                } else if (metaFile.exists() && file.exists()) { // try continue downloading
                    try {
                        loadMetaData();
                        // Resume only if the saved size and modification time match the server;
                        // when the server sends no parseable Last-Modified the value is the
                        // current time, so a saved record will not match.
                        if (fileSize == this.serverFileSize && lastModified == this.serverFileLastModified) {
                            allowContinue = true;
                        } else {
                            allowContinue = false;
                        }
                    } catch (Exception e) {
                        allowContinue = false;
                    }
                } else {
                    allowContinue = false;
                }

                fileSize = this.serverFileSize;
                lastModified = this.serverFileLastModified;
                if (allowContinue) {
                    // Bytes already saved are the file size minus the queued ranges. Example:
                    // fileSize 1000 with queued {200,300} and {700,100} gives 600.
                    savedSize = fileSize;
                    for (int i = 0; i < remainBlocks.size(); i++) {
                        savedSize -= remainBlocks.get(i)[1];
                    }
                    Log.i("scryer", "continue download progress, saved size: " + savedSize);
                } else {
                    Log.i("scryer", "new download progress");
                    remainBlocks.clear();
                    remainBlocks.add(new int[]{0, fileSize});
                    savedSize = 0;
                }
                try {
                    // "rws" mode pushes each write and its file metadata to storage synchronously.
                    fileHandle = new RandomAccessFile(file, "rws");
                    // A fresh start truncates any existing file; a resume keeps the bytes already
                    // written.
                    if (!allowContinue) fileHandle.setLength(0);
                } catch (Exception e) {
                    state = STATE_ERROR;
                    errorMessage = "Can't create file";
                    Log.i("scryer", "create file error: " + e);
                    e.printStackTrace();
                    return;
                }
            }

            if (state == STATE_CANCELED) return;
            state = STATE_DOWNLOADING;
            while(true) {
                // The block enters downloadingBlocks before a thread slot is granted, so it is
                // counted in progress while the controller waits.
                int[] blockInfo = acquireBlock();
                // State is checked after each call that can block, so a cancel is noticed between
                // blocks.
                if (state == STATE_CANCELED) return;
                if (blockInfo == null) break;
                DownloadThread thread = acquireDownloadThread();
                if (state == STATE_CANCELED) return;
                thread.setBlock(blockInfo, this.serverSupportRanges);
                thread.start();
                Log.i("scryer", "create new download thread for block " + blockInfo[0] + "," + blockInfo[1]);
            }

            if (state == STATE_CANCELED) return;
            // The loop ends once the queue is empty, but in-flight blocks may still be retrying,
            // so all threads must finish before the file is closed.
            waitAllDownloadThreads();
            if (state == STATE_CANCELED) return;
            /// finish
            try { fileHandle.close(); } catch (Exception e) {};
            fileHandle = null;
            // An error raised by a download thread or by saveMetaData leaves the meta file in
            // place and ends here.
            if (state != STATE_DOWNLOADING) return;
            // The meta file is removed before the digest check, so a mismatch leaves a complete
            // file with no resume record.
            metaFile.delete();
            Log.i("scryer", "download finished: " + file);
            // Verification is optional: null means no usable companion digest, and the download is
            // accepted.
            String remoteMD5 = this.fetchFileMD5();
            if (remoteMD5 != null) {
                String md5 = FileDownloader.getFileMD5(file);
                // getFileMD5 returns "" when reading fails, which never equals a non-empty remote
                // digest.
                if (!md5.equalsIgnoreCase(remoteMD5)) {
                    Log.e("scryer", "md5 error: local " + md5 + ", remote " + remoteMD5);
                    state = STATE_ERROR;
                    errorMessage = "MD5 error";
                    return;
                } else {
                    Log.i("scryer", "md5 pass: local " + md5 + ", remote " + remoteMD5);
                }
            }
            state = STATE_FINISHED;
        }

        /**
         * Sends HEAD and requires status 200 and a Content-Length; -1 (header missing) becomes an
         * IOException.
         */
        protected void fetchFileInfo() throws IOException {
            HttpURLConnection conn = null;
            try {
                Log.i("scryer", "Fetch file info for url: " + url);
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod("HEAD");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                this.serverFileSize = conn.getContentLength();
                if (this.serverFileSize < 0) throw new IOException();
                Log.i("scryer", "conent length = " + this.serverFileSize);

                String acceptRanges = conn.getHeaderField("Accept-Ranges");
                // Ranges count as supported when the header is present and not "none", e.g.
                // "bytes" gives true and an absent header gives false.
                this.serverSupportRanges = (acceptRanges != null && !"none".equalsIgnoreCase(acceptRanges));
                Log.i("scryer", "Accept-Ranges = " + acceptRanges);

                String modifyStr = conn.getHeaderField("Last-Modified");
                Log.i("scryer", "Last-Modified = " + modifyStr);

                if (modifyStr == null) {
                    this.serverFileLastModified = System.currentTimeMillis();
                } else {
                    try {
                        // Parses the HTTP date form such as "Sun, 06 Nov 1994 08:49:37 GMT"; any
                        // parse failure falls back to the current time.
                        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                        this.serverFileLastModified = format.parse(modifyStr).getTime();
                    } catch (Exception e) {
                        this.serverFileLastModified = System.currentTimeMillis();
                    }
                }
                Log.i("scryer", "Last-Modified time = " + new Date(this.serverFileLastModified).toString());
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        
        /**
         * Fetches url + ".md5.txt" and reads exactly Content-Length bytes; a non-200 status,
         * missing length or short body returns null, so verification is skipped.
         */
        protected String fetchFileMD5() {
            HttpURLConnection conn = null;
            try {
                Log.i("scryer", "Fetch md5 for url: " + url);
                conn = (HttpURLConnection) new URL(url + ".md5.txt").openConnection();
                conn.setRequestMethod("GET");
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException();
                int len = conn.getContentLength();
                byte []buf = new byte[len];
                InputStream input = conn.getInputStream();
                new DataInputStream(input).readFully(buf);
                input.close();
                // Trimmed so a trailing newline does not break the comparison; the body must hold
                // only the hex digest.
                return new String(buf, "UTF-8").trim();
            } catch (Exception e) {
                return null;
            } finally {
                if (conn != null) try { conn.disconnect(); } catch (Exception e) {}
            }
        }
    }

    /**
     * thread for downloading
     */
    protected class DownloadThread extends Thread {
        protected boolean supportRanges;
        protected int[] blockInfo;
        protected byte[] buffer;

        /**
         * With ranges the block is at most maxBlockSize, so one buffer holds it; without ranges
         * the block is the whole file and the buffer is capped at 1,024,000 bytes.
         */
        public void setBlock(int []blockInfo, boolean supportRanges) {
            this.blockInfo = blockInfo;
            this.supportRanges = supportRanges;
            if (this.supportRanges) this.buffer = new byte[blockInfo[1]];
            else this.buffer = new byte[Math.min(blockInfo[1], 1024000)];
        }


        /**
         * Retries the same block until it completes or the state leaves STATE_DOWNLOADING.
         */
        public void run() {
            while(true) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(30 * 1000);
                    conn.setReadTimeout(30 * 1000);
                    if (supportRanges) {
                        // The Range end is inclusive, e.g. block {1000,500} requests
                        // "bytes=1000-1499".
                        conn.setRequestProperty("Range", "bytes=" + blockInfo[0] + "-" + (blockInfo[0] + blockInfo[1] - 1));
                    }
                    int code = conn.getResponseCode();
                    // 200 is accepted for servers that answer with the full body; the length check
                    // below then rejects it unless the block is the whole file.
                    if (!(code == HttpURLConnection.HTTP_PARTIAL || code == HttpURLConnection.HTTP_OK)) {
                        Log.e("scryer", "Range request return " + code + " for block " + blockInfo[0] + "," + blockInfo[1]);
                        throw new IOException();
                    }
                    int contentLength = conn.getContentLength();

                    // Content-Length must equal the block size exactly, or the attempt fails and
                    // is retried.
                    if (contentLength != blockInfo[1]) {
                        Log.e("scryer", "Range content length " + contentLength + " not equal to required size " + blockInfo[1]);
                        throw new IOException();
                    }
                    InputStream is = conn.getInputStream();
                    DataInputStream dis = new DataInputStream(is);
                    // Reads one buffer-sized chunk at a time and writes it at block start plus the
                    // offset where the chunk began. Example: a 3,000,000-byte block with a
                    // 1,024,000-byte buffer writes chunks at 0, 1,024,000 and 2,048,000, the last
                    // being 952,000 bytes.
                    while (blockInfo[2] < blockInfo[1]) {
                        int remain = blockInfo[1] - blockInfo[2];
                        int needLen = Math.min(remain, buffer.length);
                        int bufferPos, bufferStart;
                        bufferPos = 0;
                        bufferStart = blockInfo[2];
                        while (true) {
                            int len = dis.read(buffer, bufferPos, needLen - bufferPos);
                            // The stream ended before the block was complete, which triggers a
                            // retry.
                            if (len == -1) throw new IOException("No enough data");
                            if (len > 0) {
                                bufferPos += len;
                                blockInfo[2] += len;
                                if (bufferPos >= needLen) break;
                            }
                        }
                        saveFileBlock(blockInfo[0] + bufferStart, buffer, needLen);
                    }
                    is.close();
                    // Throws if the counter and size differ, sending this attempt to the retry
                    // path.
                    finishBlock(blockInfo);
                    Log.i("scryer", "download block succ: " + blockInfo[0] + "," + blockInfo[1]);
                    unregisterDownloadThread(this);
                    return;
                } catch (Exception e) {
                    javaErrorMessage = "Range request error for block " + blockInfo[0] + "," + blockInfo[1] + " at " + blockInfo[2] + ", retry.";
                    Log.e("scryer", javaErrorMessage);
                    javaErrorMessage = e.toString() + javaErrorMessage;
                    StringWriter tsw = new StringWriter();
                    PrintWriter tpw = new PrintWriter(tsw);
                    e.printStackTrace(tpw);
                    tpw.flush();
                    Log.e("scryer", tsw.toString());
                    // A retry restarts the block from its first byte, so its progress counter goes
                    // back to 0.
                    blockInfo[2] = 0;
                    // One-second pause between attempts.
                    try { Thread.sleep(1000); } catch (Exception ex) {};
                    // Once cancelled or failed, the thread gives up its slot so
                    // waitAllDownloadThreads can return.
                    if (state != STATE_DOWNLOADING) {
                        unregisterDownloadThread(this);
                        return;
                    }
                } finally {
                    if (conn != null) conn.disconnect();
                }
            }
        }
    }
    
    /**
     * get hex string
     *
     * @param bytes bytes
     * @return hex string
     */
    public static String getHexString(byte[] bytes)
    {
        // Each byte becomes two lowercase hex characters, high nibble first; masking with 0x0f
        // removes the sign bits from >>>, e.g. byte 0xAB (-85) gives "ab".
        char[] chars = new char[bytes.length * 2];
        for (int i = 0, k = 0; i < bytes.length; ++i, ++k)
        {
            byte by = bytes[i];
            chars[k] = hexDigits[by >>> 4 & 0x0f];
            // k advances twice per byte, once in the loop header and once here.
            chars[++k] = hexDigits[by & 0x0f];
        }
        return new String(chars);
    }
    
    /**
     * calculate local file md5
     *
     * @param file file handler
     * @return md5 value
     */
    public static String getFileMD5(File file)
    {
        // Hashes the file in 10 KB reads and returns "" if any exception occurs.
        try
        {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            FileInputStream fis = new FileInputStream(file);
            byte[] buf = new byte[10 * 1024];
            int len;
            while(true){
                len = fis.read(buf);
                if(len<0) break;
                if (len > 0) md5.update(buf, 0, len);
            }
            fis.close();
            return getHexString(md5.digest());
        }
        catch (Exception e) {}
        return "";
    }
    
    /**
     * Lowercase digits; the remote digest is compared with equalsIgnoreCase, so its case does not
     * matter.
     */
    private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
