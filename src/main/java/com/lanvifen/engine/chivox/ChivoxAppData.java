/*
 * Holds the user id that ChivoxDataBase places in each request.
 */
package com.lanvifen.engine.chivox;

public class ChivoxAppData {
    
    public String userId;
    
    public ChivoxAppData(String userId) {
        this.userId = userId;
    }
}
