/*
 * Start offset and length that a stress or tone marker carries as its Position.
 */
package com.lanvifen.engine.altemex;

public class AltemexPosition {

    public int Start;
    public int Length;

    public AltemexPosition(int start, int length) {
        this.Start = start;
        this.Length = length;
    }
}
