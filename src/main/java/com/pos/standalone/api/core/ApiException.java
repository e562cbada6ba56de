/*
 * Carries an HTTP status and a business code along with the message. The static factories pair
 * each common status with its ApiResponse code constant.
 */
package com.pos.standalone.api.core;

/** 接口错误：HTTP 状态 + 业务 code + 提示信息；由 ApiServer 转成统一响应体。 */
public class ApiException extends RuntimeException {

    /**
     * HTTP status code, for example 404 from notFound.
     */
    public final int status;
    public final String code;

    public ApiException(int status, String code, String message) {
        super(message);
        this.status = status;
        this.code = code;
    }

    /**
     * Each factory fixes the status and code pair; only the message varies, except noPermission,
     * which also fixes the message.
     */
    public static ApiException badRequest(String message) {
        return new ApiException(400, ApiResponse.BAD_REQUEST, message);
    }

    public static ApiException unauthorized(String message) {
        return new ApiException(401, ApiResponse.UNAUTHORIZED, message);
    }

    public static ApiException noPermission() {
        return new ApiException(403, ApiResponse.NO_PERMISSION, "无权限");
    }

    public static ApiException notFound(String message) {
        return new ApiException(404, ApiResponse.NOT_FOUND, message);
    }

    public static ApiException conflict(String message) {
        return new ApiException(409, ApiResponse.CONFLICT, message);
    }

    public static ApiException locked(String message) {
        return new ApiException(423, ApiResponse.LOCKED, message);
    }
}
