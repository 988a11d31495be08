// Stand-in for com.kennyc:bottomsheet (Kennyc1012/BottomSheet 2.x), not served: the listener the app's menus implement.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown(BottomSheet bottomSheet);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item);

    void onSheetDismissed(BottomSheet bottomSheet, int dismissEvent);
}
