/*
 * Carries data between two screens through ActionStack. Both screens are stored as class names, so
 * matchesActivity and isOwnedBy compare an activity's class name, and a new instance of the same
 * activity still counts; a null activity or an unset class never matches. The public fields are
 * read and written directly, and complete clears them so the entry no longer holds the edited
 * object or the bundles.
 */
package com.galrono.mediapicker.service.action;

import android.app.Activity;
import android.os.Bundle;

/**
 * One entry of the ActionStack: the screen that pushed it (matched by class, so a recreated
 * activity still matches), the screen it is meant for, the object being edited, the input
 * parameters for the target screen and the result the target writes back.
 */
public class StackAction {

    private String activityClass;
    private String targetClass;

    // the object the pushing screen edits, kept so the result can be applied to it
    public Object preProcessing;
    // input for the target screen
    public Bundle parameters;
    // written by the target screen, null when it finished without a result
    public Bundle result;

    public void setActivity(Activity activity) {
        // Passing null clears the stored class, after which matchesActivity returns false for
        // every activity.
        this.activityClass = activity == null ? null : activity.getClass().getName();
    }

    public void setTargetClass(Class<?> target) {
        this.targetClass = target == null ? null : target.getName();
    }

    public void setPreProcessing(Object preProcessing) {
        this.preProcessing = preProcessing;
    }

    // true when the activity is the screen this action was pushed for (the target)
    public boolean isOwnedBy(Activity activity) {
        return activity != null && targetClass != null && targetClass.equals(activity.getClass().getName());
    }

    // true when the activity is the screen that pushed this action
    public boolean matchesActivity(Activity activity) {
        return activity != null && activityClass != null && activityClass.equals(activity.getClass().getName());
    }

    // drops the references once the pushing screen has handled the action
    public void complete() {
        preProcessing = null;
        parameters = null;
        result = null;
    }
}
