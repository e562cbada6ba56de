/*
 * Unchecked error whose message is shown directly to the cashier.
 */
package com.pos.standalone.license;

/** 授权码相关异常，消息可直接展示给收银员。 */
public class LicenseException extends RuntimeException {
    public LicenseException(String message) { super(message); }
}
