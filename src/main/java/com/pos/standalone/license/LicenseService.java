/*
 * Decides whether the POS may run by combining a stored license code, a first-run timestamp and a
 * 30-day trial. Callers initialize the timestamps and register device parts, and the machine code
 * is derived from those parts. activate verifies a code against that machine code and persists it.
 * status re-verifies the stored code on every call and falls back to trial accounting when the
 * code is missing, invalid or bound to another machine. Time checks go through effectiveNow, which
 * ratchets a stored maximum so winding the clock back cannot extend a trial or a license.
 */
package com.pos.standalone.license;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.function.LongSupplier;

/**
 * 授权与试用期核心。
 * 存储通过 {@link KvStore} 注入；时间通过 {@link LongSupplier}（毫秒时间戳）注入以便测试。
 * 防钟回拨：以历史最大时间戳为准。验签失败 = 未授权（按 30 天试用处理）。
 */
public class LicenseService {
    /** 试用天数 */
    public static final int TRIAL_DAYS = 30;

    /**
     * One day is 86,400,000 ms. It is a long so that TRIAL_DAYS * DAY_MS (2,592,000,000) is
     * computed without int overflow.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    /**
     * Keys in the injected store. Timestamps are saved as decimal epoch milliseconds in string
     * form.
     */
    public static final String K_FIRST_RUN  = "license_first_run_at";
    public static final String K_MAX_SEEN   = "license_max_seen_at";
    public static final String K_CODE       = "license_code";
    public static final String K_KIND       = "license_kind";
    public static final String K_EXPIRE     = "license_expire_at";
    public static final String K_SHOP       = "license_shop_name";
    public static final String K_PHONE      = "license_phone";
    public static final String K_APPLIED    = "license_apply_at";
    public static final String K_REVOKED    = "license_revoked";
    public static final String K_DEVICE_PARTS = "license_device_parts";

    private final KvStore kv;
    private final LongSupplier clock;
    private final String publicKeyB64;

    public LicenseService(KvStore kv, LongSupplier clock) {
        this(kv, clock, LicenseKeys.PUBLIC_KEY_B64);
    }

    public LicenseService(KvStore kv, LongSupplier clock, String publicKeyB64) {
        this.kv = kv;
        this.clock = clock;
        this.publicKeyB64 = publicKeyB64;
    }

    /** 确保首装时间与历史最大时间已记录。 */
    public void ensureInitialized() {
        long now = clock.getAsLong();
        if (isBlank(kv.get(K_FIRST_RUN))) kv.put(K_FIRST_RUN, String.valueOf(now));
        // Max-seen is seeded from the stored first-run value rather than now, so on a fresh
        // install both are equal.
        if (isBlank(kv.get(K_MAX_SEEN))) kv.put(K_MAX_SEEN, kv.get(K_FIRST_RUN));
    }

    /** 登记设备指纹分量（首次有效值写入后不可变）。 */
    public void ensureDeviceParts(String parts) {
        ensureInitialized();
        // Only the first non-blank value is written and later values are ignored, so the machine
        // code stays fixed once registered.
        if (isBlank(kv.get(K_DEVICE_PARTS)) && !isBlank(parts)) {
            kv.put(K_DEVICE_PARTS, parts);
        }
    }

    /** 本机机器码（基于登记的设备指纹分量）。 */
    public String machineCode() {
        ensureInitialized();
        // The stored parts string is passed as a one-element list, and that element is null until
        // ensureDeviceParts has stored something.
        return MachineCode.of(Arrays.asList(kv.get(K_DEVICE_PARTS)));
    }

    /** 有效当前时间（取系统时间与历史最大值的较大者，防调慢）。 */
    public long effectiveNow() {
        // This also writes to the store. For example, with a stored max of 1,000, a clock reading
        // of 900 returns 1,000, and 1,200 stores and returns 1,200. A missing or unparsable max
        // counts as 0.
        long now = clock.getAsLong();
        long maxSeen = longValue(kv.get(K_MAX_SEEN), 0L);
        if (now > maxSeen) {
            kv.put(K_MAX_SEEN, String.valueOf(now));
            return now;
        }
        return maxSeen;
    }

    /** 当前授权快照。 */
    public LicenseSnapshot status() {
        ensureInitialized();
        long now = effectiveNow();
        LicenseSnapshot snap = new LicenseSnapshot();
        snap.machineCode = machineCode();
        snap.shopName = nz(kv.get(K_SHOP));
        snap.phone = nz(kv.get(K_PHONE));
        snap.appliedAt = nz(kv.get(K_APPLIED));
        // An unparsable first-run time defaults to now, which gives zero used days and a full
        // trial.
        long firstRun = longValue(kv.get(K_FIRST_RUN), now);
        // Integer division floors the value, so 47 hours count as 1 day. The result is clamped at
        // 0 if first-run lies after now.
        snap.usedDays = (int) Math.max(0, (now - firstRun) / DAY_MS);

        // Revocation is checked before the code, so it overrides even a valid perpetual license.
        // Only a later activate resets the flag.
        if (isTrue(kv.get(K_REVOKED))) {
            snap.status = LicenseStatus.REVOKED;
            snap.message = "授权已被服务商终止，请联系服务商恢复";
            return snap;
        }

        String code = kv.get(K_CODE);
        String invalidReason = "";
        if (!isBlank(code)) {
            LicensePayload p = null;
            try {
                p = LicenseCodec.verify(code, publicKeyB64);
            } catch (LicenseException e) {
                // A verification failure is kept as a message prefix, and the flow falls through
                // to trial accounting.
                invalidReason = e.getMessage();
            }
            // A valid RESET code stored here is neither a license nor an error, so the result is
            // plain trial status with no prefix.
            if (p != null && p.isLicense()) {
                if (!MachineCode.same(p.mc, snap.machineCode)) {
                    invalidReason = "授权码与本机机器码不匹配";
                } else if (p.isPerpetual()) {
                    snap.status = LicenseStatus.LICENSED;
                    snap.perpetual = true;
                    snap.maxDevices = p.maxDevices();
                    snap.siteDevices = p.siteDevices();
                    snap.message = "已授权 · 永久使用 · 站点数 " + p.siteDevices() + " 台";
                    return snap;
                } else {
                    // endOfDay returns -1 for an unparsable date, which the exp > 0 check turns
                    // into an invalid-date reason.
                    long exp = endOfDay(p.exp);
                    if (exp > 0) {
                        // The check is inclusive, so the license works through 23:59:59 local time
                        // on its expiry day.
                        if (now <= exp) {
                            snap.status = LicenseStatus.LICENSED;
                            snap.expireAt = nz(p.exp);
                            snap.maxDevices = p.maxDevices();
                            snap.siteDevices = p.siteDevices();
                            snap.message = "已授权 · 有效期至 " + p.exp + " · 站点数 " + p.siteDevices() + " 台";
                            return snap;
                        } else {
                            snap.status = LicenseStatus.LICENSED_EXPIRED;
                            snap.expireAt = nz(p.exp);
                            snap.message = "授权已于 " + p.exp + " 到期，请联系服务商续期";
                            return snap;
                        }
                    } else {
                        invalidReason = "授权码到期日无效";
                    }
                }
            }
        }

        long limit = TRIAL_DAYS * DAY_MS;
        long used = now - firstRun;
        // The prefix tells the user why the stored code did not grant a license. It is separated
        // from the trial text by a full-width bar.
        String prefix = invalidReason.isEmpty() ? "" : (invalidReason + "｜");
        if (used >= limit) {
            snap.status = LicenseStatus.TRIAL_EXPIRED;
            snap.trialDaysLeft = 0;
            snap.message = prefix + "试用期（" + TRIAL_DAYS + " 天）已结束，请注册后继续使用";
        } else {
            snap.status = LicenseStatus.TRIAL;
            // Remaining time is rounded up. For example, after 29.5 days, 0.5 days remain and 1 is
            // shown; at exactly 30 days the branch above yields TRIAL_EXPIRED.
            snap.trialDaysLeft = (int) Math.ceil((limit - used) / (double) DAY_MS);
            snap.message = prefix + "试用期剩余 " + snap.trialDaysLeft + " 天";
        }
        return snap;
    }

    /** 应用正式授权码。成功返回最新状态，失败抛 {@link LicenseException}。 */
    public LicenseSnapshot activate(String code) {
        ensureInitialized();
        // Checks run in order: signature, type, machine code, then expiry. Nothing is written to
        // the store until all of them pass.
        LicensePayload p = LicenseCodec.verify(code, publicKeyB64);
        if (!p.isLicense()) throw new LicenseException("这是密码重置码，不是授权码");
        String mine = machineCode();
        if (!MachineCode.same(p.mc, mine)) {
            throw new LicenseException("授权码与本机机器码不匹配（本机：" + mine + "）");
        }
        if (!p.isPerpetual()) {
            long exp = endOfDay(p.exp);
            if (exp <= 0) throw new LicenseException("授权码到期日无效，请联系服务商");
            // effectiveNow also advances the stored max-seen time, so a clock set back cannot
            // revive an expired code.
            if (effectiveNow() > exp) throw new LicenseException("授权码已于 " + p.exp + " 到期，请联系服务商续期");
        }
        // The whitespace-free code is saved, and status() re-verifies it on every call instead of
        // trusting the fields stored below.
        kv.put(K_CODE, LicenseCodec.clean(code));
        kv.put(K_KIND, p.isPerpetual() ? "PERPETUAL" : "DATED");
        kv.put(K_EXPIRE, nz(p.exp));
        // Shop and phone are overwritten only when the payload carries them, so values from
        // saveShopInfo otherwise remain.
        if (!isBlank(p.shop)) kv.put(K_SHOP, p.shop);
        if (!isBlank(p.phone)) kv.put(K_PHONE, p.phone);
        kv.put(K_REVOKED, "0");
        // The snapshot is recomputed from the store, so it reflects the code exactly as saved.
        return status();
    }

    /** 校验密码重置码（不落库）；失败抛 {@link LicenseException}。 */
    public void verifyResetCode(String code) {
        ensureInitialized();
        LicensePayload p = LicenseCodec.verify(code, publicKeyB64);
        if (!p.isReset()) throw new LicenseException("这不是密码重置码");
        String mine = machineCode();
        if (!MachineCode.same(p.mc, mine)) {
            throw new LicenseException("重置码与本机机器码不匹配，请重新申请（本机：" + mine + "）");
        }
        // Reset codes carry a full local date-time expiry, unlike the date-only expiry of license
        // codes.
        long exp = parseDateTime(p.exp);
        if (exp <= 0) throw new LicenseException("重置码缺少有效期，请联系服务商重新生成");
        // The comparison is strict, so a code is still accepted at exactly its expiry millisecond.
        if (effectiveNow() > exp) throw new LicenseException("重置码已过期，请重新申请");
    }

    /** 保存收银店铺名与联系电话。 */
    public void saveShopInfo(String shopName, String phone) {
        if (!isBlank(shopName)) kv.put(K_SHOP, shopName.trim());
        if (!isBlank(phone)) kv.put(K_PHONE, phone.trim());
    }

    /** 标记已生成过授权申请。 */
    public void markApplied() {
        // This uses the raw clock rather than effectiveNow, so it does not advance max-seen. The
        // value is a local ISO date-time without an offset.
        kv.put(K_APPLIED, isoNow(clock.getAsLong()));
    }

    /** 标记授权被服务商吊销。 */
    public void markRevoked(String reason) {
        // Sets the flag that status() checks first, and only a later successful activate clears
        // it.
        kv.put(K_REVOKED, "1");
    }

    /**
     * Raw passthroughs to the store that bypass all of the checks above.
     */
    public String get(String key) { return kv.get(key); }
    public void put(String key, String value) { kv.put(key, value); }

    /** 当前授权的站点数；未授权、校验失败或机器码不匹配返回 0。 */
    public int siteDevicesNow() {
        // Expiry and the revoked flag are not consulted here. Only the signature, the LICENSE type
        // and the machine code decide the result.
        String code = kv.get(K_CODE);
        if (isBlank(code)) return 0;
        try {
            LicensePayload p = LicenseCodec.verify(code, publicKeyB64);
            if (p.isLicense() && MachineCode.same(p.mc, machineCode())) return p.siteDevices();
        } catch (LicenseException ignore) { }
        return 0;
    }

    /** yyyy-MM-dd 的到期时间（当天 23:59:59，本地时区）；解析失败返回 -1。 */
    static long endOfDay(String date) {
        try {
            // The system default zone is used, so changing the machine's zone shifts the exact
            // expiry instant.
            return LocalDate.parse(nz(date).trim(), DateTimeFormatter.ISO_LOCAL_DATE)
                    .atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }

    /** ISO 本地日期时间（yyyy-MM-ddTHH:mm:ss）解析为时间戳；失败返回 -1。 */
    static long parseDateTime(String text) {
        try {
            LocalDateTime dt = LocalDateTime.parse(nz(text).trim(), DateTimeFormatter.ISO_LOCAL_DATE_TIME);
            return dt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return -1;
        }
    }

    static String isoNow(long millis) {
        return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ISO_LOCAL_DATE_TIME);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /**
     * Accepts "1", or "true" in any case with surrounding spaces. Null, "0" and anything else
     * count as false.
     */
    private static boolean isTrue(String s) { return "1".equals(s) || "true".equalsIgnoreCase(nz(s).trim()); }

    private static long longValue(String s, long def) {
        // nz turns null into "", which fails to parse, so null, blank and non-numeric values all
        // return def.
        try { return Long.parseLong(nz(s).trim()); } catch (NumberFormatException e) { return def; }
    }
}
