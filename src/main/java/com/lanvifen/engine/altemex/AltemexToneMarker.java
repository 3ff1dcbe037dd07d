/*
 * Tone entry for the AltemexData Markers list, with Type fixed to "Tone", a position, and the
 * source marker's value.
 */
package com.lanvifen.engine.altemex;

public class AltemexToneMarker {
    public AltemexPosition Position;
    // {"Type":"Tone","Position":{"Start":00,"Length":4},"Value":1}
    public String Type = "Tone";
    public int Value;

    public AltemexToneMarker(int start, int length, int value) {
        Position = new AltemexPosition(start, length);
        Value = value;
    }
}
