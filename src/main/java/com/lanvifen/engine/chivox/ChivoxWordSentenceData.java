/*
 * Builds a request payload for word or sentence scoring: the constructor passes uid to
 * ChivoxDataBase and wraps coreType and refText in a SimpleReq with fixed values rubust 0,
 * attachAudioUrl 1 and rank 100.
 */
package com.lanvifen.engine.chivox;

public class ChivoxWordSentenceData extends ChivoxDataBase {
    public SimpleReq request;

    private class SimpleReq {
        public String coreType;
        public int use_contispeech;
        public int rubust;
        public String refText;
        public int attachAudioUrl;
        public String res;
        public int rank;

        public SimpleReq(String coreType, String refText, boolean disableContinuous) {
            this.coreType = coreType;
            this.rubust = 0;
            this.refText = refText;
            this.attachAudioUrl = 1;
            rank = 100;
            use_contispeech = 1;
            // use_contispeech starts at 1 and becomes 0 only when disableContinuous is true.
            if (disableContinuous) {
                use_contispeech = 0;
            }
        }
    }

    public ChivoxWordSentenceData(String uid, String coreType, String refText, boolean disableContinuous) {
        super(uid);
        request = new SimpleReq(coreType, refText, disableContinuous);
    }


}
