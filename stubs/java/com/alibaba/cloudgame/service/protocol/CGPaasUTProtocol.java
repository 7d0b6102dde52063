// Stand-in for the host's per-bizId UT protocol; the host registers one per bizId.
package com.alibaba.cloudgame.service.protocol;

public interface CGPaasUTProtocol {

    String getChainIdType();
}
