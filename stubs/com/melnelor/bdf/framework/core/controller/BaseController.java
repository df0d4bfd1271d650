// Stand-in for the maker's framework class of the same name, which no registry serves.
package com.melnelor.bdf.framework.core.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/** Answers with the JSON text {"success":true,"data":...}. */
public abstract class BaseController {

    @Autowired
    protected ObjectMapper objectMapper;

    protected String success() {
        return success(null);
    }

    protected String success(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("success", true);
        body.put("data", data);
        try {
            return objectMapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** With isJson, the text is put in as JSON, not as a quoted string. */
    protected String success(String text, boolean isJson) {
        if (!isJson) {
            return success(text);
        }
        try {
            return success(objectMapper.readTree(text));
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
