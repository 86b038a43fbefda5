/*
 * Checks that Ti2MeComponent's static cb* entry points, given the weak reference a component
 * handed to nativeSetup, reach that component's listener and return its answers. Also checks how
 * they answer a refusal, an unconfigured node, a missing listener and a collected component. Then
 * checks how formats pass through setOutMeta and getInMeta. Under Robolectric,
 * ShadowTi2MeComponent stands in for the engine side, and its static components map finds that
 * side by the name the component was made with.
 */
package com.talrivia.ti2me;

import static org.junit.Assert.*;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Ti2MeComponentTest {

	/** Records each call as text and answers with {@link #answer}. */
	static class Listener implements Ti2MeComponent.ComponentListener {
		final List<String> calls = new ArrayList<String>();
		/**
		 * Holds the last format given to OnConfigure; configure calls are kept out of calls, so
		 * the expected lists hold only the other callbacks.
		 */
		Ti2MeFormat config;
		int answer;

		public int OnStateChange(Ti2MeComponent comp, int new_state) {
			calls.add("state " + new_state);
			return answer;
		}
		public int OnConfigure(Ti2MeComponent comp, Ti2MeFormat config) {
			this.config = config;
			return answer;
		}
		public int OnInBufferRequest(Ti2MeComponent comp, int node_index, int size) {
			calls.add("request " + node_index + " " + size);
			return answer;
		}
		public int OnInBufferPush(Ti2MeComponent comp, int node_index, int buf_index, int offset, int size, long pts, Ti2MeFormat meta) {
			// Built by string concatenation, so a null meta shows as "null", which the expected
			// push entry relies on.
			calls.add("push " + node_index + " " + buf_index + " " + offset + " " + size + " " + pts + " " + meta);
			return answer;
		}
		public int OnInErrorPush(Ti2MeComponent comp, int node_index, int err_code) {
			calls.add("error " + node_index + " " + err_code);
			return answer;
		}
		public void OnOutBufferRelease(Ti2MeComponent comp, int node_index, int buf_index) {
			calls.add("release " + node_index + " " + buf_index);
		}
	}

	@Test
	public void engineCallbacksReachTheListener() {
		Listener listener = new Listener();
		Ti2MeComponent comp = new Ti2MeComponent("comp", listener);
		// The same object the engine would pass to every cb* call; resolving it to comp shows the
		// component registered a weak reference to itself.
		Object ref = ShadowTi2MeComponent.components.get("comp").weakref;
		assertSame(comp, ((WeakReference<?>) ref).get());

		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("mime", "video/H264");
		listener.answer = 0;
		// The listener receives a Ti2MeFormat built from the map, so its "mime" key reads back as
		// the string put here.
		assertEquals(0, Ti2MeComponent.cbOnConfigure(ref, 0, meta));
		assertEquals("video/H264", listener.config.getString("mime"));
		assertEquals(0, Ti2MeComponent.cbStateChange(ref, Ti2MeComponent.STATE_STARTED));
		// The listener answered 0, so the component took the new state; the listener records it as
		// "state 2".
		assertEquals(Ti2MeComponent.STATE_STARTED, comp.getState());

		// A non-zero answer such as 7 must come back unchanged from the request, push and error
		// calls.
		listener.answer = 7;
		assertEquals(7, Ti2MeComponent.cbInBufferRequest(ref, 0, 100));
		assertEquals(7, Ti2MeComponent.cbInBufferPush(ref, 0, 3, 1, 50, 900L));
		assertEquals(7, Ti2MeComponent.cbInErrorPush(ref, 0, Ti2MeErrors.ERROR_IO));
		// Returns nothing, so only the "release 0 2" entry in calls shows it arrived.
		Ti2MeComponent.cbOutBufferRelease(ref, 0, 2);
		assertEquals(List.of("state 2", "request 0 100", "push 0 3 1 50 900 null",
				"error 0 " + Ti2MeErrors.ERROR_IO, "release 0 2"), listener.calls);
	}

	@Test
	public void callbackRules() {
		Listener listener = new Listener();
		Ti2MeComponent comp = new Ti2MeComponent("rules", listener);
		Object ref = ShadowTi2MeComponent.components.get("rules").weakref;

		// a refused state change keeps the accepted state
		listener.answer = -1;
		assertEquals(-1, Ti2MeComponent.cbStateChange(ref, Ti2MeComponent.STATE_STARTED));
		// STOPPED is the state a new component reports before any accepted change.
		assertEquals(Ti2MeComponent.STATE_STOPPED, comp.getState());

		// node 0x01 is not configured
		listener.answer = 0;
		// Besides answering UNKNOWN_ERROR, the call never reaches the listener, so config stays
		// null.
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbOnConfigure(ref, 1, new HashMap<String, Object>()));
		assertNull(listener.config);

		// no listener
		new Ti2MeComponent("none", null);
		Object none = ShadowTi2MeComponent.components.get("none").weakref;
		// With no listener a state change still answers 0, but the buffer and error calls answer
		// UNKNOWN_ERROR.
		assertEquals(0, Ti2MeComponent.cbStateChange(none, Ti2MeComponent.STATE_STARTED));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbInBufferRequest(none, 0, 1));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbInBufferPush(none, 0, 0, 0, 1, 0));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbInErrorPush(none, 0, 1));

		// a collected component
		WeakReference<Ti2MeComponent> gone = new WeakReference<Ti2MeComponent>(null);
		// A reference to null acts like a component already collected: these calls answer
		// UNKNOWN_ERROR, cbInBufferPush answers -1 and cbOutBufferRelease returns quietly.
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbStateChange(gone, Ti2MeComponent.STATE_STARTED));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbOnConfigure(gone, 0, new HashMap<String, Object>()));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbInBufferRequest(gone, 0, 1));
		assertEquals(Ti2MeErrors.UNKNOWN_ERROR, Ti2MeComponent.cbInErrorPush(gone, 0, 1));
		assertEquals(-1, Ti2MeComponent.cbInBufferPush(gone, 0, 0, 0, 1, 0));
		Ti2MeComponent.cbOutBufferRelease(gone, 0, 0);
		// Only the refused state change got to the listener; every later call had no listener or
		// no component.
		assertEquals(List.of("state 2"), listener.calls);
	}

	@Test
	public void formatsPassToAndFromTheEngine() {
		Ti2MeComponent comp = new Ti2MeComponent("meta", new Listener());
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("meta");

		comp.setOutMeta(0, new Ti2MeFormat());
		// An empty format sends nothing to the engine for that node.
		assertFalse(engine.outMeta.containsKey(0));
		Ti2MeFormat out = Ti2MeFormat.createVideoFormat("video/raw", 320, 240);
		comp.setOutMeta(0, out);
		// The engine keeps a list of formats per node; the one recorded equals the map held by
		// out.
		assertEquals(List.of(out.getMap()), engine.outMeta.get(0));

		Map<String, Object> in = new HashMap<String, Object>();
		in.put("srte", 8000);
		engine.inMeta.put(1, in);
		// The map the engine holds for node 1 comes back wrapped as a Ti2MeFormat.
		assertEquals(8000, comp.getInMeta(1).getInteger("srte"));

		comp.release();
		// release removes the engine's entry under the component's name.
		assertNull(ShadowTi2MeComponent.components.get("meta"));
	}
}
