/*
 * Enumerates the certificate kinds handed to the native layer as integers. valueOf maps 0 and 1 to
 * the two certificate kinds and -1 through -4 all to CERT_TYPE_NONE, whose intValue is then -1.
 * Any other value throws IllegalArgumentException.
 */
package com.garsadex.ssl.service.https;

/**
 * 证书类型枚举
 */
public enum CertType {
    CERT_TYPE_NONE(-1),             ///< 非证书认证
    CERT_TYPE_BUS(0),               ///< 一般的证书文件
    CERT_TYPE_GM(1);                ///< 国密的证书文件


    private int mValue;

    public int intValue() {
        return mValue;
    }

    public static CertType valueOf(int value) {
        switch (value) {
            case 0:
                return CERT_TYPE_BUS;

            case 1:
                return CERT_TYPE_GM;

            case -1:
            case -2:
            case -3:
            case -4:
                return CERT_TYPE_NONE;

            default:
                throw new IllegalArgumentException("CertType valueOf failed, invalid value = " + value);
        }
    }

    CertType(int value) {
        mValue = value;
    }
}
