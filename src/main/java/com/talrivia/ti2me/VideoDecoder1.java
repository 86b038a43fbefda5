/*
 * Bridges a Ti2MeComponent to an Android MediaCodec video decoder that renders to a Surface. The
 * component's listener drives the decoder. OnConfigure stores the stream format, and a STARTED
 * state calls procMessageDecoderStart, which needs that format and a valid surface from
 * setRemoteView before init configures the codec and start launches readProc. A STOPPED state
 * tears everything down through procMessageDecoderStop. Input flows through OnInBufferRequest and
 * OnInBufferPush into codec input buffers, while readProc drains output, renders frames and
 * republishes format changes. mCodecLock and the volatile mIsDecoderStart flag coordinate the
 * callback threads with the output thread.
 */
package com.talrivia.ti2me;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoDecoder1 {
	private static final String TAG = "JVDecoder";
	private Ti2MeComponent mComponent = null;
	private MediaCodec mCodec = null;
	/**
	 * Guards mCodec use and mIsDecoderStart transitions between the component callbacks and the
	 * start, stop and pause paths; readProc runs without it.
	 */
	private Object mCodecLock = new Object();
	private ByteBuffer[] mInputBuffers, mOutputBuffers;
	/**
	 * Microseconds passed to dequeueInputBuffer; the output loop uses its own fixed 10000 µs
	 * timeout instead.
	 */
	static int CODEC_TIMEOUT = 100000;
	private int mWidth, mHeight;
	Ti2MeFormat mConfigMeta = null;
	private boolean mUseSurfaceTexture = false;
	private int[] mTexture;
	private SurfaceTexture mSurfaceTexture;
	private Surface mSurface = null;
	private AtomicBoolean mIsComponentStart = new AtomicBoolean(false);
	/**
	 * Volatile because readProc polls it from its own thread without taking mCodecLock; clearing
	 * it is what ends the output loop.
	 */
	private volatile boolean mIsDecoderStart = false;
	public boolean mCondMessageSend = false;
	private Thread mThread;
	private boolean UseBufferDirect;

	public Surface getSurface() {
		return mSurface;
	}

	public boolean setRemoteView(Surface view) {
		Ti2Log.i(TAG, "setRemoteView: pre:" + mSurface + ", cur:" + view);
		Ti2Log.i(TAG, "this setRemoteView: " + this);
        
		// Returns true only when the reference actually changes; a running codec is not
		// reconfigured, so a new surface is picked up only at the next init.
		if (mSurface != view) {
			mSurface = view;
			return true;
		}
		return false;
	}

	/**
	 * Afterwards mComponent is null, so a later getState or release call would throw.
	 */
	public void release() {
		mComponent.release();
		mComponent = null;
	}

	public int getState() {
		return mComponent.getState();
	}

	/**
	 * Registers a listener that maps component events onto decoder actions and declares one input
	 * and one output node, matching node index 0 used in init and readProc.
	 */
	public VideoDecoder1(String name) {
		Ti2MeComponent.ComponentListener listener = new Ti2MeComponent.ComponentListener() {

			@Override
			public int OnStateChange(Ti2MeComponent c, int state) {
				switch (state) {
				case Ti2MeComponent.STATE_STARTED:
					mIsComponentStart.set(true);
					procMessageDecoderStart();
					break;

				case Ti2MeComponent.STATE_STOPPED:
					// The format is dropped before stopping, so a later STARTED without a fresh
					// OnConfigure is refused by procMessageDecoderStart.
					mConfigMeta = null;
					procMessageDecoderStop();
					Ti2Log.i(TAG, "Decoder::stopped:");
					break;

				case Ti2MeComponent.STATE_PAUSED:
					Ti2Log.i(TAG, "Decoder::paused:");
					break;
					
				case Ti2MeComponent.STATE_STOPPING:
					mIsComponentStart.set(false);
					
					Ti2Log.i(TAG, "Decoder::STATE_STOPPING:");
					break;
				default:
					break;

				}
				return 0;
			}

			@Override
			public int OnConfigure(Ti2MeComponent c, Ti2MeFormat meta) {
				Ti2Log.i(TAG, "OnConfigure - Surface: " + mSurface + " meata :"
						+ meta);
				Ti2Log.i(TAG, "OnConfigure this : " + this + "Ti2MeComponet : " + c);
				mConfigMeta = meta;
				return 0;
			}

			@Override
			public void OnOutBufferRelease(Ti2MeComponent c, int node_index,
					int buf_index) {
				// Checked under the lock so a buffer is not returned to a codec that stop or pause
				// is tearing down.
				synchronized (mCodecLock) {
					if (mIsDecoderStart) {
						mCodec.releaseOutputBuffer(buf_index, true);
					}
				}				
			}

			@Override
			public int OnInBufferRequest(Ti2MeComponent c, int node_index,
					int size) {
				synchronized (mCodecLock) {
					int inputBufferIndex;
					// Retries until a buffer is free or the decoder stops; each dequeue waits up to
					// CODEC_TIMEOUT µs (100 ms) holding mCodecLock, and the lock is let go between
					// attempts so that stop and pause can take it and clear the flag.
					for (;;) {
						if (mCodec == null || mIsDecoderStart == false) {
							// no input buffer available
							return Integer.MIN_VALUE;
						}
						inputBufferIndex = mCodec
								.dequeueInputBuffer(CODEC_TIMEOUT);
						if (inputBufferIndex >= 0) {
							break;
						}
						try {
							mCodecLock.wait(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					return inputBufferIndex;
				}
			}

			@Override
			public int OnInBufferPush(Ti2MeComponent c, int node_index,
					int buf_index, int offset, int length, long pts,
					Ti2MeFormat meta) {
				synchronized(mCodecLock) {
					if (mIsDecoderStart) {
						// Flags are 0, so no end-of-stream or codec-config marker is passed here;
						// H.264 config data reaches the codec only through csd-0 and csd-1 in
						// init.
						mCodec.queueInputBuffer(buf_index, offset, length, pts, 0);
					}
				}
				return 0;
			}

			@Override
			public int OnInErrorPush(Ti2MeComponent c, int node_index, int err) {
				Ti2Log.i(TAG, "OnInErrorPush err=" + err);
				return 0;
			}
		};
		Ti2Log.i(TAG, "this VideoDecoder : " + this);
		mComponent = new Ti2MeComponent(name, listener);
		mComponent.setInNodes(1);
		mComponent.setOutNodes(1);

	}
	

	public int start() {		
		Ti2Log.i(TAG, "decoder start");
		
		// The flag is raised before the thread starts so that readProc's while loop does not exit
		// at once.
		mIsDecoderStart = true;
		mThread = new Thread(readProc);		
		mThread.start();		
		Ti2Log.i(TAG, "start thread:" + mThread);
		return Integer.MIN_VALUE;
	}

	public boolean isStarted() {
		return mIsDecoderStart;
	}

	protected void stop() {
		try {
			Ti2Log.i(TAG, "stop thread:" + mThread);
			// Blocks until readProc sees mIsDecoderStart false, so callers must clear the flag
			// first; the output loop rechecks it after each 10 ms dequeue, which bounds the wait.
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires mConfigMeta from OnConfigure and, unless a surface texture is used, a valid
	 * mSurface; returns ERROR_UNSUPPORTED for an unsupported mime or when no decoder can be created for it.
	 */
	public int init() {
		Ti2Log.i(TAG, "init");

		ByteBuffer testbuffer = ByteBuffer.allocateDirect(64);
		if (testbuffer.hasArray()) {
			// Buffer is directbuffer but Read as array()
			UseBufferDirect = true;
		}
		else {
			UseBufferDirect = false;
		}

		Ti2MeFormat meta = mConfigMeta;
		String mime = meta.getString("mime");
		// Width and height come from the four-letter keys set by the configuring side; the same
		// keys are written into the output meta below.
		mWidth = meta.getInteger("widt");
		mHeight = meta.getInteger("heig");
		Ti2Log.i(TAG, "init ++ mime:" + mime + ", w:" + mWidth + ", h:"
				+ mHeight + ", directbuf:" + UseBufferDirect);

		ByteBuffer csd0 = null;
		ByteBuffer csd1 = null;
		String codecMime = "";
		// Only the H.264 branch reads csd-0 and csd-1, the AVC parameter sets, from the meta.
		if (mime.equals("video/H264")) {
			codecMime = MediaFormat.MIMETYPE_VIDEO_AVC;
			if (meta != null) {
				csd0 = meta.getByteBuffer("csd-0");
				csd1 = meta.getByteBuffer("csd-1");
			}
		}
		else if (mime.equals("video/H263")) {
			codecMime = MediaFormat.MIMETYPE_VIDEO_H263;
		}
		else if (mime.equals("video/MP4V-ES")) {
			codecMime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
		}
		else if (mime.equals("video/x-vnd.on2.vp8")) {
			codecMime = MediaFormat.MIMETYPE_VIDEO_VP8;
		}
		else if (mime.equals("video/x-vnd.on2.vp9")) {
			codecMime = MediaFormat.MIMETYPE_VIDEO_VP9;
		}
		else {
			// unsupported mime type
			return Ti2MeErrors.ERROR_UNSUPPORTED;
		}

		// Downstream gets an I420 description with the configured size before decoding starts;
		// readProc replaces it when the codec reports its real output format.
		Ti2MeFormat outMeta = new Ti2MeFormat();
		outMeta.setString("mime", "video/raw");
		outMeta.setInteger("colf",
				Ti2MeFormat.ColorFormat.I420);
		outMeta.setInteger("widt", mWidth);
		outMeta.setInteger("heig", mHeight);
		mComponent.setOutMeta(0, outMeta);

		try {
			mCodec = MediaCodec.createDecoderByType(codecMime);
		} catch (Exception e) {
			e.printStackTrace();
			return Ti2MeErrors.ERROR_UNSUPPORTED;
		}
		MediaFormat format = MediaFormat.createVideoFormat(codecMime, mWidth,
				mHeight);
		if (csd0 != null) {
			// Absolute get(int) leaves the buffer position untouched, so logging does not shift
			// what the codec receives.
			String str = String.format("%x, %x, %x, %x, %x", csd0.get(0),
					csd0.get(1), csd0.get(2), csd0.get(3), csd0.get(4));
			Ti2Log.i(TAG, "csd-0 init :" + str);
			format.setByteBuffer("csd-0", csd0);
		}
		if (csd1 != null) {
			String str = String.format("%x, %x, %x, %x, %x", csd1.get(0),
					csd1.get(1), csd1.get(2), csd1.get(3), csd1.get(4));
			Ti2Log.i(TAG, "csd-1 init :" + str);
			format.setByteBuffer("csd-1", csd1);
		}
		Ti2Log.i(TAG, "mime:" + codecMime + ", conf w:" + mWidth + ", h:" + mHeight);

		// Without a surface texture, mSurface must already be a valid Surface from setRemoteView;
		// procMessageDecoderStart checks this before calling init.
		if (mUseSurfaceTexture) {
			mTexture = new int[1];
			GLES20.glGenTextures(1, mTexture, 0);
			mSurfaceTexture = new SurfaceTexture(mTexture[0]);
			mSurface = new Surface(mSurfaceTexture);
			Ti2Log.e(TAG, "case texture: Not initialized remote surface.");
		}
		else {
			Ti2Log.i(TAG, "case surface: Initialized remote surface:" + mSurface.isValid());
		}
		// Configuring with a Surface makes releaseOutputBuffer(idx, true) render frames to it
		// rather than expose them as ByteBuffers.
		mCodec.configure(format, mSurface, null, 0);
		mCodec.start();
		mInputBuffers = mCodec.getInputBuffers();
		mOutputBuffers = mCodec.getOutputBuffers();

		// The codec's own buffer arrays are handed to the component as node 0, so indices from
		// dequeueInputBuffer address the same buffers the component fills.
		mComponent.registInBuffers(mInputBuffers, 0);
		mComponent.registOutBuffers(mOutputBuffers, 0);

		Ti2Log.v(TAG, "input buffers=" + mInputBuffers.length + ", size="
				+ mInputBuffers[0].capacity());
		Ti2Log.v(TAG, "output buffers=" + mOutputBuffers.length + ", size="
				+ mOutputBuffers[0].capacity());

		return 0;
	}

	/**
	 * Before init there are no codec buffers, and 1 is reported.
	 */
	public int getInputBufferCount() {
		if (mInputBuffers != null) {
			return mInputBuffers.length;
		}
		return 1;
	}

	/**
	 * Only the surface-texture path owns mSurface and its texture; otherwise the surface belongs
	 * to the caller and is just dropped.
	 */
	protected void uninit() {
		mCodec.stop();
		mCodec.release();
		if (mUseSurfaceTexture) {
			mSurface.release();
			mSurfaceTexture.release();
			GLES20.glDeleteTextures(1, mTexture, 0);
		}
		mSurface = null;

		Ti2Log.i(TAG, "uninit");
	}

	private Runnable readProc = new Runnable() {

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public void run() {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

			// Polls output with a 10 ms timeout; TRY_AGAIN_LATER repeats the inner loop, and a
			// stop seen mid-wait releases any just-dequeued buffer unrendered before leaving.
			while (mIsDecoderStart) {
				int idx;
				do {
					idx = mCodec.dequeueOutputBuffer(info, 10000);
					if (!mIsDecoderStart) {
						if (idx >= 0) {
							mCodec.releaseOutputBuffer(idx, false);
						}
						break;
					}
				}
				while (idx == MediaCodec.INFO_TRY_AGAIN_LATER);
				
				if (!mIsDecoderStart) {
					break;
				}

				if (idx >= 0) {
					// render the decoded frame to the surface
					mCodec.releaseOutputBuffer(idx, true);
				}
				else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					MediaFormat fmt = mCodec.getOutputFormat();
					Ti2Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED: ");
					Ti2Log.i(TAG, fmt.toString());
					int width = fmt.getInteger(MediaFormat.KEY_WIDTH);
					int height = fmt.getInteger(MediaFormat.KEY_HEIGHT);
					int color_format = fmt.getInteger(MediaFormat.KEY_COLOR_FORMAT);
					// Stride and slice height default to the frame size, e.g. a 640x480 format
					// without those keys yields strd 640 and slht 480.
					int stride = width;
					int sheight = height;
                    try {
                        stride = fmt.getInteger(MediaFormat.KEY_STRIDE);
                        sheight = fmt.getInteger(MediaFormat.KEY_SLICE_HEIGHT);
                    }
                    catch(Exception e) {
                        // stride and slice height are optional
                    }
					int ti2_color_format = Ti2MeFormat.ConvAndroidColorFormat(color_format);
					
					// A zero conversion result means no matching Ti2MeFormat color, so I420 is
					// assumed.
					if (ti2_color_format == 0) {
						Ti2Log.w(TAG, "Unknown Color Format:" + color_format);
						ti2_color_format = Ti2MeFormat.ColorFormat.I420;
					}
					Ti2MeFormat outMeta = new Ti2MeFormat();
					outMeta.setString("mime", "video/raw");
					outMeta.setInteger("colf", ti2_color_format);
					outMeta.setInteger("widt", width);
					outMeta.setInteger("heig", height);
					outMeta.setInteger("strd", stride);
					outMeta.setInteger("slht", sheight);
					
					// The new meta is set before the error is pushed, so whoever handles INFO_FORMAT_CHANGED can
					// read the updated format.
					mComponent.setOutMeta(0, outMeta);
					mComponent.pushOutError(0, Ti2MeErrors.INFO_FORMAT_CHANGED);
				}
				else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					Ti2Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
					// The previously fetched output array is stale after this event; the new one
					// is kept here but not re-registered with the component.
					mOutputBuffers = mCodec.getOutputBuffers();
					Ti2Log.v(TAG, "output buffers=" + mOutputBuffers.length);
				}
			}
			Ti2Log.i(TAG, "thread stop done.");
		}
	};
	
	public boolean procMessageDecoderStart() {
		synchronized(mCodecLock) {
			// Without a stored format, true is returned and nothing starts; false is returned only
			// when the surface is missing or invalid.
			if (mConfigMeta == null) {
				Ti2Log.e(TAG, "Media Player not Started yet : " + this);
				
				return true;
			}
			
			Ti2Log.i(TAG, "procMessageDecoderStart: " + mIsDecoderStart + ":" + mSurface);

				boolean isValid = (mSurface != null) ? mSurface.isValid() : false;

				if (isValid == false) {
					Ti2Log.i(TAG, "decoder_state : Invalid view surface:" + mSurface + ", valid:" + isValid);
					return false;
				}
				// A second STARTED while running is ignored; if init fails, start is skipped and
				// the flag stays false.
				if (mIsDecoderStart == false) {
					Ti2Log.i(TAG, "  send: DEC_STARTED+++ valid:" + isValid);
					if (init() == 0) {
						start();
					}
				}
				else {
					Ti2Log.i(TAG, "  send DEC_STARTED+++ Already");
				}
		
			return true;
		}
	}
	
	/**
	 * Renders each byte as two uppercase hex digits, e.g. byte 0x3A gives "3A" and -16 gives "F0",
	 * because masking drops the sign extension.
	 */
	private static String getHex(byte[] raw) {
		final String HEXES = "0123456789ABCDEF";
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	

	public void procMessageDecoderStop() {
		synchronized(mCodecLock) {
			if (mIsDecoderStart) {
				Ti2Log.i(TAG, "  send: DEC_STOPPED---1");
				// The flag is cleared before joining so readProc can exit; holding mCodecLock
				// makes in-flight input callbacks wait, then see it false.
				mIsDecoderStart = false;
				stop();
				uninit();
			}
			else {
				Ti2Log.i(TAG, "  send: DEC_STOPPED---Already");
			}
		}
		
	}

	public void procMessageDecoderPause() {
		synchronized(mCodecLock) {
			if (mIsDecoderStart) {
				Ti2Log.i(TAG, "  send: DEC_PAUSED---1");
				// Unlike stop, pause keeps mSurface and any surface texture and releases only the
				// codec, so a later start can init again with the same surface.
				mIsDecoderStart = false;
				stop();
				mCodec.stop();
				mCodec.release();
			}
			else {
				Ti2Log.i(TAG, "  send: DEC_PAUSED---Already");
			}
		}		
	}
}
