// Stand-in for com.kennyc:bottomsheet (Kennyc1012/BottomSheet 2.x), not served: a small working bottom sheet,
// a dialog at the bottom of the screen listing the menu resource's items; a tap calls the listener with the item.
package com.kennyc.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomSheet extends Dialog {

    /**
     * This stub never produces it, since its sheet cannot be swiped away as the library's can.
     */
    public static final int DISMISS_EVENT_SWIPE = -2;
    public static final int DISMISS_EVENT_MANUAL = -1;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 0;

    private final List<MenuItem> items = new ArrayList<>();
    private final BottomSheetListener listener;
    /**
     * It stays MANUAL for back-key and outside-tap dismissals. A row tap sets ITEM_SELECTED before
     * calling dismiss(), so onSheetDismissed reports the selection.
     */
    private int dismissEvent = DISMISS_EVENT_MANUAL;

    private BottomSheet(Builder builder) {
        super(builder.context, builder.styleRes);
        this.listener = builder.listener;
        setCancelable(builder.cancelable);
        Menu menu = builder.menu;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
            }
        }
        Context context = getContext();
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        for (final MenuItem item : items) {
            // Rows show only the title text, while the library's rows also show item icons.
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setPadding(pad, pad, pad, pad);
            row.setEnabled(item.isEnabled());
            if (builder.typeface != null) row.setTypeface(builder.typeface);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                    if (listener != null) listener.onSheetItemSelected(BottomSheet.this, item);
                    dismiss();
                }
            });
            list.addView(row);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(scroll);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (listener != null) listener.onSheetShown(BottomSheet.this);
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null) listener.onSheetDismissed(BottomSheet.this, dismissEvent);
            }
        });
    }

    public static class Builder {
        private final Context context;
        private final int styleRes;
        private Menu menu;
        private Typeface typeface;
        private boolean cancelable = true;
        private BottomSheetListener listener;

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int styleRes) {
            this.context = context;
            this.styleRes = styleRes;
        }

        public Builder setSheet(int menuRes) {
            PopupMenu popup = new PopupMenu(context, new View(context));
            new MenuInflater(context).inflate(menuRes, popup.getMenu());
            this.menu = popup.getMenu();
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(this);
        }

        public BottomSheet show() {
            BottomSheet sheet = create();
            sheet.show();
            return sheet;
        }
    }
}
