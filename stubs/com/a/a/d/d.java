// Stand-in for Android-PickerView's OnOptionsSelectListener (obfuscated com.a.a.d.d as the app names it), not served:
// receives the chosen position of each wheel (-1 for a wheel without items).
package com.a.a.d;

import android.view.View;

public interface d {
    void a(int options1, int options2, int options3, View v);
}
