/*
 * Decides from activity count, finishing flag and configuration-change flag whether the cashier
 * was closed by the user.
 */
package com.pos.standalone.business;

/**
 * 「用户主动退出收银」判定（纯逻辑，可单测）。
 */
public final class UserExitPolicy {

    /** 没有剩余 Activity、正在 finish 且不是配置变更时，判为用户主动退出。 */
    public static boolean isUserExit(int remainingActivities, boolean finishing,
                                     boolean changingConfigurations) {
        return remainingActivities <= 0 && finishing && !changingConfigurations;
    }

    private UserExitPolicy() {}
}
