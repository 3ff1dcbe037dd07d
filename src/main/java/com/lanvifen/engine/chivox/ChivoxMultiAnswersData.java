/*
 * Request body for multiple-answer scoring. It holds the core type and the list of accepted
 * answers, each wrapped as {text} under refText.lm, with the audio URL attached, rank 100 and
 * precision 1. This is the refText.lm array shape that ChivoxJsonParser reads back from
 * params.request.
 */
package com.lanvifen.engine.chivox;

import java.util.ArrayList;
import java.util.List;

public class ChivoxMultiAnswersData extends ChivoxDataBase {
    public MultiReq request;

    private class MultiReq {
        public String coreType;
        public RefText refText;
        public int attachAudioUrl;
        public int rank;
        public float precision;

        public MultiReq(String coreType, List<String> answers) {
            this.coreType = coreType;
            this.refText = new RefText(answers);
            this.attachAudioUrl = 1;
            this.rank = 100;
            this.precision = 1f;
        }
    }

    private class RefText {
        public List<Answer> lm = new ArrayList<>();

        public RefText(List<String> answers) {
            // A null answer list gives an empty lm list rather than null.
            if (answers != null) {
                for (String text : answers) {
                    lm.add(new Answer(text));
                }
            }
        }
    }

    private class Answer {
        public String text;

        public Answer(String text) {
            this.text = text;
        }
    }

    public ChivoxMultiAnswersData(String uid, String coreType, List<String> answers) {
        super(uid);
        request = new MultiReq(coreType, answers);
    }
}
