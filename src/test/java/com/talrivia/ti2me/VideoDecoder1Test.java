/*
 * Drives VideoDecoder1 from the engine side under Robolectric. Making a decoder registers it with
 * ShadowTi2MeComponent under its name. The engine then configures node 0 with cbOnConfigure and
 * starts it with cbStateChange. Each frame is fed by requesting an input buffer, writing into the
 * array the decoder registered and pushing it. The tests then check the bytes the DeviceDecoders
 * codecs recorded, the formats and errors the decoder pushed back, and how start, pause and stop
 * behave when a codec, view or format is missing. They also check that stop wakes an input request
 * that is waiting.
 */
package com.talrivia.ti2me;

import static org.junit.Assert.*;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDecoder1Test {

	@Before
	public void registerDecoders() {
		// Runs before each test and gives each type a fresh empty list, so get(0) below means this
		// test's first frame.
		DeviceDecoders.register();
	}

	/** The engine configures node 0 with the stream's format. */
	static void configure(ShadowTi2MeComponent engine, String mime) {
		Ti2MeFormat meta = Ti2MeFormat.createVideoFormat(mime, 320, 240);
		meta.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42}));
		meta.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce}));
		// cbOnConfigure must answer 0 for node 0; the helpers that follow assume this format is in
		// place.
		assertEquals(0, Ti2MeComponent.cbOnConfigure(engine.weakref, 0, meta.getMap()));
	}

	/** The engine asks for an input buffer, writes the frame into it and pushes it. */
	static void feed(ShadowTi2MeComponent engine, byte[] frame, long pts) {
		// The returned index is used directly into the buffers the decoder registered when it
		// started.
		int index = Ti2MeComponent.cbInBufferRequest(engine.weakref, 0, frame.length);
		ByteBuffer buf = engine.inBuffers[index];
		// clear moves the position to 0, so the frame sits at offset 0 as the push below states.
		buf.clear();
		buf.put(frame);
		assertEquals(0, Ti2MeComponent.cbInBufferPush(engine.weakref, 0, index, 0, frame.length, pts));
	}

	static void waitForError(ShadowTi2MeComponent engine, int err) throws InterruptedException {
		// Polls outErrors for up to 500 × 10 ms, about 5 s, for that code on node 0, then fails.
		for (int i = 0; i < 500; i++) {
			for (int[] e : engine.outErrors) {
				if (e[0] == 0 && e[1] == err) return;
			}
			Thread.sleep(10);
		}
		fail("no error " + err);
	}

	static VideoDecoder1 decoderWithView(String name) {
		VideoDecoder1 dec = new VideoDecoder1(name);
		// A Surface over a SurfaceTexture gives the decoder a view; without one start fails, as
		// the noview case shows.
		dec.setRemoteView(new Surface(new SurfaceTexture(0)));
		return dec;
	}

	/** A decoder with a view, that the engine configured with mime and started. */
	static VideoDecoder1 started(String name, String mime) {
		VideoDecoder1 dec = decoderWithView(name);
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get(name);
		configure(engine, mime);
		// The answer is not checked here; callers test isStarted themselves.
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED);
		return dec;
	}

	@Test
	public void decodesFramesToTheRemoteView() throws Exception {
		VideoDecoder1 dec = decoderWithView("vdec");
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("vdec");
		// The decoder declares one input node and one output node when it is made.
		assertEquals(1, engine.inNodes);
		assertEquals(1, engine.outNodes);
		configure(engine, "video/H264");
		assertEquals(0, Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED));
		assertTrue(dec.isStarted());
		// The decoder reports as many input buffers as it registered with the engine.
		assertEquals(engine.inBuffers.length, dec.getInputBufferCount());
		assertNotNull(engine.outBuffers);

		byte[][] frames = {{0, 0, 0, 1, 0x65, 1, 2, 3}, {0, 0, 0, 1, 0x41, 9}};
		feed(engine, frames[0], 0);
		feed(engine, frames[1], 33000);
		// Both frames reached the AVC codec byte for byte, so "video/H264" selects
		// MIMETYPE_VIDEO_AVC.
		List<byte[]> got = DeviceDecoders.decoded.get(MediaFormat.MIMETYPE_VIDEO_AVC);
		assertEquals(2, got.size());
		assertArrayEquals(frames[0], got.get(0));
		assertArrayEquals(frames[1], got.get(1));

		// The out formats are read only after the format change is reported on node 0.
		waitForError(engine, Ti2MeErrors.INFO_FORMAT_CHANGED);
		List<Map<String, Object>> formats = engine.outMeta.get(0);
		// The first format set is I420 at the configured size. After the change, the codec's
		// YUV420SemiPlanar becomes NV12, and stride 320 and slice height 240 are added.
		assertEquals(Map.of("mime", "video/raw", "colf", Ti2MeFormat.ColorFormat.I420, "widt", 320, "heig", 240), formats.get(0));
		assertEquals(Map.of("mime", "video/raw", "colf", Ti2MeFormat.ColorFormat.NV12, "widt", 320, "heig", 240,
				"strd", 320, "slht", 240), formats.get(1));

		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPING);
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPED);
		// Stopping leaves the decoder not started and drops its surface.
		assertFalse(dec.isStarted());
		assertNull(dec.getSurface());
		dec.release();
	}

	@Test
	public void startsOnlyWithACodecAViewAndAFormat() {
		VideoDecoder1 bad = decoderWithView("bad");
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("bad");
		configure(engine, "video/unknown");
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED);
		assertFalse(bad.isStarted());
		// With no codec for the mime type, an input request answers Integer.MIN_VALUE, yet
		// stopping is still accepted with 0.
		assertEquals(Integer.MIN_VALUE, Ti2MeComponent.cbInBufferRequest(engine.weakref, 0, 1));
		assertEquals(0, Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPED));

		VideoDecoder1 noView = new VideoDecoder1("noview");
		configure(ShadowTi2MeComponent.components.get("noview"), "video/H264");
		// Even with a format, start returns false when no remote view was given.
		assertFalse(noView.procMessageDecoderStart());
		assertFalse(noView.isStarted());

		VideoDecoder1 early = decoderWithView("early");
		engine = ShadowTi2MeComponent.components.get("early");
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED);
		assertFalse(early.isStarted());
		// Started without a format, the decoder never registered input buffers.
		assertNull(engine.inBuffers);
	}

	@Test
	public void pauseThenStartBuildsANewCodec() {
		VideoDecoder1 dec = started("pause", "video/H264");
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("pause");
		// Kept so the restart can be shown to register a new array.
		ByteBuffer[] first = engine.inBuffers;
		dec.procMessageDecoderPause();
		assertFalse(dec.isStarted());
		// After a pause, STARTED builds a new codec, which registers a new input array and decodes
		// from its first frame.
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED);
		assertTrue(dec.isStarted());
		assertNotSame(first, engine.inBuffers);
		byte[] frame = {1, 2, 3};
		feed(engine, frame, 0);
		assertArrayEquals(frame, DeviceDecoders.decoded.get(MediaFormat.MIMETYPE_VIDEO_AVC).get(0));
		dec.procMessageDecoderStop();
	}

	@Test
	public void stopEndsAnInputRequestThatWaits() throws Exception {
		started("stall", "video/H264");
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("stall");
		// Taking every input buffer without pushing any leaves none free, so the next request must
		// wait.
		for (int i = 0; i < engine.inBuffers.length; i++) {
			Ti2MeComponent.cbInBufferRequest(engine.weakref, 0, 1); // the engine holds every input buffer
		}
		int[] got = new int[1];
		Thread request = new Thread(() -> got[0] = Ti2MeComponent.cbInBufferRequest(engine.weakref, 0, 1));
		Thread stop = new Thread(() -> Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPED));
		// Daemon threads cannot keep the test JVM alive if either one hangs.
		request.setDaemon(true);
		stop.setDaemon(true);
		request.start();
		// Gives the request time to start waiting before the stop arrives.
		Thread.sleep(300);
		stop.start();
		stop.join(5000);
		request.join(5000);
		assertFalse(stop.isAlive() || request.isAlive());
		// The waiting request ends with Integer.MIN_VALUE rather than an index.
		assertEquals(Integer.MIN_VALUE, got[0]);
	}

	@Test
	public void eachMimeGetsItsDecoder() {
		// Each pair maps a mime type the engine sends to the MediaFormat type whose codec should
		// receive the frames.
		String[][] mimes = {{"video/H263", MediaFormat.MIMETYPE_VIDEO_H263},
				{"video/MP4V-ES", MediaFormat.MIMETYPE_VIDEO_MPEG4},
				{"video/x-vnd.on2.vp8", MediaFormat.MIMETYPE_VIDEO_VP8},
				{"video/x-vnd.on2.vp9", MediaFormat.MIMETYPE_VIDEO_VP9}};
		for (String[] mime : mimes) {
			VideoDecoder1 dec = started(mime[0], mime[0]);
			// The frame is the type's own name, so the bytes recorded show which codec got them.
			byte[] frame = mime[1].getBytes();
			feed(ShadowTi2MeComponent.components.get(mime[0]), frame, 0);
			assertArrayEquals(mime[0], frame, DeviceDecoders.decoded.get(mime[1]).get(0));
			// Stopped before the next loop starts a decoder for another type.
			dec.procMessageDecoderStop();
		}
	}
}
