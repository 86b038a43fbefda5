/*
 * Runs one decoder through its life in order: made with a view, configured, started, fed three
 * frames, stopped and released. It prints the state after each step, then the recorded out
 * formats, errors and frame sizes. It asserts nothing, so it only shows the flow.
 */
package com.talrivia.ti2me;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's example, run under Robolectric: mvn -B test -Dtest=VideoDecoderExample
 * The app makes a decoder and gives it a remote view; the engine's part is played through the
 * engine stand-in, feeding H.264 frames that the device decoder stand-in decodes.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoDecoderExample {

	static void step(String what, VideoDecoder1 dec) {
		// Prints the component state next to whether a codec is running, to show where the two
		// differ.
		System.out.println(what + ": state " + dec.getState() + ", started " + dec.isStarted());
	}

	@Test
	public void run() throws Exception {
		DeviceDecoders.register();

		// the app's part
		VideoDecoder1 dec = new VideoDecoder1("vdec");
		dec.setRemoteView(new Surface(new SurfaceTexture(0)));
		step("made", dec);

		// the engine's part
		ShadowTi2MeComponent engine = ShadowTi2MeComponent.components.get("vdec");
		Ti2MeFormat config = Ti2MeFormat.createVideoFormat(Ti2MeFormat.MIMEType.VIDEO_AVC, 320, 240);
		config.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e}));
		config.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
		Ti2MeComponent.cbOnConfigure(engine.weakref, 0, config.getMap());
		step("configured", dec);
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STARTED);
		step("started", dec);

		for (int i = 0; i < 3; i++) {
			// Frames grow by 100 bytes each time: 100, 200 and 300.
			byte[] frame = new byte[100 * (i + 1)];
			frame[3] = 1;
			int index = Ti2MeComponent.cbInBufferRequest(engine.weakref, 0, frame.length);
			engine.inBuffers[index].clear();
			engine.inBuffers[index].put(frame);
			// Timestamps step by 33000: 0, 33000 and 66000.
			Ti2MeComponent.cbInBufferPush(engine.weakref, 0, index, 0, frame.length, i * 33000L);
			step("frame " + i + " pushed to input buffer " + index, dec);
		}
		// Nothing else waits for output, so this pause gives decoded output and the format change
		// time to be reported before stopping.
		Thread.sleep(200);

		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPING);
		step("stopping", dec);
		Ti2MeComponent.cbStateChange(engine.weakref, Ti2MeComponent.STATE_STOPPED);
		step("stopped", dec);
		dec.release();
		// Prints false, because release removed the engine's entry for "vdec".
		System.out.println("released: registered with the engine " + ShadowTi2MeComponent.components.containsKey("vdec"));

		for (Map<String, Object> format : engine.outMeta.get(0)) {
			// The colour code is stored as an Integer, and FourCCtoString shows it as four
			// letters.
			System.out.println("out format: " + format + " (colf " + Ti2MeFormat.FourCCtoString((Integer) format.get("colf")) + ")");
		}
		for (int[] err : engine.outErrors) {
			System.out.println("error on node " + err[0] + ": " + err[1]);
		}
		int i = 0;
		// The byte counts printed should be 100, 200 and 300 if every frame was decoded.
		for (byte[] frame : DeviceDecoders.decoded.get(MediaFormat.MIMETYPE_VIDEO_AVC)) {
			System.out.println("device decoder got frame " + i++ + ": " + frame.length + " bytes");
		}
	}
}
