/*
 * Sentence-stress entry for the AltemexData Markers list; its Type is fixed to "SentenceStress"
 * and it carries only a position, no value.
 */
package com.lanvifen.engine.altemex;

public class AltemexStressMarker {
    public AltemexPosition Position;
    public String Type = "SentenceStress";
    /*{
        "Type": "SentenceStress",
            "Position": {
        "Start": 28,
                "Length": 2

        }
    }*/

    public AltemexStressMarker(int start, int length) {
        Position = new AltemexPosition(start, length);
    }
}
