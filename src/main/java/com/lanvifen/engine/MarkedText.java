package com.lanvifen.engine;

import java.util.ArrayList;

/**
 * 带重音/声调标记的评测文本: "(s:N)" / "(t:N)" 标签解析后的句子与标记.
 * RecordEngine extends it, so RecordEngine.Sentence / RecordEngine.Marker are these same classes.
 */
public class MarkedText {

    public static class Marker {
        public int value;
        public int offset;
        public int length;
    }

    public static class Sentence {
        public String text;
        public ArrayList<Marker> stressMarks;
        public ArrayList<Marker> toneMarks;

        public Sentence(String text) {
            this.text = text;
            stressMarks = new ArrayList<>();
            toneMarks = new ArrayList<>();
        }
    }
}
