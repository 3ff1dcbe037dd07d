/*
 * Forwards page appear and disappear events for an activity to the shared ActivityPageTracker, so
 * callers need no tracker reference.
 */
package com.ut.mini;

import android.app.Activity;

public class PageTrackingHelper
{
    public static void pageDisappear(Activity pageInstanceToBeDisappeared)
    {
        ActivityPageTracker.getInstance().pageDisappear(pageInstanceToBeDisappeared);
    }
    
    public static void pageAppear(Activity pageInstance)
    {
        ActivityPageTracker.getInstance().pageAppear(pageInstance);
    }
}
