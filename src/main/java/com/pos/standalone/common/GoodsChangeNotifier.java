/*
 * Keeps a process-wide set of listeners and calls each one synchronously on the caller's thread.
 * Because the set is copy-on-write, listeners can be added or removed during a notification
 * without errors, and duplicates are stored once.
 */
package com.pos.standalone.common;

import java.util.concurrent.CopyOnWriteArraySet;

/** 进程内商品变更通知：本机接口改了商品后通知已注册的页面（同步调用，单个监听出错不影响其余）。 */
public final class GoodsChangeNotifier {

    public interface Listener {
        void onGoodsChanged();
    }

    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private GoodsChangeNotifier() {}

    public static void register(Listener l) { LISTENERS.add(l); }

    public static void unregister(Listener l) { LISTENERS.remove(l); }

    public static void notifyChanged() {
        for (Listener l : LISTENERS) {
            try { l.onGoodsChanged(); } catch (RuntimeException ignored) { }
        }
    }
}
