/*
 * Last-in, first-out list of StackAction objects. Every method is synchronized on the stack, so
 * pushes and pops from different threads don't interleave. peek and pop return null instead of
 * throwing when nothing has been pushed.
 */
package com.galrono.mediapicker.service.action;

import java.util.ArrayList;

/**
 * Stack of actions handed between screens. A screen pushes an action before starting another
 * screen; the target reads the top action's parameters and writes its result there, and the
 * pushing screen reads the result and pops the action when it resumes.
 */
public class ActionStack {

    private final ArrayList<StackAction> actions = new ArrayList<>();

    public synchronized void push(StackAction action) {
        actions.add(action);
    }

    // the top action, or null when the stack is empty
    public synchronized StackAction peek() {
        return actions.isEmpty() ? null : actions.get(actions.size() - 1);
    }

    // removes and returns the top action, or null when the stack is empty
    public synchronized StackAction pop() {
        return actions.isEmpty() ? null : actions.remove(actions.size() - 1);
    }

}
