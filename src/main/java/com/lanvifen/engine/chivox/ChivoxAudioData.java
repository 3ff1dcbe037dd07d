/*
 * Describes the recorded audio format for a request: container type, channel count, bytes per
 * sample and sample rate.
 */
package com.lanvifen.engine.chivox;

public class ChivoxAudioData {
    
    public String audioType;
    public int channel;
    public int sampleBytes;
    public int sampleRate;
    
    public ChivoxAudioData(String audioType, int channel, int sampleBytes, int sampleRate) {
        this.audioType = audioType;
        this.channel = channel;
        this.sampleBytes = sampleBytes;
        this.sampleRate = sampleRate;
    }
}
