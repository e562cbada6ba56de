/*
 * Holds a store machine's identity as immutable strings; the constructor turns every null into an
 * empty string, so the heartbeat loop can call customerId.isEmpty() without a null check.
 */
package com.pos.standalone.cloud;

/** 门店机器身份信息；null 字段一律存为空串。 */
public final class CloudIdentity {
    public final String customerId;
    public final String storeName;
    public final String phone;
    public final String version;
    public final String os;
    public final String diskId;

    public CloudIdentity(String customerId, String storeName, String phone,
                         String version, String os, String diskId) {
        this.customerId = customerId == null ? "" : customerId;
        this.storeName = storeName == null ? "" : storeName;
        this.phone = phone == null ? "" : phone;
        this.version = version == null ? "" : version;
        this.os = os == null ? "" : os;
        this.diskId = diskId == null ? "" : diskId;
    }
}
