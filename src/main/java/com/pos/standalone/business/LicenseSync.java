/*
 * Compares the license server's status for this machine with the local license and picks one of
 * three actions: activate, revoke or leave unchanged. syncOnce fetches the remote status and
 * passes it to decide. It then activates or revokes through the repository, or otherwise only
 * copies a changed phone number. Any repository exception is caught and reported as false, and
 * true means local data was changed. The class is static-only and keeps no state.
 */
package com.pos.standalone.business;

import com.pos.standalone.data.model.LicenseInfo;
import com.pos.standalone.data.model.RemoteLicenseInfo;
import com.pos.standalone.data.repository.LicenseRepository;

/**
 * 远程“已批准/未批准”状态 ⇄ 本地授权配置 的同步决策。
 * 仅在远程明确返回“已生效”时激活；其它情况一律不动本地（不误撤销、不覆盖试用）。
 */
public final class LicenseSync {

    /** 需要激活/同步到本地 */
    public static final String ACTIVATE = "ACTIVATE";
    /** 远程明确吊销，应清除本地授权 */
    public static final String REVOKE = "REVOKE";
    /** 不变（保持试用，或本地已与远程一致） */
    public static final String NONE = "NONE";

    /**
     * @param local  本地授权（为空表示尚未激活）
     * @param remote 授权服务器返回的机器码状态（为空表示无远程状态）
     */
    public static String decide(LicenseInfo local, RemoteLicenseInfo remote) {
        if (remote == null) return NONE;                       // 无远程状态：保持试用，不误撤销
        // Revocation is checked before approval, so a revoked status wins whatever the local state
        // is.
        if (remote.revoked()) return REVOKE;                   // 远程明确吊销
        if (!remote.approvedWithCode()) return NONE;           // 未批准/无授权码：不动本地
        if (local == null) return ACTIVATE;                    // 远程已批准但本地未激活 → 自动同步
        // Activates again when the remote kind, expiry or device count differs from the local
        // license.
        if (!sameTerm(local, remote)) return ACTIVATE;         // 授权码已变更/续期 → 更新
        return NONE;
    }

    /** 执行一次同步。repo 任一操作抛错都吞掉，返回是否改了本地数据。 */
    public static boolean syncOnce(LicenseRepository repo, LicenseInfo local) {
        // Uses the server address stored locally, or the built-in default when it is blank.
        return syncOnce(repo, resolveServerUrl(local), local);
    }

    /** 指定授权服务器地址的同步 */
    public static boolean syncOnce(LicenseRepository repo, String serverUrl, LicenseInfo local) {
        // Without a machine code there is nothing to query, so no network call is made.
        if (repo == null || local == null || blank(local.machineCode)) return false;
        RemoteLicenseInfo remote;
        try {
            remote = repo.remoteStatus(serverUrl, local.machineCode);
        } catch (Exception e) {
            return false;                                      // 网络/解析异常：静默，不影响试用
        }
        String action = decide(local, remote);
        try {
            if (ACTIVATE.equals(action)) {
                // The phone sync result is ignored, so activation returns true either way.
                repo.activate(remote.licenseCode);
                syncPhone(repo, local, remote);   // 同步服务器端的联系电话
                return true;
            }
            if (REVOKE.equals(action)) { repo.remoteRevoke(local.machineCode, remote.message); return true; }
        } catch (Exception e) {
            return false;                                      // 本地写失败：吞掉
        }
        // 授权一致：号码不同才更新，否则无变化
        try {
            // This point is reached only when decide returned NONE.
            return syncPhone(repo, local, remote);
        } catch (Exception e) {
            return false;
        }
    }

    /** 授权服务器地址：优先本地已填的，否则用内置默认 */
    public static String resolveServerUrl(LicenseInfo local) {
        if (local != null && local.serverUrl != null && !local.serverUrl.trim().isEmpty()) {
            return local.serverUrl.trim();
        }
        return "http://license.example";
    }

    /** 当服务器端保存了新号码时写回本地 */
    private static boolean syncPhone(LicenseRepository repo, LicenseInfo local, RemoteLicenseInfo remote) {
        // Only an approved response carrying a code may change the local phone.
        if (!remote.approvedWithCode()) return false;
        String remotePhone = digits(remote.phone);
        // Only the digits are compared, so "010-1234" and "0101234" count as equal. A blank remote
        // phone never clears the local one.
        if (!remotePhone.isEmpty() && !remotePhone.equals(digits(local.phone))) {
            // The local shop name is kept, and only the phone is taken from the server.
            repo.saveShopInfo(local.shopName, remotePhone);
            return true;
        }
        return false;
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static boolean sameTerm(LicenseInfo local, RemoteLicenseInfo remote) {
        // An unlicensed local copy never matches, which leads to ACTIVATE.
        if (!local.licensed()) return false;
        if ("PERPETUAL".equals(remote.kind)) {
            if (!local.perpetual) return false;
        } else {
            if (local.perpetual) return false;
            // A timed license must have exactly the same expiry value.
            if (remote.expireAt == null || !remote.expireAt.equals(local.expireAt)) return false;
        }
        // A remote device count below 1 is not compared.
        return remote.siteDevices < 1 || local.siteDevices == remote.siteDevices;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    private LicenseSync() {}
}
