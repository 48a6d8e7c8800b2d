/*
 * Caches downloaded images as PNG files in the app's internal files directory, each named with a
 * "mini_" or "norm_" prefix plus the MD5 hash of its URL. init stores the context and lists the
 * existing cache files into a shared static list. getImage and getImageMini start a background
 * read task that looks in that list and decodes a hit for the listener, or otherwise downloads the
 * URL. A download is decoded, rounded for its mode, compressed and written by a second task, which
 * adds the name to the list and then delivers the bitmap. The file methods rely on the static
 * context, so init has to run first.
 */
package com.ralrorel.scandeal.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageCacheManager {
    private static Context context;
    /**
     * Names of cache files found by loadList plus those written since; background tasks read it
     * and append to it.
     */
    private static ArrayList<String> items;

    private ImageCacheManager() {
    }

    public static void init(Context context) {
        ImageCacheManager.context = context;
        loadList();
    }

    public static void synchronizedCache() {
        deleteOldData();
    }

    private static void deleteOldData() {
        File filesDir = context.getFilesDir();
        for (String filename : items) {
            try {
                File f = new File(filesDir, filename);
                Long lastModified = f.lastModified();
                // 31 days in milliseconds is 1000*60*60*24*31 = 2,678,400,000. A missing file
                // reports lastModified 0, so it counts as old and its delete does nothing.
                if (lastModified + (1000L * 60 * 60 * 24 * 31) < System.currentTimeMillis()) {
                    f.delete();
                }
            } catch (Exception ignored) {
            }
        }
    }

    private static void loadList() {
        try {
            items = new ArrayList<>();

            // list() returns null when the directory can't be read; the loop then throws, the
            // outer catch takes it, and items stays empty.
            String filesDirName[] = context.getFilesDir().list();

            for (String filename : filesDirName) {
                try {
                    // Names shorter than five characters make substring throw and are skipped by
                    // the inner catch.
                    if(filename.substring(0, 5).equals("mini_") || filename.substring(0, 5).equals("norm_")){
                        items.add(filename);
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void getImage(String url, ImageCacheListener delegate) {
        // Each call starts an AsyncTask; the listener is called on the main thread, and only if a
        // bitmap is produced.
        new ReadeImageCacheTask(url, delegate, MODE.NORMAL).execute();
    }

    public static void getImageMini(String url, ImageCacheListener delegate) {
        new ReadeImageCacheTask(url, delegate, MODE.MINI).execute();
    }

    private static void downloadImage(final String url, final ImageCacheListener delegate, final MODE mode) {
        // With a null URL nothing is requested and the listener is never called.
        if (url != null) {
            ApiRestClient.getImage(context, url, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] fileData) {
                    // Decoding and writing move into a background task instead of running in the
                    // HTTP callback.
                    new WriteImageCacheTask(fileData, url, delegate, mode).execute();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    if (errorResponse != null) {
                        Log.e("ImageCacheManager", new String(errorResponse));
                    } else {
                        Log.e("ImageCacheManager", "Failed to download " + url);
                    }
                }
            });
        }
    }

    public static void cacheData(byte[] data, String filename) {
        try {
            File filesDir = context.getFilesDir();
            File outputFile = new File(filesDir, filename);

            // flush and close run in finally, so the stream is closed even when write throws; that
            // exception then reaches the outer catch and is only logged.
            FileOutputStream stream = new FileOutputStream(outputFile);
            try {
                stream.write(data);
            } finally {
                stream.flush();
                stream.close();
            }
        } catch (Exception e) {
            Log.e("ImageCacheManager", e.getMessage());
        }
    }

    public static byte[] retrieveData(String filename) {
        try {
            File filesDir = context.getFilesDir();
            File inputFile = new File(filesDir, filename);
            // Returns null when the file is absent or when reading throws an IOException.
            if (!inputFile.exists()) {
                return null;
            }
            byte[] data = new byte[(int) inputFile.length()];
            FileInputStream stream = new FileInputStream(inputFile);
            try {
                stream.read(data);
            } finally {
                stream.close();
            }
            return data;
        } catch (IOException e) {
            Log.e("ImageCacheManager", e.getMessage());
        }
        return null;
    }

    public static void deleFile(String filename) {
        File filesDir = context.getFilesDir();
        File inputFile = new File(filesDir, filename);
        // Does nothing when the file is absent.
        if (!inputFile.exists()) {
            return;
        }
        inputFile.delete();
    }

    /**
     * Deletes files in listing order until the deleted total reaches bytes, and the file that
     * crosses the limit is deleted too: bytes 100 with files of 60 and 70 deletes both, 130 in
     * all.
     */
    private static void cleanDir(File dir, long bytes) {
        File[] files = dir.listFiles();
        long bytesDeleted = 0;
        for (File file : files) {
            bytesDeleted += file.length();
            file.delete();

            if (bytesDeleted >= bytes) {
                break;
            }
        }
    }

    /**
     * Counts only the regular files directly inside dir; subdirectories are not descended into.
     */
    private static long getDirSize(File dir) {
        File[] files = dir.listFiles();
        long size = 0;
        for (File file : files) {
            if (file.isFile()) {
                size += file.length();
            }
        }
        return size;
    }

    /**
     * Removes the whole files directory recursively, including the directory itself, not only
     * cached images.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getFilesDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
            Log.e("ImageCacheManager", e.getMessage());
        }
    }

    /**
     * Depth-first: children are deleted before their parent, and the first failure stops the walk
     * with false. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        return dir != null && dir.delete();
    }

    public interface ImageCacheListener {
        /**
         * Receives the bitmap and the MD5 name of its URL.
         */
        void posReade(Bitmap bitmap, String hashname);
    }

    /**
     * The mode picks both the file prefix and the rounding function used when writing.
     */
    enum MODE {
        MINI,
        NORMAL
    }

    private static class ReadeImageCacheTask extends AsyncTask<Void, Void, Void> {

        private final ImageCacheListener delegate;
        private final String url;
        private final MODE mode;
        private final String hasname;
        private Bitmap bitmap = null;
        /**
         * Stays true unless a cached file was found and read, in which case onPostExecute does not
         * download.
         */
        private boolean download = true;

        public ReadeImageCacheTask(String url, ImageCacheListener delegate, MODE mode) {
            super();
            this.delegate = delegate;
            this.url = url;
            this.hasname = ApiRestClient.hashMD5(this.url);
            this.mode = mode;
        }

        @Override
        public Void doInBackground(Void... params) {
            if (items == null) {
                loadList();
            }
            for (String item : items) {
                // A name with either prefix counts as a match, but the file read is the one for
                // the requested mode. Asking for MINI when only "norm_<hash>" exists reads
                // "mini_<hash>", gets null, and so downloads.
                if (item.equals("mini_" + this.hasname) || item.equals("norm_" + this.hasname)) {
                    byte[] bytes;

                    if(mode == MODE.MINI){
                        bytes = retrieveData("mini_"+ this.hasname);
                    }else{
                        bytes = retrieveData("norm_"+ this.hasname);
                    }

                    if (bytes != null) {
                        this.bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        download = false;
                    }
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (download) {
                downloadImage(url, this.delegate, mode);
            } else {
                if (this.bitmap != null) {
                    this.delegate.posReade(this.bitmap, this.hasname);
                }
            }
        }
    }

    private static class WriteImageCacheTask extends AsyncTask<Void, Void, Void> {

        private final ImageCacheListener delegate;
        private final byte[] bytes;
        private final MODE mode;
        private final String hasname;
        private Bitmap bitmap = null;

        public WriteImageCacheTask(byte[] bytes, String url, ImageCacheListener delegate, MODE mode) {
            super();
            this.bytes = bytes;
            this.hasname = ApiRestClient.hashMD5(url);
            this.delegate = delegate;
            this.mode = mode;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // Undecodable data returns early with bitmap still null, so nothing is cached and
                // no listener is called.
                Bitmap bmp = BitmapFactory.decodeByteArray(this.bytes, 0, this.bytes.length);
                if (bmp == null) {
                    return null;
                }

                switch (mode) {
                    case MINI: {
                        this.bitmap = BitmapUtils.getRoundedBitmapMini(bmp);
                        break;
                    }
                    case NORMAL: {
                        this.bitmap = BitmapUtils.getRoundedBitmap(bmp);
                        break;
                    }
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Stored as PNG, a lossless format for which the quality value 100 has no effect.
                this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                // The name is added to the shared list after writing, so later reads in this
                // session find it.
                if(mode == MODE.MINI){
                    cacheData(stream.toByteArray(), "mini_" + hasname);
                    items.add("mini_" + hasname);
                }else {
                    cacheData(stream.toByteArray(), "norm_" + hasname);
                    items.add("norm_" + hasname);
                }
            } catch (OutOfMemoryError e) {
                Log.e("ImageCacheManager", "Failed to download " + e.getMessage());
            } catch (NullPointerException e) {
                Log.e("ImageCacheManager", "Failed to download " + e.getMessage());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (this.bitmap != null && this.delegate != null) {
                this.delegate.posReade(this.bitmap, this.hasname);
            }
        }
    }
}
