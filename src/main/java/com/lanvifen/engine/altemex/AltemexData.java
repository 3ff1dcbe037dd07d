/*
 * Builds the reference-text payload that the engine serializes to JSON for the SDK. The String
 * constructor fills DisplayText and the stress and tone markers from the first sentence in
 * sentenceArray, and falls back to the raw text if there is none. The list constructor instead
 * builds a Grammar string: an "#enumerate" header line, then one candidate sentence per line.
 */
package com.lanvifen.engine.altemex;

import com.lanvifen.engine.RecordEngine;

import java.util.ArrayList;
import java.util.List;

public class AltemexData {

    public int Version = 1;
    public String Grammar;
    public String GrammarWeight;
    public String Language;
    public String DisplayText;
    /**
     * Holds AltemexStressMarker and AltemexToneMarker objects, hence List<Object>; it is null when
     * the object is built from a sentence list.
     */
    public List<Object> Markers;

    public AltemexData(String text, List<RecordEngine.Sentence> sentenceArray) {
        Grammar = "";
        GrammarWeight = "";
        Language = "en";
        Markers = new ArrayList<>();
        handleString(text, sentenceArray);
    }

    public AltemexData(ArrayList<String> sentence, List<RecordEngine.Sentence> sentenceArray) {
        GrammarWeight = "";
        Language = null;
        DisplayText = "";
        Markers = null;
        handleArray(sentence, sentenceArray);
    }

    private void handleString(String text, List<RecordEngine.Sentence> sentenceArray) {
        // Only the first sentence is used. Markers with a value of 0 or below are dropped; stress
        // markers keep only their position, while tone markers also keep their value.
        if (null != sentenceArray && sentenceArray.size() > 0) {
            RecordEngine.Sentence sentence = sentenceArray.get(0);
            DisplayText = sentence.text;

            // All stress markers are appended before any tone marker, so the list is grouped by
            // kind, not sorted by offset.
            for (RecordEngine.Marker marker : sentence.stressMarks) {
                if (marker.value > 0) {
                    Markers.add(new AltemexStressMarker(marker.offset, marker.length));
                }
            }
            for (RecordEngine.Marker marker : sentence.toneMarks) {
                if (marker.value > 0) {
                    Markers.add(new AltemexToneMarker(marker.offset, marker.length, marker.value));
                }
            }
        } else {
            DisplayText = text;
        }
    }

    private void handleArray(List<String> sentence, List<RecordEngine.Sentence> sentenceArray) {
        StringBuilder sb = new StringBuilder();
        sb.append("#enumerate \n");
        // When sentenceArray has entries, their texts replace the passed list entirely. For
        // example, ["a ", "b"] with no sentenceArray gives "#enumerate \na\nb\n".
        if (null != sentenceArray && sentenceArray.size() > 0) {
            for (RecordEngine.Sentence sentence1 : sentenceArray) {
                sb.append(sentence1.text).append("\n");
            }
        } else {
            // sentence must be non-null on this path, or the loop throws NullPointerException.
            for (String s : sentence)
                sb.append(s.trim()).append("\n");
        }
        Grammar = sb.toString();
    }

}
