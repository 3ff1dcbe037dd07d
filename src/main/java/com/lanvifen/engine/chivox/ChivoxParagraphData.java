/*
 * Request body for paragraph scoring. Like the multiple-answer request, but refText.lm is the
 * single text string, the shape addRefText in ChivoxJsonParser accepts when lm is a string.
 */
package com.lanvifen.engine.chivox;

public class ChivoxParagraphData extends ChivoxDataBase {
    public ParagraphReq request;

    private class ParagraphReq {
        public String coreType;
        public RefText refText;
        public int attachAudioUrl;
        public int rank;
        public float precision;

        public ParagraphReq(String coreType, String text) {
            this.coreType = coreType;
            this.refText = new RefText(text);
            this.attachAudioUrl = 1;
            this.rank = 100;
            this.precision = 1f;
        }
    }

    private class RefText {
        public String lm;

        public RefText(String lm) {
            this.lm = lm;
        }
    }

    public ChivoxParagraphData(String uid, String coreType, String text) {
        super(uid);
        request = new ParagraphReq(coreType, text);
    }
}
