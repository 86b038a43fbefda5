/*
 * Integer status codes shared by the component and its listeners: 0 means success, UNKNOWN_ERROR
 * is a catch-all, and the rest are negative offsets from MEDIA_ERROR_BASE.
 */
package com.talrivia.ti2me;

public class Ti2MeErrors {
	public static final int NO_ERROR = 0;
	/**
	 * 0x80000000 is Integer.MIN_VALUE, a negative int below every code derived from
	 * MEDIA_ERROR_BASE, so it never collides with them.
	 */
	public static final int UNKNOWN_ERROR = 0x80000000;

    public static final int MEDIA_ERROR_BASE = -1000;
    public static final int ERROR_ALREADY_CONNECTED = MEDIA_ERROR_BASE;
    public static final int ERROR_NOT_CONNECTED = MEDIA_ERROR_BASE - 1;
    public static final int ERROR_UNKNOWN_HOST = MEDIA_ERROR_BASE - 2;
    public static final int ERROR_CANNOT_CONNECT = MEDIA_ERROR_BASE - 3;
    public static final int ERROR_IO = MEDIA_ERROR_BASE - 4;
    public static final int ERROR_CONNECTION_LOST = MEDIA_ERROR_BASE - 5;
    public static final int ERROR_MALFORMED = MEDIA_ERROR_BASE - 7;
    public static final int ERROR_OUT_OF_RANGE = MEDIA_ERROR_BASE - 8;
    public static final int ERROR_BUFFER_TOO_SMALL = MEDIA_ERROR_BASE - 9;
    public static final int ERROR_UNSUPPORTED = MEDIA_ERROR_BASE - 10;
    public static final int ERROR_END_OF_STREAM = MEDIA_ERROR_BASE - 11;
    public static final int ERROR_STOP = MEDIA_ERROR_BASE - 50;

    /**
     * INFO codes sit below the errors: INFO_FORMAT_CHANGED is -1000 - 112 = -1112.
     */
    public static final int INFO_FORMAT_CHANGED = MEDIA_ERROR_BASE - 112;
    public static final int INFO_DISCONTINUITY = MEDIA_ERROR_BASE - 113;
    public static final int INFO_OUTPUT_BUFFERS_CHANGED = MEDIA_ERROR_BASE - 114;
    
    public static final int INFO_NODE_RECONNECT = MEDIA_ERROR_BASE - 200;
}
