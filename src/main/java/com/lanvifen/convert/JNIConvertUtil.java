/*
 * Encodes an audio file readable by Java Sound into MP3 with the jump3r LAME encoder. It streams
 * PCM chunks from the input to the output file, then notifies an optional listener. The listener
 * is held in one field, set through setListener and read in convertCompleted.
 */
package com.lanvifen.convert;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * 音频转MP3
 */

public class JNIConvertUtil {

    static {
        // liblamemp3 is not shipped: convertmp3 below is served by the Java port of LAME (de.sciss:jump3r)
    }

    public void convertmp3(String wav, String mp3, int sampleRate,int channel) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(wav)); OutputStream out = new FileOutputStream(mp3)) {
            // The input format comes from the file header. The target is 16-bit signed
            // little-endian PCM at the requested rate and channel count.
            LameEncoder encoder = new LameEncoder(in.getFormat(), new AudioFormat(sampleRate, 16, channel, true, false));
            byte[] pcm = new byte[encoder.getPCMBufferSize()];
            byte[] buffer = new byte[encoder.getMP3BufferSize()];
            // Only the byte count returned by encodeBuffer is written. A read result of 0 or -1
            // ends the loop.
            for (int size = in.read(pcm); size > 0; size = in.read(pcm)) {
                out.write(buffer, 0, encoder.encodeBuffer(pcm, 0, size, buffer));
            }
            // encodeFinish flushes frames still held in the encoder.
            out.write(buffer, 0, encoder.encodeFinish(buffer));
            encoder.close();
        } catch (IOException | UnsupportedAudioFileException e) {
            e.printStackTrace();
        }
        // Errors are only printed, so the listener is notified after both success and failure.
        convertCompleted();
    }

    private onConvertListener listener;

    public void convertCompleted() {
        if (listener != null) {
            listener.convertFinished();
        }
    }

    public void setListener(onConvertListener listener) {
        this.listener = listener;
    }

    public interface onConvertListener {
        void convertFinished();
    }
}
