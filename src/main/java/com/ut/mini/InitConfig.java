package com.ut.mini;

import com.ut.mini.base.auth.RequestAuthentication;

/**
 * UTAnalytics's initialization configuration interface
 */
public interface InitConfig
{
    /**
     * Get the request authentication implementation instance.
     * <br/>
     * @return Returns the authentication interface implementation instance.
     */
    public RequestAuthentication getRequestAuthentication();
    
    /**
     * Get the application version number.
     * <br/>
     * @return application version number.
     */
    public String getAppKey();
    
    /**
     * Get the application distribution channel.
     * <br/>
     * @return application's distribution channel.
     */
    public String getChannel();
    
    /**
     * Whether real-time debug logging is requested.
     * <br/>
     * @return true if real-time debug is requested.
     */
    public boolean isRealtimeDebug();
}
