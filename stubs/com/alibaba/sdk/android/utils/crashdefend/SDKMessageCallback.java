// Stand-in for Alibaba Cloud's crash-defence callback type (not served): only handed on.
package com.alibaba.sdk.android.utils.crashdefend;

public interface SDKMessageCallback {
}
