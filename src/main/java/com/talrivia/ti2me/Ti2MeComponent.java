/*
 * Wraps a native media-pipeline component. The constructor registers the object with the native
 * library through a weak reference. Public native methods register buffers and push or pull data
 * per node, while the static cb methods resolve that weak reference and forward events to a
 * ComponentListener. The only Java state the callbacks change is mState, which cbStateChange
 * updates once the listener accepts a transition. The static initializer loads the library and
 * runs nativeInit before any instance exists.
 */
package com.talrivia.ti2me;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;

public class Ti2MeComponent {
	private static final String TAG = "Ti2MeComp";
	
	private int mInNodes  = 0;
	private int mOutNodes = 0;
	private String mName = "";
	
	/**
	 * Events forwarded by the cb entry points. Returning 0 from OnStateChange is what commits the
	 * new state for getState, and OnInBufferPush always receives null meta from cbInBufferPush.
	 */
	public interface ComponentListener {
		int  OnStateChange(Ti2MeComponent comp, int new_state);
		int  OnConfigure(Ti2MeComponent comp, Ti2MeFormat config);
		int  OnInBufferRequest(Ti2MeComponent comp, int node_index, int size);
		int  OnInBufferPush(Ti2MeComponent comp, int node_index, int buf_index, int offset, int size, long pts, Ti2MeFormat meta);
		int  OnInErrorPush(Ti2MeComponent comp, int node_index, int err_code);
		void OnOutBufferRelease(Ti2MeComponent comp, int node_index, int buf_index);
	};
	private ComponentListener mListener;
	
	/**
	 * Values getState can report; mState starts at 0, so a new component reads as STATE_STOPPED
	 * until a state change is accepted.
	 */
	public static final int STATE_STOPPED  = 0x00;	
	public static final int STATE_STARTING = 0x01;	
	public static final int STATE_STARTED  = 0x02;	
	public static final int STATE_STOPPING = 0x03;		
	public static final int STATE_PAUSING  = 0x04;  
	public static final int STATE_PAUSED   = 0x05;
	
	public Ti2MeComponent(String name, ComponentListener listener) {
		Ti2Log.i(TAG, "name="+name);
		this.mListener = listener;
		Ti2Log.i(TAG, "this Ti2MeComp : "+this);
		// Only a WeakReference is handed over here, so once this object is collected the callbacks
		// find null and return an error.
		nativeSetup(name, new WeakReference<Ti2MeComponent>(this));		
	}
	
	public void release() {
	    nativeRelease();
	}
	
	@Override
	protected void finalize() {
	    nativeFinalize();
	}
	
	public int getState() {
		return mState;
	}
	
	// --------------------------------------------------------------------------------------
	// Component
	// --------------------------------------------------------------------------------------
	public native void setInNodes(int nodes);
	public native void setOutNodes(int nodes);	
	
	// --------------------------------------------------------------------------------------
	// Buffer
	// --------------------------------------------------------------------------------------
	public native int registInBuffers(ByteBuffer[] bufs, int array_len);
	public native int registOutBuffers(ByteBuffer[] bufs, int array_len);	
	private native void setOutMeta(int node_index, String keys[], Object values[]);
	private native Map<String, Object> getInMetaNative(int node_index);	
	/**
	 * An empty format makes toArrays return false, so nothing reaches the native setOutMeta;
	 * otherwise keys and values are parallel arrays of equal length. A null meta throws
	 * NullPointerException.
	 */
	public  void setOutMeta(int node_index, Ti2MeFormat meta) {
		Ti2Log.i(TAG, "setOutMeta "+node_index);
		if(meta.toArrays()) {			
			this.setOutMeta(node_index, meta.keys, meta.values);
		}
	}
	public  Ti2MeFormat getInMeta(int node_index) {
		// The returned format wraps the native map directly rather than copying it.
		return new Ti2MeFormat(getInMetaNative(node_index));
	}
	public native int pushOutBufferEx(int node_index, int buf_index, int offset, int size, long pts, String keys[], Object values[]);
	public native int pushOutBuffer(int node_index, int buf_index, int offset, int size, long pts);
	public native int pushOutError(int node_index, int err_code);
	public native int pullInBuffer(int node_index, int buf_index);
	// --------------------------------------------------------------------------------------
	// Native
	// --------------------------------------------------------------------------------------	
	static {
		// Loading must come first, since nativeInit and every other native method here resolve
		// against this library.
		System.loadLibrary("ti2me_rplayer");
		nativeInit();
	}
	
	private static final native void nativeInit();	
	private final native void  nativeSetup(String name, Object thiz_weakref);
	private final native void  nativeFinalize();
	private final native void  nativeRelease();
	
    private native int  registerComponent();
	
	// --------------------------------------------------------------------------------------
	// JAVA
	// --------------------------------------------------------------------------------------	
	private int mNativeContext = 0;
	private int mState;
	
	public static int cbStateChange(Object thiz_weakref, int new_state) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent mc = weakSelf.get();
		if (mc == null) {
			return Ti2MeErrors.UNKNOWN_ERROR;
		}
		
		int ret;		
		if(mc.mListener != null) {
			ret = mc.mListener.OnStateChange(mc, new_state);
			// mState changes only when a listener exists and returns 0; without a listener the
			// call reports 0 but mState keeps its old value. Example: the listener returns -1004
			// for STATE_STARTED, so getState still gives the previous state and -1004 goes back to
			// the caller.
			if(ret == 0) mc.mState = new_state;
		}
		else {
			ret = 0;
		}
		return ret;
	}
	
	public static int cbInBufferRequest(Object thiz_weakref, int node_index, int min_size) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent mc = weakSelf.get();
		if (mc == null) {
			return Ti2MeErrors.UNKNOWN_ERROR;
		}
		
		if(mc.mListener != null) {
			return mc.mListener.OnInBufferRequest(mc, node_index, min_size);
		}
		else {		 
			// Without a listener no buffer can be supplied, so the request fails with
			// UNKNOWN_ERROR.
			return Ti2MeErrors.UNKNOWN_ERROR;	 
		}		
	}
	
	public static int cbInBufferPush(Object thiz_weakref, int node_index, int buffer_index, int offset, int size, long pts) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent jc = weakSelf.get();
		if (jc == null) {
			// This entry point reports a collected component with -1 rather than UNKNOWN_ERROR.
			return -1;
		}
		
		if(jc.mListener != null) {
			return jc.mListener.OnInBufferPush(jc, node_index, buffer_index, offset, size, pts, null);
		}
		else {		 
			return Ti2MeErrors.UNKNOWN_ERROR;	 
		}
	}
	
	public static int cbInErrorPush(Object thiz_weakref, int node_index, int error_code) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent jc = weakSelf.get();
		if (jc == null) {
			return Ti2MeErrors.UNKNOWN_ERROR;
		}
		
		if(jc.mListener != null) {
			return jc.mListener.OnInErrorPush(jc, node_index, error_code);
		}
		else {		 
			return Ti2MeErrors.UNKNOWN_ERROR;	 
		}
	}

	public static void cbOutBufferRelease(Object thiz_weakref, int node_index, int buf_index) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent mc = weakSelf.get();
		if (mc == null) {
			// Release has no result, so a collected component or a missing listener just drops the
			// event.
			return;
		}
		
		if(mc.mListener != null) {
			mc.mListener.OnOutBufferRelease(mc, node_index, buf_index);
		}
	}
	public static int  cbOnConfigure(Object thiz_weakref, int node_index, Map<String, Object> meta) {
		@SuppressWarnings("unchecked")
		WeakReference<Ti2MeComponent> weakSelf = (WeakReference<Ti2MeComponent>)thiz_weakref;
		Ti2MeComponent mc = weakSelf.get();
		Ti2Log.i(TAG, "this Onconfigure : "+mc);
		int ret = Ti2MeErrors.UNKNOWN_ERROR;
		// The listener is skipped for node index 1, and also when the component is collected or
		// has no listener; each of these returns UNKNOWN_ERROR. The listener's format wraps the
		// incoming map without copying it.
		if(mc != null && mc.mListener != null && node_index != 0x01) {
			ret = mc.mListener.OnConfigure(mc, new Ti2MeFormat(meta));
		}
		return ret;
	}

}
