package com.bramenia.jira.validator;

/**
 * Whether a check or an operation succeeded, with a message that says what happened.
 */
public class Result {

    private final boolean result;
    private final String message;

    public Result(boolean result, String message) {
        this.result = result;
        this.message = message;
    }

    public boolean getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // Gives "true: <message>" or "false: <message>"; a null message prints as "null".
        return result + ": " + message;
    }
}
