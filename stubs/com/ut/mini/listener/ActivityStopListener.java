// Stand-in for Alibaba UT (com.ut.mini.listener), not served: the activity-stop listener UT registers.
package com.ut.mini.listener;

public class ActivityStopListener {
}
