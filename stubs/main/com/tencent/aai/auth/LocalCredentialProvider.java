// Stand-in for Tencent Cloud's real-time ASR SDK (com.tencent.aai, not served): the credential provider
// that signs requests with a local secret key. The stand-in sends nothing anywhere, so it only holds it.
package com.tencent.aai.auth;

public class LocalCredentialProvider {
    private final String secretKey;

    public LocalCredentialProvider(String secretKey) {
        this.secretKey = secretKey;
    }
}
