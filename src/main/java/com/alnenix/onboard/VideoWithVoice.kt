/*
 * Combines a recorded video file with a raw little-endian 16-bit mono PCM voice file into a new
 * MP4. attach checks the inputs and reads the PCM into samples. encode turns them into AAC frames;
 * if that returns null, attach retries with the samples resampled to 44.1 kHz. mux then copies the
 * first video track with its timestamps rebased to zero, and appends the buffered audio frames
 * using the encoder's reported output format. Nothing is streamed: the PCM, its byte copy and
 * every encoded frame are held in memory until mux writes them.
 */
package com.alnenix.onboard

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer

/**
 * Mixes recorded voice PCM into a video, producing a single MP4 with audio
 * and the original video track intact.
 *
 * Strategy: re-mux video samples using MediaExtractor/MediaMuxer, AAC-encode the
 * voice PCM, and write both tracks into a fresh muxed file.
 */
object VideoWithVoice {
    /**
     * Same tag string as VoiceHear's, so both classes' messages can be filtered together.
     */
    private const val TAG = "OnboardSpeech"

    /** Returns true when [dest] is a usable MP4. On failure after the input checks, [dest] is deleted. */
    fun attach(video: File, pcm: File, dest: File): Boolean {
        // The 16,000-byte floor is 8,000 samples of 16-bit mono audio, half a second at 16 kHz;
        // shorter recordings are rejected before dest is touched.
        if (!video.exists() || video.length() == 0L || !pcm.exists() || pcm.length() < 16_000L) {
            Log.w(TAG, "mux skipped video=${video.length()} pcm=${pcm.length()}")
            return false
        }
        return try {
            if (dest.exists()) dest.delete()
            val pcmSamples = readPcm(pcm)
            // Try 16 kHz first, then the samples resampled to 44.1 kHz.
            val encoded = encode(pcmSamples, sampleRate = VoiceHear.SAMPLE_RATE)
                ?: encode(resample(pcmSamples, VoiceHear.SAMPLE_RATE, 44_100), sampleRate = 44_100)
            if (encoded == null || encoded.frames.isEmpty()) {
                Log.w(TAG, "audio encode failed")
                dest.delete()
                return false
            }
            // mux's own Boolean becomes the result; a muxer exception lands in the catch below,
            // which deletes dest.
            mux(video, encoded, dest)
        } catch (e: Exception) {
            Log.e(TAG, "mux failed: ${e.message}", e)
            dest.delete()
            false
        }
    }

    /**
     * The low byte is masked to unsigned and the high byte keeps its sign when shifted. For
     * example, bytes 0x34, 0xFF give 0xFF34, which is -204. An odd trailing byte is dropped, since
     * the array holds size / 2 samples.
     */
    private fun readPcm(pcm: File): ShortArray {
        val bytes = pcm.readBytes()
        val out = ShortArray(bytes.size / 2)
        var i = 0
        var j = 0
        while (i < out.size) {
            out[i] = ((bytes[j].toInt() and 0xff) or (bytes[j + 1].toInt() shl 8)).toShort()
            i++
            j += 2
        }
        return out
    }

    /** Crude linear resample. */
    private fun resample(src: ShortArray, fromRate: Int, toRate: Int): ShortArray {
        if (src.isEmpty()) return src
        // The product is taken in Long because size × 44,100 passes Int range beyond about 48,700
        // samples, roughly three seconds of 16 kHz audio; 16,000 samples give 44,100.
        val outLen = ((src.size.toLong() * toRate) / fromRate).toInt().coerceAtLeast(1)
        val out = ShortArray(outLen)
        for (i in 0 until outLen) {
            val srcPos = i.toDouble() * fromRate / toRate
            val idx = srcPos.toInt().coerceIn(0, src.size - 1)
            val frac = srcPos - idx
            val a = src[idx]
            val b = src[(idx + 1).coerceAtMost(src.size - 1)]
            out[i] = (a * (1.0 - frac) + b * frac).toInt().toShort()
        }
        return out
    }

    /**
     * Pairs the encoder's output format, which mux passes to addTrack, with the frames in the
     * order the encoder produced them.
     */
    private data class Encoded(val format: MediaFormat, val frames: List<Frame>)

    /**
     * pts is in microseconds; flags holds only the key-frame bit.
     */
    private data class Frame(val data: ByteArray, val pts: Long, val flags: Int)

    /** AAC-encode mono PCM at [sampleRate] Hz into encoded frames. */
    private fun encode(samples: ShortArray, sampleRate: Int): Encoded? {
        /**
         * Re-serializes the samples into the same little-endian byte layout readPcm decoded,
         * because the codec is fed raw bytes.
         */
        val bytes = ByteArray(samples.size shl 1)
        var k = 0
        samples.forEach { s ->
            bytes[k++] = (s.toInt() and 0xff).toByte()
            bytes[k++] = ((s.toInt() shr 8) and 0xff).toByte()
        }

        val codec = try {
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        } catch (e: Exception) {
            Log.w(TAG, "no aac encoder", e)
            return null
        }
        try {
            val fmt = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1,
            ).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                setInteger(MediaFormat.KEY_BIT_RATE, if (sampleRate >= 44_100) 96_000 else 64_000)
                // The input size is capped at 16 KiB, so each input buffer takes at most its
                // remaining capacity from the byte array.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
                setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_MONO)
            }
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val out = mutableListOf<Frame>()
            var offset = 0
            var sentEos = false
            var gotEos = false
            val info = MediaCodec.BufferInfo()
            // The whole encode is bounded by 8 s of wall time. If end-of-stream never arrives, the
            // loop stops and any frames collected so far are still returned, provided an output
            // format was seen.
            val deadline = System.nanoTime() + 8_000_000_000L
            var outputFormat: MediaFormat? = null

            // Input feeding and output draining alternate, each with a 10 ms timeout, so output is
            // drained while input is still being fed.
            while (!gotEos && System.nanoTime() < deadline) {
                if (!sentEos) {
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val buf = codec.getInputBuffer(inIdx) ?: continue
                        buf.clear()
                        val toCopy = minOf(buf.remaining(), bytes.size - offset)
                        // Align to 2 bytes so each PCM16 sample is whole.
                        val aligned = if (toCopy % 2 == 0) toCopy else toCopy - 1
                        // End-of-stream rides on the buffer carrying the last bytes, or on an
                        // empty buffer when none remain. For example, with 20,000 bytes and
                        // 16,384-byte buffers, the second buffer carries 3,616 bytes and the flag.
                        val isEos = aligned <= 0 || offset + aligned >= bytes.size
                        if (aligned > 0) {
                            buf.put(bytes, offset, aligned)
                        }
                        // Timestamp from the samples already queued: at offset 16,384 that is
                        // 8,192 samples, which is 512,000 µs at 16 kHz.
                        val pts = (offset / 2L) * 1_000_000L / sampleRate
                        if (isEos) sentEos = true
                        codec.queueInputBuffer(
                            inIdx, 0, aligned.coerceAtLeast(0), pts,
                            if (isEos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0,
                        )
                        offset += aligned.coerceAtLeast(0)
                    }
                }

                when (val outIdx = codec.dequeueOutputBuffer(info, 10_000)) {
                    // The format reported here carries the codec-specific data the muxer needs,
                    // which is why codec-config buffers are left out of the frames below.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> outputFormat = codec.outputFormat
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outIdx >= 0) {
                        val buf = codec.getOutputBuffer(outIdx)
                        if (buf != null && info.size > 0 && (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            val data = ByteArray(info.size)
                            buf.position(info.offset)
                            buf.limit(info.offset + info.size)
                            buf.get(data)
                            // Only the key-frame bit is kept, so end-of-stream and config flags
                            // never reach the muxer.
                            out.add(Frame(data, info.presentationTimeUs, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME))
                        }
                        // End-of-stream is detected even on an empty buffer that was not stored as
                        // a frame.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) gotEos = true
                        codec.releaseOutputBuffer(outIdx, false)
                    }
                }
            }

            val f = outputFormat
            // Null when no format or no frames came out; attach then tries the next rate.
            if (f == null || out.isEmpty()) return null
            Log.i(TAG, "encoded ${out.size} audio frames at $sampleRate")
            return Encoded(f, out)
        } catch (e: Exception) {
            Log.w(TAG, "encode ${sampleRate} failed: ${e.message}")
            return null
        } finally {
            // Runs on every exit, including early returns. Errors from stop are swallowed so that
            // release still happens.
            try { codec.stop() } catch (_: Exception) {}
            codec.release()
        }
    }

    /**
     * Only the first track whose MIME starts with "video/" is copied; any other source track,
     * including audio, is dropped. Returns false when there is no such track.
     */
    private fun mux(video: File, audio: Encoded, dest: File): Boolean {
        val extractor = MediaExtractor().apply { setDataSource(video.absolutePath) }
        var videoIdx = -1
        var videoFormat: MediaFormat? = null
        val trackCount = extractor.trackCount
        for (i in 0 until trackCount) {
            val f = extractor.getTrackFormat(i)
            val mime = f.getString(MediaFormat.KEY_MIME).orEmpty()
            if (mime.startsWith("video/")) {
                videoIdx = i
                videoFormat = f
                break
            }
        }
        if (videoIdx < 0) {
            extractor.release()
            return false
        }
        extractor.selectTrack(videoIdx)
        // The source rotation is re-applied through setOrientationHint so the output keeps the
        // recorded orientation.
        val rotation = if (videoFormat!!.containsKey(MediaFormat.KEY_ROTATION)) {
            videoFormat.getInteger(MediaFormat.KEY_ROTATION)
        } else 0

        val muxer = MediaMuxer(dest.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            if (rotation != 0) muxer.setOrientationHint(rotation)
            // Both tracks must be added before start, since MediaMuxer accepts no new tracks
            // afterwards.
            val videoTrack = muxer.addTrack(videoFormat)
            val audioTrack = muxer.addTrack(audio.format)
            muxer.start()

            // Copy video samples first, then the encoded audio frames.
            val maxInput = if (videoFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE))
                // The read buffer is sized from the track's max input size, or 1 MiB if absent,
                // clamped to 256 KiB–4 MiB. A reported 100 KiB becomes 256 KiB.
                videoFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
            val buf = ByteBuffer.allocate(maxInput.coerceIn(256 * 1024, 4 * 1024 * 1024))
            val info = MediaCodec.BufferInfo()
            var videoFrames = 0
            var videoBase = -1L
            while (true) {
                buf.clear()
                val size = extractor.readSampleData(buf, 0)
                // A negative size means the selected track is exhausted. Samples with a negative
                // time are skipped but still advanced past.
                if (size < 0) break
                val pts = extractor.sampleTime
                if (pts >= 0) {
                    // The first sample time becomes the base, so video starts at 0 like the audio
                    // frames; a first sample at 33,366 µs is written at 0.
                    if (videoBase < 0) videoBase = pts
                    buf.position(0)
                    info.offset = 0
                    info.size = size
                    info.presentationTimeUs = pts - videoBase
                    info.flags = extractor.sampleFlags
                    muxer.writeSampleData(videoTrack, buf, info)
                    videoFrames++
                }
                extractor.advance()
            }
            extractor.release()

            // Audio is written after all video rather than interleaved, and negative timestamps
            // are clamped to 0.
            for (f in audio.frames) {
                val frameBuf = ByteBuffer.wrap(f.data)
                info.offset = 0
                info.size = f.data.size
                info.presentationTimeUs = f.pts.coerceAtLeast(0L)
                info.flags = f.flags
                muxer.writeSampleData(audioTrack, frameBuf, info)
            }

            muxer.stop()
            muxer.release()
            // Success needs at least one copied video sample and a non-empty file; stop has
            // already finalized the file before its length is read.
            val ok = videoFrames > 0 && dest.length() > 0
            Log.i(TAG, "mux videoFrames=$videoFrames bytes=${dest.length()} ok=$ok")
            if (!ok) dest.delete()
            return ok
        } catch (e: Exception) {
            // A failed copy or stop() still frees the extractor and the muxer, which closes dest.
            extractor.release()
            try { muxer.stop() } catch (_: Exception) {}
            muxer.release()
            throw e
        }
    }
}
