/*
 * Result of a background task: optional data, a success flag that defaults to true, and a message
 * that defaults to empty.
 */
package com.galrono.task;

public class TaskResult {
    Object data = null;
    boolean success = true;
    String message = "";

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
