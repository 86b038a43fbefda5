/*
 * Checks Ti2MeFormat without Robolectric: typed setters and getters, the video and audio
 * factories, how getInteger treats missing and mistyped keys, and how toArrays turns the map into
 * parallel keys and values. Also checks FourCC packing and unpacking, and how Android colour
 * format numbers become those codes.
 */
package com.talrivia.ti2me;

import static org.junit.Assert.*;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class Ti2MeFormatTest {

	@Test
	public void formatsHoldTypedValues() {
		Ti2MeFormat video = Ti2MeFormat.createVideoFormat("video/H264", 320, 240);
		assertEquals("video/H264", video.getString(Ti2MeFormat.kKeyMIMEType));
		assertEquals(320, video.getInteger(Ti2MeFormat.kKeyWidth));
		assertEquals(240, video.getInteger(Ti2MeFormat.kKeyHeight));

		Ti2MeFormat audio = Ti2MeFormat.createAudioFormat("audio/opus", 48000, 2);
		assertEquals("audio/opus", audio.getString(Ti2MeFormat.kKeyMIMEType));
		assertEquals(48000, audio.getInteger(Ti2MeFormat.kKeySampleRate));
		assertEquals(2, audio.getInteger(Ti2MeFormat.kKeyChannelCount));

		ByteBuffer csd = ByteBuffer.wrap(new byte[] {0, 0, 0, 1});
		// A long beyond int range must round-trip exactly.
		video.setLong("time", 123456789012L);
		video.setFloat("rate", 29.97f);
		video.setString("decC", "dec");
		video.setByteBuffer("csd-0", csd);
		assertEquals(123456789012L, video.getLong("time"));
		// A delta of 0 demands the same float back.
		assertEquals(29.97f, video.getFloat("rate"), 0f);
		assertEquals("dec", video.getString("decC"));
		// The buffer is kept by reference, so the same object comes back.
		assertSame(csd, video.getByteBuffer("csd-0"));
	}

	@Test
	public void getIntegerFallsBackOnlyWithADefault() {
		Ti2MeFormat f = new Ti2MeFormat();
		f.setString("mime", "video/raw");
		// The default covers both a missing key ("widt") and a key holding another type ("mime"
		// holds a string).
		assertEquals(7, f.getInteger("widt", 7));
		assertEquals(7, f.getInteger("mime", 7));
		try {
			// Without a default, a missing key throws NullPointerException.
			f.getInteger("widt");
			fail();
		} catch (NullPointerException expected) {
		}
		try {
			// Without a default, a key holding a string throws ClassCastException.
			f.getInteger("mime");
			fail();
		} catch (ClassCastException expected) {
		}
	}

	@Test
	public void toArraysPairsEveryEntry() {
		Ti2MeFormat f = Ti2MeFormat.createVideoFormat("video/raw", 640, 480);
		f.setLong("time", 5L);
		assertTrue(f.toArrays());
		// createVideoFormat put mime, width and height, and setLong added time: 3 + 1 = 4 entries.
		assertEquals(4, f.keys.length);
		Map<String, Object> pairs = new HashMap<String, Object>();
		// Pairs keys[i] with values[i]; comparing as maps allows any order so long as each pair
		// stays together.
		for (int i = 0; i < f.keys.length; i++) {
			pairs.put(f.keys[i], f.values[i]);
		}
		assertEquals(f.getMap(), pairs);

		Ti2MeFormat empty = new Ti2MeFormat();
		// An empty format returns false and leaves both arrays null.
		assertFalse(empty.toArrays());
		assertNull(empty.keys);
		assertNull(empty.values);
	}

	@Test
	public void fourCCCodes() {
		assertEquals(Ti2MeFormat.ColorFormat.NV12, Ti2MeFormat.FourCC("NV12"));
		// FourCC puts the first character in the high byte: 'N' 0x4E, 'V' 0x56, '1' 0x31, '2' 0x32
		// give 0x4E563132.
		assertEquals(0x4E563132, Ti2MeFormat.ColorFormat.NV12);
		assertEquals("NV12", Ti2MeFormat.FourCCtoString(Ti2MeFormat.ColorFormat.NV12));
		try {
			Ti2MeFormat.FourCC(null);
			fail();
		} catch (NullPointerException expected) {
		}
		// A code of three characters, or one with a newline in it, is refused.
		for (String bad : new String[] {"NV1", "NV\n2"}) {
			try {
				Ti2MeFormat.FourCC(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void androidColorFormatsMapToCodes() {
		assertEquals(Ti2MeFormat.ColorFormat.NV12, Ti2MeFormat.ConvAndroidColorFormat(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar));
		// Numeric formats without a named constant here still map, to NV12 and NV12MT.
		assertEquals(Ti2MeFormat.ColorFormat.NV12, Ti2MeFormat.ConvAndroidColorFormat(0x7FA30C00));
		assertEquals(Ti2MeFormat.ColorFormat.NV12MT, Ti2MeFormat.ConvAndroidColorFormat(0x7FA30C03));
		assertEquals(Ti2MeFormat.ColorFormat.I420, Ti2MeFormat.ConvAndroidColorFormat(
				MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar));
		// A format with no code, such as 32-bit ARGB, maps to 0.
		assertEquals(0, Ti2MeFormat.ConvAndroidColorFormat(
				MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888));
	}
}
