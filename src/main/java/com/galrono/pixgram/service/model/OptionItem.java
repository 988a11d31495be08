/*
 * Plain value holder for one option entry: an id, the text used as its icon, a display name, and a
 * shown flag that starts false and is the only mutable field.
 */
package com.galrono.pixgram.service.model;

public class OptionItem {

    private int id;
    private String iconText;
    private String name;
    private boolean shown = false;

    public OptionItem(int id, String icon, String name) {
        this.id = id;
        this.iconText = icon;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getIconText() {
        return iconText;
    }

    public String getName() {
        return name;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    public boolean isShown() {
        return this.shown;
    }

}
