package com.talrivia.ti2me;

import android.media.MediaCodecInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * A thin wrapper over a string-keyed map of Integer, Long, Float, String or ByteBuffer values.
 * Keys are mostly four-character tags.
 */
public final class Ti2MeFormat {
	private Map<String, Object> mMap;
	
	public static final String kKeyMIMEType = "mime";

    public static final String kKeyWidth = "widt"; // int
    public static final String kKeyHeight = "heig"; // int
    public static final String kKeyDisplayWidth = "dWid"; // int
    public static final String kKeyDisplayHeight = "dHgt"; // int
    public static final String kKeyCropRect = "crop";
    public static final String kKeyRotation = "rotA"; // int (angle in degrees)
    public static final String kKeyStride = "strd"; // int
    public static final String kKeySliceHeight = "slht"; // int

    public static final String kKeyChannelCount = "#chn";  // int
    public static final String kKeyChannelMask = "chnm";   // int
    public static final String kKeySampleRate = "srte";    // int

    public static final String kKeyFrameRate = "frmR"; // int (frame-per-second)
    public static final String kKeyBitRate = "brte";   // int (bits-per-second)
    
    public static final String kKeyESDS = "esds";
    public static final String kKeyAACProfile = "aacp";   //int32_t(OMX_AUDIO_AACPROFILETYPE)
    public static final String kKeyAVCC = "avcc";
    public static final String kKeyD263 = "d263";
    public static final String kKeyVorbisInfo = "vinf";
    public static final String kKeyVorbisBooks = "vboo";    
    public static final String kKeyWantsNALFragments = "NALf";
    public static final String kKeyIsSyncFrame = "sync";    // int32_t (bool)
    public static final String kKeyIsCodecConfig = "conf";  // int32_t (bool)
    public static final String kKeyTime = "time"; // int64_t (usecs)    
    public static final String kKeyDecodingTime = "decT"; // int64_t (decoding timestamp in usecs)    
    public static final String kKeyNTPTime = "ntpT"; // uint64_t (ntp timestamp)
    public static final String kKeyTargetTime = "tarT"; // int64_t (usecs)
    public static final String kKeyDriftTime = "dftT"; // int64_t (usecs)
    public static final String kKeyAnchorTime = "ancT"; // int64_t (usecs)

    public static final String kKeyDuration = "dura"; // int64_t (usecs)
    public static final String kKeyColorFormat = "colf";
    public static final String kKeyPlatformPrivate = "priv"; // pointer
    public static final String kKeyDecoderComponent = "decC"; // string
    public static final String kKeyBufferID = "bfID";
    public static final String kKeyMaxInputSize = "inpS";
    public static final String kKeyThumbnailTime = "thbT"; // int64_t (usecs)
    public static final String kKeyTrackID  = "trID";
    public static final String kKeyIsDRM    = "idrm";    

    public static final String kKeyEncoderDelay = "encd";   // int (num)
    public static final String kKeyEncoderPadding = "encp"; // int (num)
    public static final String kKeyAlbum  = "albu";
    public static final String kKeyArtist = "arti";
    public static final String kKeyAlbumArtist = "aart";
    public static final String kKeyComposer = "comp";
    public static final String kKeyGenre  = "genr";
    public static final String kKeyTitle  = "titl";
    public static final String kKeyYear   = "year";
    public static final String kKeyAlbumArt = "albA";     // compressed image data
    public static final String kKeyAlbumArtMIME = "alAM"; // mime type of the album art
    public static final String kKeyAuthor   = "auth";
    public static final String kKeyCDTrackNumber = "cdtr"; // numeric string
    public static final String kKeyDiscNumber = "dnum";    // numeric string
    public static final String kKeyDate  = "date";         // formatted string
    public static final String kKeyWriter = "writ";
    public static final String kKeyCompilation = "cpil"; // int32_t, 1 for compilations
    public static final String kKeyLocation = "loc ";    // iso6709 encoded string in ASCII
    public static final String kKeyTimeScale = "tmsl"; // int32_t

    public static final String kKeyVideoProfile = "vprf"; // int32_t
    public static final String kKeyVideoLevel = "vlev"; // int32_t

    public static final String kKey64BitFileOffset = "fobt"; // int32_t(bool)
    public static final String kKey2ByteNalLength = "2NAL"; // int32_t(bool)
    public static final String kKeyFileType = "ftyp"; // uint32_t
    public static final String kKeyTrackTimeStatus = "tktm"; // int64_t
    public static final String kKeyNotRealTime = "ntrt"; // int32_t(bool)
    public static final String kKeyAutoLoop = "autL"; // int32_t(bool)
    public static final String kKeyValidSamples = "valD"; // int32_t
    public static final String kKeyIsUnreadable = "unre"; // int32_t(bool)
    public static final String kKeyRendered = "rend"; // int32_t(bool)
    public static final String kKeyMediaLanguage = "lang"; // cstring
    public static final String kKeyTextFormatData = "text"; // 3gpp timed text

    public static final String kKeyRequiresSecureBuffers = "secu"; // int32_t(bool)
    public static final String kKeyIsADTS = "adts"; // int32_t(bool)
    public static final String kKeyIFramesGap = "ifgp"; // int32_t
    public static final String kKeyAvcNalLength = "AcNl"; // int32_t(bytes)
    public static final String kKeySPS = "vsps"; // CodecSpecificData
    public static final String kKeyPPS = "vpps"; // CodecSpecificData
    
    public static final String kKeyImgRotate = "Irot"; // int32_t(degree CCW)
    public static final String kKeyImgFlip = "Iflp"; // int32_t
    public static final String kKeyX264Preset = "xpst"; // int32_t

    public static final String kKeyRecvTime = "rcvT"; // int64_t (when the frame was received by MediaCodec)
    
    public static final String kKeyAMRmodeBE = "amrB"; // for modeset in AMR WB
    public static final String kParamNativeSampleRate  = "~nsr";
    public static final String kParamNativeFrameCount  = "~nfc";   
    public static final String kKeyVADOn               = "vado"; // for VAD
    public static final String kKeyAGCOn               = "agco"; // for AGC    
    public static final String kKeyAGCMaxGain          = "amxg"; // for AGC max gain
    public static final String kKeyAGCIncrement        = "agci"; // for AGC increment 
    public static final String kKeyAGCDecrement        = "agcd"; // fow AGC decrement 
    public static final String kKeyAGCLevel            = "alev"; // for AGC level
    public static final String kKeyNSOn                = "nson";
    public static final String kKeyNoiseSuppress       = "nsup";
    public static final String kKeyAECOn               = "aeco";
    public static final String kKeyEchoTail            = "aect";
    public static final String kKeyEchoSkew            = "aecs";
    
    
    public static final String kKeyAMREncoderMode            = "aenm";    
    
    public static final String kKeyBufferIndex         = "jbui"; // for cbDecoderPull    
    public static final String kKeySkipToKeyframe      = "stkf"; // for VideoDecoder
    public static final String kKeyIntraFrame          = "itra"; // for Encoder
    public static final String kKeySeqNo               = "sqno"; // for RTP
    
    public static final String kKeyCNGOn               = "cngo"; // for CNG

    public static final String kKeyWidthRx              = "widr";
    public static final String kKeyHeightRx             = "heir";  
    public static final String kKeyPtime                = "ptme";
	
	/**
	 * Filled only by toArrays() and stale after later map changes. Both are null when the map was
	 * empty.
	 */
	public String[] keys;
	public Object[] values;
	
	/**
	 * The given map is used directly, so changes show on both sides. A null map makes every
	 * accessor throw NullPointerException.
	 */
	public Ti2MeFormat(Map<String, Object> map) {
		mMap = map;
	}
	public Ti2MeFormat() {
		mMap = new HashMap<String, Object>();
	}
	Map<String, Object> getMap() {
		return mMap;
	}
	/**
	 * Entries go to keys[i] and values[i] at the same index, in map iteration order. That order is
	 * unspecified for a HashMap, so only the pairing is reliable.
	 */
	public final boolean toArrays() {
		if(mMap.isEmpty()) {
			keys = null;
			values = null;
			return false;
		}
		else {
			keys = new String[mMap.size()];
	        values = new Object[mMap.size()];
	        int i = 0;
	        for (Map.Entry<String, Object> entry : mMap.entrySet()) {
	            keys[i] = entry.getKey();
	            values[i] = entry.getValue();
	            ++i;
	        }
	        return true;
		}
	}	
	
	public final boolean containsKey(String name) {
		return mMap.containsKey(name);
	}
	
	/**
	 * Throws NullPointerException if the key is absent, and ClassCastException if the value is not
	 * an Integer.
	 */
	public final int getInteger(String name) {
		return (Integer)mMap.get(name);
	}
	/**
	 * Falls back to defaultValue on a missing key or a non-Integer value instead of throwing.
	 */
	public final int getInteger(String name, int defaultValue) {
		int result = defaultValue;
		try {
			result = getInteger(name);
		} catch (NullPointerException e) { /* no such field */
		} catch (ClassCastException e) { /* field of different type */
		}
		return result;
	}

	/**
	 * Like getInteger, a missing key throws NullPointerException on unboxing. The value must be a
	 * Long; an Integer stored under the same key throws ClassCastException.
	 */
	public final long getLong(String name) {
		return (Long)mMap.get(name);
	}

	/**
	 * The value must be a Float; a missing key throws NullPointerException.
	 */
	public final float getFloat(String name) {
		return (Float)mMap.get(name);
	}
	

	/**
	 * Returns null for a missing key, and throws only when the stored value is not a String.
	 */
	public final String getString(String name) {
		return (String)mMap.get(name);
	}

	/**
	 * Returns null for a missing key. The stored buffer itself is returned, so its position and
	 * limit are shared with the map.
	 */
	public final ByteBuffer getByteBuffer(String name) {	
		return (ByteBuffer)mMap.get(name);
	}
	
	// ------------------------------------------------------------
	/** Set an integer value.
	@param name The name of the field to set.
	@param value The integer value to set.
	 */
	public final void setInteger(String name, int value) {
		// Putting an existing key replaces the earlier value, whatever its type.
		mMap.put(name, new Integer(value));
	}

	/** Set a long value.
	@param name The name of the field to set.
	@param value The long value to set.
	 */
	public final void setLong(String name, long value) {
		mMap.put(name, new Long(value));
	}

	/** Set a float value.
	@param name The name of the field to set.
	@param value The float value to set.
	 */
	public final void setFloat(String name, float value) {
		mMap.put(name, new Float(value));
	}

	/** Set a string value.
	@param name The name of the field to set.
	@param value The string value to set.
	 */
	public final void setString(String name, String value) {
		mMap.put(name, value);
	}

	/** Set a buffer value.
	@param name The name of the field to set.
	@param bytes The buffer to set.
	 */
	public final void setByteBuffer(String name, ByteBuffer bytes) {
		mMap.put(name, bytes);
	}
	
	// ------------------------------------------------------------
	public class MIMEType {	
		// video
		public static final String VIDEO_VP8            = "video/x-vnd.on2.vp8";         
		public static final String VIDEO_VP9            = "video/x-vnd.on2.vp9";         		
		public static final String VIDEO_AVC            = "video/H264";
		public static final String VIDEO_MPEG4          = "video/MP4V-ES";
		public static final String VIDEO_H263           = "video/H263";
		public static final String VIDEO_RAW            = "video/raw";
		// audio codec
		public static final String AUDIO_AMR_NB         = "audio/AMR";
		public static final String AUDIO_AMR_WB         = "audio/AMR-WB";
		public static final String AUDIO_AAC            = "audio/mp4a-latm";
		public static final String AUDIO_G711_ALAW      = "audio/PCMA";
		public static final String AUDIO_G711_MLAW      = "audio/PCMU";
		public static final String AUDIO_ADPCM          = "audio/ADPCM";
		public static final String AUDIO_RAW            = "audio/raw";
		public static final String AUDIO_AAC_ADTS       = "audio/aac-adts";
		public static final String AUDIO_GSM            = "audio/GSM";
		public static final String AUDIO_G722           = "audio/G722";
		public static final String AUDIO_G729AB         = "audio/G729";
		public static final String AUDIO_SPEEX			= "audio/speex";
		public static final String AUDIO_ILBC			= "audio/iLBC";
		public static final String AUDIO_SILK 			= "audio/SILK";
		public static final String AUDIO_OPUS			= "audio/opus"; 
		

	}
	
	public class ColorFormat {
		/**
		 * Each value packs its four ASCII letters big-endian, the same layout FourCC() produces;
		 * for example FourCC("NV12") == 0x4E563132.
		 */
		public static final int          I420 = 0x49343230; // 'I', '4', '2', '0'
		public static final int          NV12 = 0x4E563132; // 'N', 'V', '1', '2'
		public static final int          NV21 = 0x4E563231; // 'N', 'V', '2', '1'
		/**
		 * The bytes here spell "TM12", not "NV12MT".
		 */
		public static final int         NV12MT = 0x544D3132; // 'T', 'M', '1', '2'
		// packed
		public static final int		   RGB565 = 0x52474250; // 'R','G','B','P'
		public static final int		  RGB24   = 0x52474233; // 'R','G','B','3'
		public static final int		  RGB32   = 0x52474234; // 'R','G','B','4'
	}
	
	/**
	 * Maps an Android codec color format to a ColorFormat code. It returns 0 for anything
	 * unlisted, so callers must treat 0 as unsupported.
	 */
	public static int ConvAndroidColorFormat(int color_format) {
		int target_format = 0;
		switch( color_format ) {
		// A vendor semi-planar layout that is treated the same as the standard NV12 case below.
		case 0x7FA30C00: // COLOR_QCOM_FormatYUV420SemiPlanar
			target_format = ColorFormat.NV12;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
			target_format = ColorFormat.NV12;
			break;
		case 0x7FA30C03: // tiled semi-planar
			target_format = ColorFormat.NV12MT;
			break;
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
			target_format = ColorFormat.I420;
			break;
		default:
			target_format = 0; // not supported
			break;
		}
		return target_format;
	}
	// ------------------------------------------------------------
	/** Creates a minimal audio format.
	@param mime The mime type of the content.
	@param sampleRate The sampling rate of the content.
	@param channelCount The number of audio channels in the content.
	 */
	public static final Ti2MeFormat createAudioFormat(
			String mime,
			int sampleRate,
			int channelCount)
	{
		Ti2MeFormat format = new Ti2MeFormat();
		format.setString(kKeyMIMEType, mime);
		format.setInteger(kKeySampleRate, sampleRate);
		format.setInteger(kKeyChannelCount, channelCount);

		return format;
	}

	/** Creates a minimal video format.
	@param mime The mime type of the content.
	@param width The width of the content (in pixels)
	@param height The height of the content (in pixels)
	 */
	public static final Ti2MeFormat createVideoFormat(
			String mime,
			int width,
			int height)
	{
		Ti2MeFormat format = new Ti2MeFormat();
		format.setString(kKeyMIMEType, mime);
		format.setInteger(kKeyWidth, width);
		format.setInteger(kKeyHeight, height);

		return format;
	}
	
	public String toString() {
		return mMap.toString();
	}
	
	/**
	 * Packs four printable ASCII characters into an int, first character in the high byte. For
	 * example "I420" gives 0x49, 0x34, 0x32, 0x30, which is 0x49343230. A null argument throws
	 * NullPointerException; a wrong length or a non-printable character throws
	 * IllegalArgumentException.
	 */
	public static final int FourCC(String fourcc) {
        if (fourcc == null) {
            throw new NullPointerException("FourCC cannot be null");
        }
        if (fourcc.length() != 4) {
            throw new IllegalArgumentException("FourCC must be four characters long");
        }
        for (char c : fourcc.toCharArray()) {
            if (c < 0x20 || c > 0x7e) {
                throw new IllegalArgumentException("FourCC must be ASCII printable");
            }
        }

        int val = 0;
        for (int i = 0; i < 4; ++i) {
            val <<= 8;
            // The checks above limit each char to 0x20..0x7E, so OR-ing it in never sets bits
            // outside the low byte.
            val |= fourcc.charAt(i);
        }
        return val;
    }
	/**
	 * Inverse of FourCC for ints built that way. It does not validate, so other ints can yield
	 * non-printable chars. It also accepts the ColorFormat constants, for example 0x544D3132 gives
	 * "TM12".
	 */
	public static final String FourCCtoString(int v) {
		String s = "";
		s += (char)((v >> 24) & 0xFF);
		s += (char)((v >> 16) & 0xFF);
		s += (char)((v >>  8) & 0xFF);
		s += (char)(v & 0xFF);
		return s;
    }
}
