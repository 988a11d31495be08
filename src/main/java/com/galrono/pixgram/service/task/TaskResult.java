/*
 * Mutable task outcome that starts successful with an empty message. Each addError or setError
 * call marks it failed and appends text without a separator, so errors "a" then "b" read "ab".
 */
package com.galrono.pixgram.service.task;

public class TaskResult {

    Object value = null;
    boolean success = true;
    String message = "";

    public boolean isSuccess() {
        return success;
    }

    public void addError(String errorMessage) {
        success = false;
        message += errorMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setError(String errorMessage) {
        addError(errorMessage);
    }

    public String getError() {
        return message;
    }
}
