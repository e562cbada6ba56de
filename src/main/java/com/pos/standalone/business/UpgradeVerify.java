package com.pos.standalone.business;

/**
 * 升级包下载后的完整度 / 真实性校验（纯逻辑，便于单测）。
 *
 * 校验项：
 *  1. 字节数：识别残缺下载；
 *  2. 能否解析出 versionCode：识别非 APK 文件；
 *  3. versionCode 与期望版本一致。
 */
public final class UpgradeVerify {

    public static final int OK = 0;
    /** 字节数不对：残缺下载、HTTP 中途断开。 */
    public static final int ERR_SHORT = 1;
    /** 文件解析不成 APK（腐坏 / 返回的不是安装包）。 */
    public static final int ERR_NOT_APK = 2;
    /** 版本号与期望安装的版本不一致。 */
    public static final int ERR_VERSION = 3;

    /** 校验失败时的下载尝试总次数。 */
    public static final int MAX_ATTEMPTS = 2;

    private UpgradeVerify() { }

    /**
     * 字节数闸门 + 版本号闸门（纯逻辑）。
     *
     * @param downloaded 实际下载到磁盘的字节数
     * @param total      服务端声明的包大小；&lt;=0 视为未知，跳过字节核验
     * @param apkVersionCode 下载到的 APK 解析出的 versionCode；&lt;=0 视为不是有效 APK
     * @param expectedVersionCode 期望安装的版本号；&lt;=0 视为未知，跳过核验
     */
    public static int verify(long downloaded, long total, int apkVersionCode, int expectedVersionCode) {
        // Zero bytes is always short, even when the declared size is unknown.
        if (downloaded <= 0) return ERR_SHORT;
        // Only an exact match passes, so a file larger than declared is also ERR_SHORT.
        if (total > 0 && downloaded != total) return ERR_SHORT;
        // Size is checked before the version, so a truncated file reports ERR_SHORT rather than
        // ERR_NOT_APK.
        if (apkVersionCode <= 0) return ERR_NOT_APK;
        if (expectedVersionCode > 0 && apkVersionCode != expectedVersionCode) return ERR_VERSION;
        return OK;
    }

    /** 错误原因中文，供重试日志 / 用户提示。 */
    public static String reason(int code) {
        switch (code) {
            case ERR_SHORT:
                return "升级包下载不完整（可能网络中断）";
            case ERR_NOT_APK:
                return "下载到的文件不是有效的升级包";
            case ERR_VERSION:
                return "升级包与检测到的新版本不一致（服务端可能还在同步）";
            default:
                // OK and unknown codes give an empty string.
                return "";
        }
    }

    /** 当前尝试后是否值得再下一次。 */
    public static boolean shouldRetry(int attempt) {
        // attempt counts attempts already made; with MAX_ATTEMPTS 2, attempt 1 gives true and
        // attempt 2 gives false.
        return attempt < MAX_ATTEMPTS;
    }
}
