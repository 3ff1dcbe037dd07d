// Stand-in for Bugtags (com.bugtags.library), not served: keeps the invocation mode, reports nothing.
package com.bugtags.library;

public class Bugtags {
    private static int invocationEvent;

    public static int currentInvocationEvent() {
        return invocationEvent;
    }

    public static void setInvocationEvent(int event) {
        invocationEvent = event;
    }

    /**
     * Keeps nothing, unlike Bugtags, which attaches this key and value to the reports it sends.
     */
    public static void setUserData(String key, String value) {
    }
}
