/*
 * Keeps one process-wide session: the login token, user name, role and permission set. setSession
 * fills it after login, updatePermissions swaps only the permissions, and clear resets everything
 * on logout. A session counts as logged in only while a token is present.
 */
package com.pos.standalone.business;

import java.util.Collections;
import java.util.Set;

/**
 * Client-side permission cache for the current session. UI modules call has(perm) to gate actions.
 */
public final class PermissionManager {

    /**
     * Created eagerly, so every caller of get() shares this single instance.
     */
    private static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager get() { return INSTANCE; }

    private String token;
    private String username;
    private String role;
    /**
     * Never null, because every setter replaces null with an empty set.
     */
    private Set<String> permissions = Collections.emptySet();

    private PermissionManager() {}

    /** Called after a successful login. */
    public void setSession(String token, String username, String role, Set<String> permissions) {
        this.token = token;
        this.username = username;
        this.role = role;
        // Stores the caller's set itself rather than a copy, so later changes to that set show up
        // here.
        this.permissions = permissions == null ? Collections.emptySet() : permissions;
    }

    /** Replaces the cached permissions. */
    public void updatePermissions(Set<String> permissions) {
        this.permissions = permissions == null ? Collections.emptySet() : permissions;
    }

    /** Called on logout. */
    public void clear() {
        this.token = null;
        this.username = null;
        this.role = null;
        this.permissions = Collections.emptySet();
    }

    public boolean isLoggedIn() { return token != null; }

    public String token() { return token; }

    /**
     * Returns an empty string instead of null when no one is logged in.
     */
    public String username() { return username == null ? "" : username; }

    public String role() { return role == null ? "" : role; }

    public Set<String> permissions() { return permissions; }

    /**
     * Returns false for every permission before setSession or after clear.
     */
    public boolean has(String perm) { return permissions.contains(perm); }
}
