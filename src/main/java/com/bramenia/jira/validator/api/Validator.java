package com.bramenia.jira.validator.api;

import com.bramenia.jira.validator.Result;

/**
 * Checks an entity before it is created or updated.
 */
public interface Validator<T> {

    /**
     * @param input Entity to validate
     * @return <code>Result.isValid() == true</code> if entity is correct and could be persisted
     */
    Result validateCreateOrUpdate(T input);
}
