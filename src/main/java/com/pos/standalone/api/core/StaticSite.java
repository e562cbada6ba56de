package com.pos.standalone.api.core;

/** Static file asset source. */
public interface StaticSite {
    /** Reads the asset bytes of the specified subpath (e.g. "assets/a.js"). */
    byte[] read(String relPath);
}
