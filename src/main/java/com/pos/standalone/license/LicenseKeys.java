/*
 * Holds the built-in RSA public key in Base64 X.509 DER form. LicenseService passes it to
 * LicenseCodec by default unless another key is given to its three-argument constructor.
 */
package com.pos.standalone.license;

/** 内置验签公钥（DER Base64）。 */
public final class LicenseKeys {
    public static final String PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1fkkWyXWqVdGt6iik60eIhasM+00plv6tW/xWMa8QXK1efL1aDYwKpuKUsUWaekLrGdrMEncHom5Wq215hdV1xrwleAKDPWOgTwdA8B2+FmkWkJQfpmSnyAuQtpUecM16MAZcLd+Ec7ljlg3od+6DAoGrFE85A31JBngJhZQ7LpHXIADxgQhylxR1swlkSWRstNzPfyg9+mtB0FEj0PCq0Z32WxNeLTsAW8GOoj9JTUvsBQnbEVxrw8pOeyq50upzPYxmvKf3HZOowMBzz9nyDLnnYQPavoIJeP1i7u0bAAYULcmk/NycOiuFkKdDu2PDJtpC7URH8dRKbP+1ve87QIDAQAB";

    private LicenseKeys() {}
}
