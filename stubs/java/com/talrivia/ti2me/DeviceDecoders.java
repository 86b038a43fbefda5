/*
 * Stand-in for the device's hardware video decoders: decoders registered with Robolectric's
 * MediaCodec shadow for the MediaFormat types that VideoDecoder1 maps to. Each keeps the bytes of
 * every input it decodes and copies them to its output, and reports a colour format on its output
 * format, as a device's decoder does.
 */
package com.talrivia.ti2me;

import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowMediaCodec;

public class DeviceDecoders {
	private static final int BUFFER_SIZE = 64 * 1024;

	/** The bytes of each input decoded, in order, by MediaFormat type. */
	public static final Map<String, List<byte[]>> decoded = new ConcurrentHashMap<String, List<byte[]>>();

	/** Registers a decoder for each type, each with an empty record of what it decoded. */
	public static void register() {
		for (String type : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_H263,
				MediaFormat.MIMETYPE_VIDEO_MPEG4, MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_VP9}) {
			final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
			decoded.put(type, frames);
			ShadowMediaCodec.addDecoder(type, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
					new ShadowMediaCodec.CodecConfig.Codec() {
				@Override
				public void process(ByteBuffer in, ByteBuffer out) {
					byte[] bytes = new byte[in.remaining()];
					in.get(bytes);
					frames.add(bytes);
					// Copies the input unchanged, unlike a device decoder, which writes decoded
					// pixels.
					out.put(bytes);
				}

				@Override
				public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
					format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
							MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
				}
			}));
		}
	}
}
