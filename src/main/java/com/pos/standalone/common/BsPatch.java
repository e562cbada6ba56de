/*
 * Rebuilds a new APK from the installed one plus a bsdiff patch using jbsdiff, and hashes files
 * with SHA-256 so a caller can check the result. apply() loads both inputs fully into memory
 * through readAll(), then streams the patched bytes to the output file.
 */
package com.pos.standalone.common;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 离线 bsdiff 差量补丁合并：把「本机 APK + 差量补丁」用 bspatch 在本机合并回新 APK。
 * 引擎为纯 Java 的 jbsdiff。另备 {@link #sha256} 以校验合并结果。
 *
 * 失败（补丁损坏/无法合并）抛 {@link IOException}，caller 应回退为整包下载，绝不能装坏 APK。
 */
public final class BsPatch {

    private BsPatch() {}

    /**
     * 把 patchFile 作为差量补丁，作用到 oldApk 上，把合并结果写到 outFile。
     * 整文件读入内存（Patch.patch 用 byte[]）。
     */
    public static void apply(File oldApk, File patchFile, File outFile) throws IOException {
        byte[] oldBytes = readAll(oldApk);
        byte[] patchBytes = readAll(patchFile);
        try (OutputStream out = new FileOutputStream(outFile)) {
            Patch.patch(oldBytes, patchBytes, out);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Exception e) {
            // 其余异常统一转 IOException 让 caller 走回退。
            throw new IOException("差量补丁无法合并：" + e, e);
        }
    }

    private static byte[] readAll(File f) throws IOException {
        long len = f.length();
        // Empty files and files longer than the largest array are refused before allocating; the
        // int cast below relies on this check.
        if (len <= 0 || len > Integer.MAX_VALUE) {
            throw new IOException("文件长度异常：" + f + "（" + len + " 字节）");
        }
        byte[] data = new byte[(int) len];
        InputStream in = new FileInputStream(f);
        try {
            int off = 0;
            // A single read may return fewer bytes than asked, so loop until the array is full;
            // end of stream before that means the file shrank while being read.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) throw new IOException("文件读取被截断：" + f);
                off += n;
            }
        } finally {
            try { in.close(); } catch (IOException ignore) {}
        }
        return data;
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** 流式计算文件 SHA-256，返回小写十六进制。用于校验合并/下载出的 APK。 */
    public static String sha256(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 不可用", e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
        } finally {
            try { in.close(); } catch (IOException ignore) {}
        }
        StringBuilder sb = new StringBuilder(64);
        for (byte b : md.digest()) {
            // Masking after the shift undoes sign extension: byte 0xAB is -85, -85 >> 4 is -6, and
            // -6 & 0xF is 10, so the pair prints as a then b.
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }
}
