/*
 * One request handler per endpoint, returning its response synchronously.
 */
package com.pos.standalone.api.core;

/** 业务接口处理器：同步产出响应。 */
public interface ApiHandler {
    ApiResponse handle(ApiRequest req, ApiContext ctx) throws Exception;
}
