/*
 * Serves static web pages by reading the asset under web/ plus the relative path fully into
 * memory. Any IOException, a missing file included, becomes null.
 */
package com.pos.standalone.cloud;

import android.content.res.AssetManager;

import com.pos.standalone.api.core.StaticSite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 从 APK assets/web/ 读取 /web 静态页面；文件不存在返回 null（→ 404）。 */
public final class AssetStaticSite implements StaticSite {

    private final AssetManager assets;

    public AssetStaticSite(AssetManager assets) {
        this.assets = assets;
    }

    @Override
    public byte[] read(String relPath) {
        // Try-with-resources closes the asset stream when the copy finishes and also when a read
        // fails.
        try (InputStream in = assets.open("web/" + relPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
