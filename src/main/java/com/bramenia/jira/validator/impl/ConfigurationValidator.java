/*
 * Accepts every configuration map unconditionally, returning a valid result with an empty message;
 * @Named makes it discoverable for injection.
 */
package com.bramenia.jira.validator.impl;

import com.bramenia.jira.validator.Result;
import com.bramenia.jira.validator.api.Validator;

import java.util.Map;

import javax.inject.Named;

@Named
public class ConfigurationValidator implements Validator<Map<String, Object>>
{

    @Override
    public Result validateCreateOrUpdate(final Map<String, Object> input)
    {
        return new Result(true, "");
    }

}
