/*
 * Holds the recording and scoring configuration that RecorderWrapper reads. It covers the
 * per-category engine codes in whichSDK, the timeout, the VAD silence times and the score-adjust
 * factors. The constructor supplies defaults for most fields, while whichSDK stays null and
 * timeouts stays 0 unless they are assigned.
 */
package com.lanvifen.scansheet.utils.recorderutil;

public class SoundEngineCfgEntity {
    /**
     * Each field is a two-digit code: the tens digit 3 selects the kSkegn engine and any other
     * value kSingSound; the units digit 1 means offline and any other value online.
     */
    public static class SoundEngineSetting {
        public int word;
        public int sentence;
        public int paragraph;
        public int multiAnswer;
    }

    public SoundEngineSetting whichSDK;

    public int timeouts;//评测超时
    public int max_speechErrorNum;//录音失败最大次数
    public int show_score;//分数展示
    public int vadBeforeMs;//开头静音参数
    public int vadAfterMs;//结尾静音参数
    public float scoreAdjust;//分数调整系数
    public boolean isRaceSpokenOffline;// 抢答题型是否为离线模式

    public ScoreAdjusts scoreAdjusts;
    public Smart smart;

    public SoundEngineCfgEntity() {
        max_speechErrorNum = 5;
        show_score = 0;
        vadBeforeMs = 3000;
        vadAfterMs = 3000;
        scoreAdjust = 1.6F;
        scoreAdjusts = new ScoreAdjusts();
        smart = new Smart();
    }

    /**
     * Non-static inner class, so an instance needs an enclosing SoundEngineCfgEntity.
     */
    public class ScoreAdjusts {
        public float primary = 1.6F;
        public float middle = 1.6F;
        public float high = 1.6F;

    }

    public class Smart {
        public Week one;
        public Week two;
        public Week three;
        public Week four;

        public Week getOne() {
            return one;
        }

        public void setOne(Week one) {
            this.one = one;

        }

    }

    public class Week {
        public int start;
        public int end;

        /**
         * Only end is set here; start stays 0 until setStart is called.
         */
        public Week(int end) {
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }
    }

    public int getMax_speechErrorNum() {
        return max_speechErrorNum;
    }

    public int getShow_score() {
        return show_score;
    }

    public ScoreAdjusts getScoreAdjusts() {
        return scoreAdjusts;
    }

    public Smart getSmart() {
        return smart;
    }


}
