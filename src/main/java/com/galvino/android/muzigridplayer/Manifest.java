package com.galvino.android.muzigridplayer;

/**
 * Local constant holding a platform permission name for use in code.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Allows an application to control music/media playback.
         * <p>Not for use by third-party applications. </p>
         */
        public static final String MEDIA_CONTENT_CONTROL="android.permission.MEDIA_CONTENT_CONTROL" ;
    }
}
