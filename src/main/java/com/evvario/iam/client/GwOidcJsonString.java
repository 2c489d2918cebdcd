package com.evvario.iam.client;

/**
 * (내부용) JSON 인터페이스
 */
@SuppressWarnings({"unused", "RedundantSuppression"})
interface GwOidcJsonString {
    public String toJSONString();
}
