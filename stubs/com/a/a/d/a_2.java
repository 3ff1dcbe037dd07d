// Stand-in for Android-PickerView's CustomListener (obfuscated com.a.a.d.a_2 as the app names it), not served:
// given the inflated custom top layout of the picker, to wire its buttons.
package com.a.a.d;

import android.view.View;

public interface a_2 {
    void a(View v);
}
