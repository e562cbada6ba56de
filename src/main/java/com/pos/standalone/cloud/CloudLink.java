/*
 * Runs the cloud connection as two daemon threads started together by start. One is a heartbeat
 * loop that reads settings and identity fresh each round and posts to SAAS when enabled. The other
 * is the RelayTunnel, built with adapters that read from the same Sources. The heartbeat thread
 * writes saasStatus, and statusText reads it from any thread together with the tunnel's own
 * status. stop sets running false, stops the tunnel and wakes the heartbeat so it exits without
 * waiting out its sleep.
 */
package com.pos.standalone.cloud;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 「云连接」编排器。
 * <p>
 * 启动后拉起两条线程：
 * <ol>
 *   <li>心跳线程 {@code cloud-heartbeat}：每 60 秒一次，读现值 → 未开启直接跳过；
 *       否则向 SAAS 上报心跳。</li>
 *   <li>中转线程 {@code cloud-relay}（{@link RelayTunnel}）。</li>
 * </ol>
 * 两条线程互不阻塞，本类只对外暴露状态文本。
 */
public final class CloudLink {

    /** 现值源：每次心跳现取。 */
    public interface Sources {
        CloudIdentity identity();
        CloudSettings settings();
    }

    private final Sources sources;
    private final SaasReporter reporter;
    private final RelayTunnel tunnel;
    private final RelayTunnel.Log log;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * It is volatile because the heartbeat thread writes it and statusText reads it from other
     * threads.
     */
    private volatile String saasStatus = "等待上报";
    // 心跳线程在此 wait(60s)；stop() 把 running 置 false 并 notify，使其立即唤醒退出。
    private final Object wake = new Object();

    private CloudLink(Sources sources, SaasReporter reporter, RelayTunnel tunnel, RelayTunnel.Log log) {
        this.sources = sources;
        this.reporter = reporter;
        this.tunnel = tunnel;
        this.log = log;
    }

    /** 启动心跳 + 中转两条后台线程，返回可读状态/可 stop() 的编排句柄。 */
    public static CloudLink start(final Sources sources, LocalApi localApi, RelayTunnel.Log log) {
        final SaasReporter reporter = new SaasReporter();
        // The adapters delegate on every call, so the tunnel sees setting or identity changes as
        // soon as Sources returns them.
        RelayTunnel tunnel = new RelayTunnel(new RelayTunnel.SettingsSource() {
            @Override public CloudSettings settings() { return sources.settings(); }
        }, new RelayTunnel.IdentitySource() {
            @Override public CloudIdentity identity() { return sources.identity(); }
        }, localApi, log);

        final CloudLink link = new CloudLink(sources, reporter, tunnel, log);

        Thread heart = new Thread(new Runnable() {
            @Override public void run() { link.heartbeatLoop(); }
        }, "cloud-heartbeat");
        // Daemon threads do not keep the JVM alive; stop is still needed to end the loops while
        // the process runs.
        heart.setDaemon(true);
        heart.start();

        Thread relay = new Thread(tunnel, "cloud-relay");
        relay.setDaemon(true);
        relay.start();

        return link;
    }

    /** 状态行文本。 */
    public String statusText() {
        return "云:" + saasStatus + " 中转:" + tunnel.status();
    }

    /** 停止心跳与中转。 */
    public void stop() {
        running.set(false);
        tunnel.stop();
        synchronized (wake) {
            wake.notifyAll(); // 立即结束心跳等待，不必等 60s 自然到期
        }
    }

    private void heartbeatLoop() {
        while (running.get()) {
            try {
                CloudSettings s = sources.settings();
                CloudIdentity id = sources.identity();
                // A disabled switch, empty SAAS URL, or missing customer id only updates the
                // status; the loop keeps polling so a later enable takes effect within one
                // interval.
                if (s == null || !s.enabled || s.saasBaseUrl.isEmpty()
                        || id == null || id.customerId.isEmpty()) {
                    saasStatus = "未开启";
                } else {
                    boolean ok = reporter.post(s.saasBaseUrl, SaasHeartbeat.body(id));
                    saasStatus = ok ? "已上报" : "上报失败";
                    if (ok) log.info("SAAS 心跳已上报 " + id.customerId);
                }
            } catch (RuntimeException e) {
                saasStatus = "上报失败";
                log.info("SAAS 心跳异常: " + e.getMessage());
            }
            // 等 60 秒，可被 stop() 的 notify 唤醒；已停止则直接退出。
            synchronized (wake) {
                // running is checked inside the lock: stop sets it before taking the lock to
                // notify, so either the check here sees false or the wait below is already in
                // progress when the notify arrives.
                if (!running.get()) return;
                try {
                    wake.wait(60_000L);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before returning, so code further up the
                    // thread can still see it.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
