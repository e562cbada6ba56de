/*
 * Immutable response value carrying an HTTP status, a string result code, optional JSON data and a
 * message; factory methods build success and error forms, including one from an ApiException.
 */
package com.pos.standalone.api.core;

import com.google.gson.JsonElement;

/**
 * 统一响应体：HTTP 状态、code、data 与 message。
 */
public class ApiResponse {

    /**
     * Result codes are independent of httpStatus; each caller chooses the pairing, for example
     * error(404, NOT_FOUND, msg).
     */
    public static final String OK = "OK";
    public static final String BAD_REQUEST = "BAD_REQUEST";
    public static final String UNAUTHORIZED = "UNAUTHORIZED";
    public static final String NO_PERMISSION = "NO_PERMISSION";
    public static final String NOT_FOUND = "NOT_FOUND";
    public static final String METHOD_NOT_ALLOWED = "METHOD_NOT_ALLOWED";
    public static final String CONFLICT = "CONFLICT";
    public static final String LOCKED = "LOCKED";
    public static final String SERVER_ERROR = "SERVER_ERROR";

    public final int httpStatus;
    public final String code;
    public final JsonElement data;
    public final String message;

    public ApiResponse(int httpStatus, String code, JsonElement data, String message) {
        this.httpStatus = httpStatus;
        this.code = code;
        this.data = data;
        // A null message becomes an empty string, so message is never null.
        this.message = message == null ? "" : message;
    }

    public static ApiResponse ok(JsonElement data) {
        return new ApiResponse(200, OK, data, "");
    }

    public static ApiResponse ok() {
        // Success without a body: status 200, code OK, data null.
        return ok(null);
    }

    public static ApiResponse error(int status, String code, String message) {
        // Error responses never carry data.
        return new ApiResponse(status, code, null, message);
    }

    public static ApiResponse from(ApiException e) {
        // Status, code and message are copied from the exception's fields and getMessage.
        return error(e.status, e.code, e.getMessage());
    }
}
