package com.lanvifen.scansheet.b;

import android.content.Context;

public class HttpClientProvider {

    private static com.lanvifen.libxutils.a_2 instance = null;

    public static com.lanvifen.libxutils.a_2 getHttpClient(Context mContext) {
        if (instance == null) {
            synchronized (com.lanvifen.libxutils.a_2.class) {
                if (instance == null) {
                    instance = new com.lanvifen.libxutils.a_2();
                }
                instance.a(10 * 1000L);
                instance.a(60 * 1000);
                instance.b(60 * 1000);
                instance.c(2);
            }
        }
        return instance;
    }
}
