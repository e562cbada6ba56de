/*
 * Immutable holder that keeps a local call's status, body and content type together.
 */
package com.pos.standalone.cloud;

/** 一次本机接口调用的结果：HTTP 状态、响应体、Content-Type。 */
public final class LocalResult {
    public final int status;
    public final String body;
    public final String contentType;

    public LocalResult(int status, String body, String contentType) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
    }
}
