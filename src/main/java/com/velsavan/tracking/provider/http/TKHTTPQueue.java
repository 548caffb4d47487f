package com.velsavan.tracking.provider.http;

import com.velsavan.core.LogTool;
import com.velsavan.core.network.HTTPResult;
import com.velsavan.core.network.ZenHTTP;
import com.velsavan.tracking.serializable.TKPackage;
import com.velsavan.tracking.serializable.TKPackageQueue;
import com.velsavan.tracking.serializable.TKPackageSender;

/**
 * The package queue of an HTTP provider: each package is posted to its URL, and only a 2xx answer
 * takes it off the queue.
 */
public class TKHTTPQueue extends TKPackageQueue implements TKPackageSender {

    public void initWithQueue(String providerName) {
        initWithQueue(providerName, this);
    }

    @Override
    public boolean sendPackage(TKPackage tkPackage) {
        HTTPResult result = ZenHTTP.INSTANCE.postJsonToUrlWithHTTPResultSync(null, tkPackage.getContent(), tkPackage.getUrl());
        boolean sent = result != null && result.getRespCode() >= 200 && result.getRespCode() < 300;
        LogTool.v("tortanix", "TKHTTPQueue %s send package to %s: %s", getQueueName(), tkPackage.getUrl(),
                result == null ? "no answer" : result.getRespCode());
        return sent;
    }
}
