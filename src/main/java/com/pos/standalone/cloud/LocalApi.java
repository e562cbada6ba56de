package com.pos.standalone.cloud;

import java.util.Map;

/**
 * 把经中转传来的 HTTP 请求原样转发到本机接口，不解析业务。
 * <p>
 * 抽成接口：单测可注入假实现，生产用 {@link HttpLocalApi}。
 */
public interface LocalApi {

    /**
     * 转发一次本机调用。
     *
     * @param method  GET/POST/...
     * @param path    带 query 的本机路径
     * @param body    请求体（GET 可空）
     * @param headers 额外请求头，可为 null
     */
    LocalResult exchange(String method, String path, String body, Map<String, String> headers);
}
