/*
 * Runs MusicRetriever.prepare on a background thread, passing the application and the forceScan
 * flag. When prepare returns, the listener's single callback runs on the main thread, so the
 * listener can touch views safely there. Each task instance can be executed only once, as for any
 * AsyncTask.
 */
package com.galvino.android.muzigridplayer;

import android.os.AsyncTask;

/**
 * Prepares the MusicRetriever off the main thread and tells the listener on the main thread when
 * it is done.
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void> {
    MusicRetriever mRetriever;
    MusicRetrieverPreparedListener mListener;
    GalvinoApplication mApplication;
    boolean mForceScan;

    public PrepareMusicRetrieverTask(MusicRetriever retriever, MusicRetrieverPreparedListener listener,
            GalvinoApplication application, boolean forceScan) {
        mRetriever = retriever;
        mListener = listener;
        mApplication = application;
        mForceScan = forceScan;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Runs on the worker thread. The listener is not called until this returns.
        mRetriever.prepare(mApplication, mForceScan);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread once prepare has finished.
        mListener.onMusicRetrieverPrepared();
    }

    public interface MusicRetrieverPreparedListener {
        public void onMusicRetrieverPrepared();
    }
}
