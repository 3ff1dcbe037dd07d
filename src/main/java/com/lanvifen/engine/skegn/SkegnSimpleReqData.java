/*
 * Holds the parameters of one scoring request in three nested parts: the user, the audio format
 * and the scoring options. The constructor fills in defaults and then adjusts them by the extend
 * flag and question type. When extend is set, the provider type becomes "native", no audio URL is
 * asked for, and age group is never set.
 */
package com.lanvifen.engine.skegn;

import com.lanvifen.engine.chivox.ChivoxRecorder;

public class SkegnSimpleReqData {
    private App app;
    private Audio audio;
    private Request request;
    private String coreProvideType;// cloud
    private int soundIntensityEnable; // 1


    public SkegnSimpleReqData(String refText, float slack, String coreType, String uid, int qType, boolean extend) {
        coreProvideType = "cloud";
        soundIntensityEnable = 1;
        app = new App(uid);
        audio = new Audio();
        request = new Request(refText, slack, coreType, qType, extend);
        // The cloud default is assigned first and then replaced, so extend alone decides the final
        // provider type.
        coreProvideType = extend ? "native" : coreProvideType;
    }


    private class App{
        private String userId;
        public App(String userId) {
            // A null user id is sent as "-1" rather than left out.
            this.userId = userId==null?"-1":userId;
        }
    }

    private class Audio{
        private String audioType; // wav
        private int channel;
        private int sampleBytes; // 2
        private int sampleRate;

        public Audio() {
            this.audioType = "wav";
            // Channel count and sample rate come from the ChivoxRecorder constants, so the
            // declared format follows that recorder's settings.
            this.channel = ChivoxRecorder.CHANNELS;
            this.sampleBytes = 2;
            this.sampleRate = ChivoxRecorder.FREQUENCY;
        }
    }

    private class Request{
        private String coreType;
        private int phoneme_output; //0
        private int attachAudioUrl; // 1
        private float slack;
        private String refText;
        private String agegroup;
        private int vad_detection;
        private int paragraph_need_word_score;
        private int qType;
        public Request(String refText, float slack, String coreType, int qType, boolean extend) {
            this.coreType = coreType;
            this.refText = refText;
            this.phoneme_output = 0;
            this.attachAudioUrl = 1;
            this.slack = slack;
            this.agegroup = null;
            this.vad_detection = 0;

            // Extended requests ask for no attached audio URL; the default is 1.
            this.attachAudioUrl = extend ? 0 : this.attachAudioUrl;
            // Question types 5, 6 and 7 are sent as 6, 7 and 5; every other type leaves qType at 0
            // and only switches on word scores (1), phoneme output (2, 4) or age group (3, 4).
            switch (qType) {
                case 1:
                    this.paragraph_need_word_score = 1;
                    break;
                case 2:
                    this.phoneme_output = 1;
                    break;
                case 3:
                    this.agegroup = extend ? null : "1";
                    break;
                case 4:
                    this.agegroup = extend ? null : "1";
                    this.phoneme_output = 1;
                    break;
                case 5:
                    this.qType = 6;
                    break;
                case 6:
                    this.qType = 7;
                    break;
                case 7:
                    this.qType = 5;
                    break;
            }

        }
    }


}
