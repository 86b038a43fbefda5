/*
 * Stand-in for the native engine libti2me_rplayer, which this project does not hold: a Robolectric
 * shadow of Ti2MeComponent's native methods. It does the engine's side of each call and keeps what
 * a component hands it, so that the engine's part (calling Ti2MeComponent.cb* with the weak
 * reference, writing into the buffers a component registered) can be played by the example and
 * the tests.
 */
package com.talrivia.ti2me;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ti2MeComponent.class)
public class ShadowTi2MeComponent {
	/** The components the engine holds, by the name each was set up with. */
	public static final Map<String, ShadowTi2MeComponent> components = new ConcurrentHashMap<String, ShadowTi2MeComponent>();

	public String name;
	/** What the engine passes back to every Ti2MeComponent.cb* call. */
	public Object weakref;
	public int inNodes, outNodes;
	public ByteBuffer[] inBuffers, outBuffers;
	/** The formats of each out node, in the order the component set them; the last one is current. */
	public final Map<Integer, List<Map<String, Object>>> outMeta = new ConcurrentHashMap<Integer, List<Map<String, Object>>>();
	/** The format of each in node, put here by the engine's part. */
	public final Map<Integer, Map<String, Object>> inMeta = new ConcurrentHashMap<Integer, Map<String, Object>>();
	/** {node, buf_index, offset, size, pts, meta or null}, in the order they were pushed. */
	public final List<Object[]> outBufferPushes = new CopyOnWriteArrayList<Object[]>();
	/** {node, err_code}, in the order they were pushed. */
	public final List<int[]> outErrors = new CopyOnWriteArrayList<int[]>();
	/** {node, buf_index}, in the order they were pulled. */
	public final List<int[]> inBufferPulls = new CopyOnWriteArrayList<int[]>();

	@Implementation
	protected static void nativeInit() {
	}

	@Implementation
	protected void nativeSetup(String name, Object thiz_weakref) {
		this.name = name;
		this.weakref = thiz_weakref;
		components.put(name, this);
	}

	@Implementation
	protected void nativeRelease() {
		components.remove(name, this);
	}

	@Implementation
	protected void nativeFinalize() {
		components.remove(name, this);
	}

	@Implementation
	protected void setInNodes(int nodes) {
		inNodes = nodes;
	}

	@Implementation
	protected void setOutNodes(int nodes) {
		outNodes = nodes;
	}

	@Implementation
	protected int registInBuffers(ByteBuffer[] bufs, int array_len) {
		inBuffers = bufs;
		return Ti2MeErrors.NO_ERROR;
	}

	@Implementation
	protected int registOutBuffers(ByteBuffer[] bufs, int array_len) {
		outBuffers = bufs;
		return Ti2MeErrors.NO_ERROR;
	}

	@Implementation
	protected void setOutMeta(int node_index, String keys[], Object values[]) {
		outMeta.computeIfAbsent(node_index, k -> new CopyOnWriteArrayList<Map<String, Object>>()).add(toMap(keys, values));
	}

	@Implementation
	protected Map<String, Object> getInMetaNative(int node_index) {
		return inMeta.get(node_index);
	}

	@Implementation
	protected int pushOutBufferEx(int node_index, int buf_index, int offset, int size, long pts, String keys[], Object values[]) {
		outBufferPushes.add(new Object[] {node_index, buf_index, offset, size, pts, toMap(keys, values)});
		return Ti2MeErrors.NO_ERROR;
	}

	@Implementation
	protected int pushOutBuffer(int node_index, int buf_index, int offset, int size, long pts) {
		outBufferPushes.add(new Object[] {node_index, buf_index, offset, size, pts, null});
		return Ti2MeErrors.NO_ERROR;
	}

	@Implementation
	protected int pushOutError(int node_index, int err_code) {
		outErrors.add(new int[] {node_index, err_code});
		return Ti2MeErrors.NO_ERROR;
	}

	@Implementation
	protected int pullInBuffer(int node_index, int buf_index) {
		inBufferPulls.add(new int[] {node_index, buf_index});
		return Ti2MeErrors.NO_ERROR;
	}

	private static Map<String, Object> toMap(String keys[], Object values[]) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], values[i]);
		}
		return map;
	}
}
