/*
 * Drives one Wi-Fi connection attempt at a time and reports its progress to a single
 * ConnectionListener. The constructor registers a broadcast receiver for Wi-Fi state and scan
 * results, plus a network callback on a general Wi-Fi request. From Android Q, connect() places a
 * specifier-based network request with a timeout. Below Q, it stores the credentials, arms a
 * Handler timeout and joins through WifiManager once the target shows up in scan results. Success
 * is reported only from onAvailable, when the SSID the manager reports equals the stored quoted
 * target; onLost, onUnavailable, the Handler timeout and a Wi-Fi-off broadcast can each clear the
 * shared request fields, where an empty target SSID means no request is in progress.
 */
package com.albeto.sdk.proto;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PatternMatcher;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * WiFi连接管理
 * 扫描、连接、断开WiFi，并通过ConnectionListener回调连接状态
 */
public class WifiConnector {

    /**
     * Callbacks raised by the network callback and by the timeout Handler are invoked directly on
     * the thread delivering those events, while the ones the broadcast receiver raises are handed
     * to ThreadUtils.runAsyncNamed.
     */
    public interface ConnectionListener {
        /**
         * 调用连接超时回调
         */
        void onConnectTimeout();

        /**
         * 调用WiFi断开连接回调
         */
        void onDisconnected();

        /**
         * 调用WiFi连接成功回调
         */
        void onConnected();

        /**
         * 调用WiFi连接失败回调
         */
        void onConnectFailed();

        /**
         * 调用WiFi扫描后回调
         */
        void onScanCompleted();

        /**
         * 调用WiFi状态改变回调
         */
        void onWifiStateChanged(WifiState state,WifiState previousState);
    }
    /**
     * Prefix that logInfo writes before every message; the other log helpers pass it as the tag
     * instead.
     */
    private final String                tag         = "WifiOperation";

    private final WifiManager           wifiManager;
    private final Context               context;
    private final Handler               timeoutHandler;
    private final ConnectivityManager   connectivityManager;
    /**
     * Id returned by addNetwork for the configuration added on the pre-Q path, with -1 meaning
     * none. While it is set, scan broadcasts are ignored, and the timeout, Wi-Fi-off, onLost and
     * disconnect paths remove that configuration.
     */
    private       int                   lastNetworkId      = -1;
    /**
     * Target SSID in quoted form, so it compares directly with WifiInfo.getSSID(),
     * WifiConfiguration.SSID and the quoted scan SSIDs. An empty value means no request is active,
     * and the timeout, onUnavailable and onAvailable paths then ignore their events.
     */
    private       String                connectSsid        = "";
    /**
     * Set only on the pre-Q path and already wrapped in quotes, so even an empty password becomes
     * two characters. A non-empty value tells the scan receiver that a legacy connect is waiting
     * for the target to appear.
     */
    private       String                connectPassword    = "";
    /**
     * Security type used by connectLegacyNetwork: 1 builds a PSK configuration, 2 uses the WEP key
     * fields, and any other value builds an open one. Every reset restores 1.
     */
    private       int                   connectType        = 1;
    /**
     * Set only by onAvailable. Cleared by disconnect, onLost, the Wi-Fi-off broadcast and a new
     * connect. It stops onAvailable from reporting onConnected twice and gates the cleanup in
     * onLost.
     */
    private       boolean               isConnected        = false;
    private       ConnectionListener    listener;
    /**
     * Network passed to onAvailable for the current target. onLost ignores a lost network only
     * when this is non-null and different, so while it is null any lost network is handled.
     */
    private volatile Network            connectedNetwork   = null;


    public WifiConnector(Context context) {
        // Created with no Looper argument, so the Handler delivers on the Looper of the
        // constructing thread, and that thread must have one. Its message is the pre-Q timeout
        // that connect() posts.
        timeoutHandler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                logInfo("WifiAgent: 收到连接超时消息");

                // An empty target means the request already ended elsewhere, for example through
                // the Wi-Fi-off broadcast, so no timeout is reported.
                if (TextUtils.isEmpty(connectSsid)) {
                    logInfo("WifiAgent: 无WiFi连接请求，忽略超时");
                    return;
                }

                // 清理网络配置
                if (lastNetworkId != -1) {
                    logInfo("WifiAgent: 因超时移除网络: " + lastNetworkId);
                    // Deleting the added configuration and resetting the id keeps the next scan
                    // broadcast from being skipped by its lastNetworkId check.
                    wifiManager.removeNetwork(lastNetworkId);
                    lastNetworkId = -1;
                }

                // 重置连接状态
                connectSsid = "";
                // Clearing the password also ends the rescan loop in the scan receiver, which
                // keeps calling startScan while a password is set and the target is missing.
                connectPassword = "";
                connectType = 1;

                // 调用连接超时回调
                logInfo("WifiAgent: 调用连接超时回调");
                if (listener != null) {
                    listener.onConnectTimeout();
                }
            }
        };
        // networkCallback and wifiStateReceiver are field initializers, so they already exist
        // here. Both services are resolved before requestWifiNetwork, which needs
        // connectivityManager.
        this.context = context;
        this.wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 注册网络请求回调
        requestWifiNetwork();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // 添加扫描结果接收
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Registered on the application context, the same context destroy() later unregisters
        // from.
        this.context.getApplicationContext().registerReceiver(wifiStateReceiver, intentFilter);
    }

    // 扫描结果
    public List<ScanResult> getScanResults() {
        // Always a new list, so callers may change it. It holds the manager's last scan results,
        // or stays empty when Wi-Fi is off.
        List<ScanResult> scanResults = new ArrayList<>();
        if (wifiManager != null && isWifiEnabled()) {
            scanResults.addAll(wifiManager.getScanResults());
            logInfo("WifiAgent: 获取扫描结果 - 找到 " + scanResults.size() + " 个扫描结果");
        } else {
            logInfo("WifiAgent: WiFi管理器为空或WiFi已禁用");
        }
        return scanResults;
    }

    public WifiState getWifiState() {
        int wifiState = wifiManager.getWifiState();
        return WifiState.fromCode(wifiState);
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * One callback object serves both the general request from requestWifiNetwork and the
     * specifier request from connect(). Its events cannot tell which request produced them, so
     * they are filtered by the stored target and the tracked network.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        /**
         * 网络可用回调 - 用于确认WiFi连接成功
         */
        @Override
        public void onAvailable(@NonNull Network network) {
            super.onAvailable(network);

            WifiInfo wifiInfo = getConnectionInfo();
            String ssid = wifiInfo.getSSID();

            // 当前连接的WiFi与目标SSID一致时视为连接成功
            if (!TextUtils.isEmpty(connectSsid) && connectSsid.equals(wifiInfo.getSSID())) {
                if (isConnected) {
                    logDebug("WifiAgent: 已经连接，不重复回调");
                    logInfo("WifiAgent: 已经连接，不重复回调");
                    return;
                }


                connectedNetwork = network;
                isConnected = true;
                // Cancels the pre-Q timeout so that the Handler does not report onConnectTimeout
                // after a success.
                timeoutHandler.removeMessages(0);
                logInfo("WifiAgent: 调用WiFi连接成功回调");
                logDebug("WifiAgent: 已经连接，不重复回调 = " + TextUtils.isEmpty(connectSsid)+", "+listener);
                if (!TextUtils.isEmpty(connectSsid)) {
                    if (listener != null) {
                        listener.onConnected();

                    }
                }
            } else {
                logInfo("WifiAgent: 当前连接的WiFi: " + ssid + " 与目标不匹配: " + connectSsid);
            }
        }

        /**
         * 网络不可用回调
         */
        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // From Q on, the callback is unregistered here. With an empty target it then stays
            // unregistered; with a target, requestWifiNetwork below registers the general request
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                connectivityManager.unregisterNetworkCallback(networkCallback);
            }
            logErrorMessage("WifiAgent: 网络回调onUnavailable - WiFi连接超时");

            if (TextUtils.isEmpty(connectSsid)) {
                logInfo("WifiAgent: 无WiFi连接请求，忽略超时");
                return;
            }

            connectedNetwork = null;
            connectSsid = "";
            connectPassword = "";
            connectType = 1;
            lastNetworkId = -1;
            timeoutHandler.removeMessages(0);
            requestWifiNetwork();

            logInfo("WifiAgent: 调用WiFi连接超时回调");
            if (listener != null) {
                listener.onConnectTimeout();
            }
        }

        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onLost(@NonNull Network network) {
            super.onLost(network);

            logInfo("================== onLost 开始 ==================");

            // 记录网络丢失事件特定信息
            logInfo("WifiAgent: 网络回调onLost - 网络: " + network);

            // 检查是否为当前连接的网络，如果不是则忽略
            Network currentNetwork = connectedNetwork;
            // Only a mismatch with a tracked network is ignored. If nothing is tracked yet, the
            // loss of any reported network goes on to the checks below.
            if (currentNetwork != null && !currentNetwork.equals(network)) {
                logInfo("WifiAgent: 非当前请求网络丢失，忽略 (tracked=" + currentNetwork + ", lost=" + network + ")");
                logInfo("================== onLost 结束(非当前网络) ==================");
                return;
            }

            // 记录系统信息
            logInfo("WifiAgent: [系统信息] Android SDK版本: " + Build.VERSION.SDK_INT);
            logInfo("WifiAgent: [系统信息] 设备型号: " + Build.MODEL);
            logInfo("WifiAgent: [系统信息] 系统版本: " + Build.VERSION.RELEASE);

            // 记录连接状态信息
            logInfo("WifiAgent: [连接状态] connectSsid: " + connectSsid);
            logInfo("WifiAgent: [连接状态] isConnected: " + isConnected);
            logInfo("WifiAgent: [连接状态] connectType: " + connectType);
            logInfo("WifiAgent: [连接状态] lastConnectNetworkId: " + lastNetworkId);
            logInfo("WifiAgent: [连接状态] connectSsid isEmpty: " + TextUtils.isEmpty(connectSsid));

            // 记录当前连接的WiFi信息
            try {
                WifiInfo currentWifiInfo = getConnectionInfo();
                if (currentWifiInfo != null) {
                    logInfo("WifiAgent: [当前WiFi] SSID: " + currentWifiInfo.getSSID());
                    logInfo("WifiAgent: [当前WiFi] BSSID: " + currentWifiInfo.getBSSID());
                    logInfo("WifiAgent: [当前WiFi] NetworkId: " + currentWifiInfo.getNetworkId());
                    logInfo("WifiAgent: [当前WiFi] RSSI: " + currentWifiInfo.getRssi());
                    logInfo("WifiAgent: [当前WiFi] LinkSpeed: " + currentWifiInfo.getLinkSpeed());
                    logInfo("WifiAgent: [当前WiFi] IpAddress: " + currentWifiInfo.getIpAddress());
                } else {
                    logErrorMessage("WifiAgent: [当前WiFi] WifiInfo为null");
                }
            } catch (Exception e) {
                logWarning("WifiAgent: [当前WiFi] 获取WiFi信息异常: " + e.getMessage());
                e.printStackTrace();
            }

            // 记录网络能力信息
            try {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null) {
                    logInfo("WifiAgent: [网络能力] hasTransport WIFI: " + capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                    logInfo("WifiAgent: [网络能力] hasCapability INTERNET: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET));
                    logInfo("WifiAgent: [网络能力] hasCapability VALIDATED: " + capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                    logInfo("WifiAgent: [网络能力] LinkDownstreamBandwidth: " + capabilities.getLinkDownstreamBandwidthKbps());
                    logInfo("WifiAgent: [网络能力] LinkUpstreamBandwidth: " + capabilities.getLinkUpstreamBandwidthKbps());
                } else {
                    logErrorMessage("WifiAgent: [网络能力] NetworkCapabilities为null");
                }
            } catch (Exception e) {
                logWarning("WifiAgent: [网络能力] 获取网络能力异常: " + e.getMessage());
                e.printStackTrace();
            }

            // 记录WiFi管理器状态
            try {
                logInfo("WifiAgent: [WiFi管理器] WiFi已启用: " + wifiManager.isWifiEnabled());
                logInfo("WifiAgent: [WiFi管理器] WiFi状态: " + wifiManager.getWifiState());
            } catch (Exception e) {
                logWarning("WifiAgent: [WiFi管理器] 获取WiFi管理器状态异常: " + e.getMessage());
                e.printStackTrace();
            }

            // 如果有WiFi连接请求，清理并通知
            if (!TextUtils.isEmpty(connectSsid) && isConnected) {
                logInfo("WifiAgent: 开始执行网络断开清理操作");

                // 注销网络回调
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        connectivityManager.unregisterNetworkCallback(networkCallback);
                        logInfo("WifiAgent: 注销NetworkCallback成功");
                    } catch (Exception e) {
                        logWarning("WifiAgent: 注销NetworkCallback异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // 移除网络配置
                if (lastNetworkId != -1) {
                    try {
                        boolean removeResult = wifiManager.removeNetwork(lastNetworkId);
                        logInfo("WifiAgent: 移除旧网络(" + lastNetworkId + ") 结果: " + removeResult);
                        if (!removeResult) {
                            logErrorMessage("WifiAgent: 移除网络失败，networkId可能无效");
                        }
                        lastNetworkId = -1;
                    } catch (Exception e) {
                        logWarning("WifiAgent: 移除网络异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    logInfo("WifiAgent: lastConnectNetworkId为-1，无需移除网络");
                }

                // 记录清理前的连接信息
                String oldConnectSsid = connectSsid;

                // 重置连接状态
                isConnected = false;
                connectedNetwork = null;
                connectSsid = "";
                connectPassword = "";
                connectType = 1;

                logInfo("WifiAgent: 连接状态已重置 (原SSID: " + oldConnectSsid + ")");

                // 调用WiFi断开连接回调
                logInfo("WifiAgent: 准备调用WiFi断开连接回调");
                if (listener != null) {
                    // The listener runs synchronously on the callback thread. Its exceptions are
                    // caught so the end marker is still logged.
                    try {
                        listener.onDisconnected();
                        logInfo("WifiAgent: WiFi断开连接回调已调用");
                    } catch (Exception e) {
                        logWarning("WifiAgent: 调用断开连接回调异常: " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    logErrorMessage("WifiAgent: listener为null，无法调用断开连接回调");
                }

                logInfo("================== onLost 结束 ==================");
            } else {
                logInfo("WifiAgent: 无WiFi连接请求或未连接状态，忽略网络丢失");
                logInfo("================== onLost 结束(忽略) ==================");
            }
        }
    };

    /**
     * Runs on the main thread, as receivers registered without a Handler do. Listener calls made
     * from here are handed to ThreadUtils.runAsyncNamed rather than made inline.
     */
    private final BroadcastReceiver wifiStateReceiver  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 处理WiFi状态变化
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                int wifiState     = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                WifiState currentState = WifiState.fromCode(wifiState);
                logInfo("WifiAgent: BroadcastReceiver - WiFi state changed to: " + currentState);

                // 在WiFi关闭时清理网络配置
                if (WifiState.ON != currentState && WifiState.TURNING_ON != currentState) {
                    if (lastNetworkId != -1) {
                        logInfo("WifiAgent: BroadcastReceiver - removing old network(" + lastNetworkId + ") result: " + wifiManager.removeNetwork(lastNetworkId));
                        lastNetworkId = -1;
                    }
                    // onDisconnected is reported whenever a target was set, even if onAvailable
                    // never confirmed the connection. The queued Handler timeout is left in place,
                    // but it then finds the target empty and does nothing.
                    if (!TextUtils.isEmpty(connectSsid)) {
                        connectedNetwork = null;
                        isConnected = false;
                        connectSsid = "";
                        connectPassword = "";
                        connectType = 1;
                        logInfo("WifiAgent: BroadcastReceiver - WiFi disconnected, clearing connection state");

                        if (listener != null) {
                            ThreadUtils.runAsyncNamed(() -> listener.onDisconnected(), "WIFI_STATE_CHANGED_ACTION_wifiDisconnected");
                        }
                    }
                }

                // The state change is forwarded for every WIFI_STATE_CHANGED broadcast, after the
                // cleanup above.
                int        previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                WifiState previousWifiStateEnum = WifiState.fromCode(previousWifiState);
                // 通知WiFi状态变化
                logInfo("WifiAgent: BroadcastReceiver - WiFi状态变化 " + "当前状态:" + currentState + " 之前状态:" + previousWifiStateEnum);

                if (listener != null) {
                    ThreadUtils.runAsyncNamed(() -> listener.onWifiStateChanged(currentState,previousWifiStateEnum), "WIFI_STATE_CHANGED_ACTION");
                }
            }
            // 处理扫描结果
            else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                logInfo("WifiAgent: BroadcastReceiver - WiFi扫描完成");

                // 已添加过网络配置时不处理扫描结果
                if (lastNetworkId != -1) {
                    return;
                }
                // An empty password separates a plain scan from a pending pre-Q connect, because
                // connect() stores the password in quotes on that path. On Q and later the
                // password stays empty, so scans there report onScanCompleted.
                if (connectPassword.isEmpty()) {
                    logInfo("WifiAgent: BroadcastReceiver - 无连接请求，调用扫描完成回调");
                    if (listener != null) {
                        ThreadUtils.runAsyncNamed(() -> listener.onScanCompleted(), "SCAN_RESULTS_AVAILABLE_ACTION");
                    }
                } else {
                    logInfo("WifiAgent: BroadcastReceiver - 有连接请求，检查扫描结果");
                    if (isTargetInScanResults()) {
                        logInfo("WifiAgent: BroadcastReceiver - 找到目标WiFi，开始连接");
                        // 注意：不要在这里设置isConnected=true，只有收到onAvailable回调才表示真正连接成功
                        if (!connectLegacyNetwork()) {
                            logInfo("WifiAgent: BroadcastReceiver - 连接失败，调用失败回调");
                            if (listener != null) {
                                ThreadUtils.runAsyncNamed(() -> listener.onConnectFailed(), "SCAN_RESULTS_AVAILABLE_ACTION.wifiConnectFail");
                            }
                        }
                    } else {
                        logInfo("WifiAgent: BroadcastReceiver - 未找到目标WiFi，重新扫描");
                        // Rescanning repeats on every scan broadcast until the target appears, or
                        // until the timeout or a Wi-Fi-off broadcast clears the password.
                        startScan();
                    }
                }
            }

        }
    };

    /**
     * 请求WiFi网络
     */
    private void requestWifiNetwork() {
        // Without both permissions granted, no request is made and any earlier registration is
        // left as it was.
        if (!checkPermissions()) {
            return;
        }

        // Matches any Wi-Fi network, including ones without internet access, because INTERNET is
        // removed from the default capabilities. On the pre-Q path, which sets no specifier,
        // onAvailable can therefore report whichever Wi-Fi network the legacy join brings up.
        NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        releaseNetworkCallback();
        connectivityManager.requestNetwork(builder.build(), networkCallback);
    }

    /**
     * A callback serves one request at a time, and registering it again while registered throws,
     * so its earlier request is released first. Releasing one that is not registered throws too.
     */
    private void releaseNetworkCallback() {
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        } catch (IllegalArgumentException e) {
            logInfo("WifiAgent: NetworkCallback未注册");
        }
    }

    /**
     * Returns false without asking the manager when Wi-Fi is off. Otherwise it returns the
     * manager's answer, which only says whether a scan started; the results arrive later as
     * SCAN_RESULTS_AVAILABLE_ACTION.
     */
    public boolean startScan() {
        if (!isWifiEnabled()) {
            logInfo("WifiAgent: WiFi未启用，无法扫描");
            return false;
        }
        logInfo("WifiAgent: 开始WiFi扫描");
        boolean result = wifiManager.startScan();
        logInfo("WifiAgent: 扫描启动结果: " + result);
        return result;
    }

    /**
     * unregisterReceiver throws when the receiver is not registered, so a second destroy() only
     * prints a stack trace. The network request is released as well.
     */
    public void destroy() {
        try {
            context.getApplicationContext().unregisterReceiver(wifiStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        releaseNetworkCallback();

        // disconnect() then removes any configuration that was added; the listener stays set.
        disconnect();
    }

    /**
     * 断开WiFi连接
     */
    public boolean disconnect() {
        // Only a network this class added is disconnected and removed; with lastNetworkId -1 the
        // current Wi-Fi link is left alone. Clearing isConnected means a later onLost does not
        // report onDisconnected, and connectSsid is kept. The legacy password is cleared, so a
        // later scan broadcast does not join the network again.
        boolean result = false;
        logInfo("WifiAgent: 开始WiFi断开连接");
        if (lastNetworkId != -1) {
            logInfo("WifiAgent: 断开网络ID: " + lastNetworkId);
            // wifiManager.disconnect() drops whatever link is current before the added
            // configuration is removed.
            wifiManager.disconnect();
            result = wifiManager.removeNetwork(lastNetworkId);
            logInfo("WifiAgent: 移除网络(" + lastNetworkId + ") 结果: " + result);
            lastNetworkId = -1;
        } else {
            logInfo("WifiAgent: 没有活跃网络需要断开");
        }
        connectedNetwork = null;
        isConnected = false;
        connectPassword = "";
        // True only when an added configuration was removed successfully.
        return result;
    }

    /**
     * 获取WiFi连接详细信息
     */
    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * 检查权限
     */
    private boolean checkPermissions() {
        int changeWifiState = ContextCompat.checkSelfPermission(context, android.Manifest.permission.CHANGE_WIFI_STATE);
        // INTERNET and CHANGE_WIFI_STATE are both normal permissions, granted at install when
        // declared in the manifest.
        int network         = ContextCompat.checkSelfPermission(context, android.Manifest.permission.INTERNET);

        return changeWifiState == PackageManager.PERMISSION_GRANTED && network == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 使用传统WiFi API连接网络
     */
    @SuppressLint("MissingPermission")
    private boolean connectLegacyNetwork() {
        logInfo("WifiAgent: 开始传统API的WiFi连接过程");
        // 使用WifiManager.getConfiguredNetworks()，在已配置的网络中查找目标SSID的配置信息。
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        logInfo("WifiAgent: 找到已配置的网络数量: " + list.size());

        WifiConfiguration wifiConfiguration;
        // Saved configurations hold quoted SSIDs like connectSsid, so equals matches them
        // directly. The first matching saved entry is removed so the one added below takes its
        // place.
        for (WifiConfiguration item : list) {
            if (item.SSID.equals(connectSsid)) {
                logInfo("WifiAgent: 移除已记住的网络(" + item.networkId + ") 结果:" + wifiManager.removeNetwork(item.networkId));
                break;
            }
        }

        // 在已配置的网络中查找SSID=connectSsid的配置并移除
        for (WifiConfiguration i : list) {//i 为WifiConfiguration
            if (i.SSID.equals(connectSsid)) {
                wifiConfiguration = i;
                logInfo("WifiAgent: 移除旧网络(" + wifiConfiguration.networkId + ") 结果: " + wifiManager.removeNetwork(wifiConfiguration.networkId));
                break;
            }
        }

        WifiConfiguration conf        = new WifiConfiguration();
        int               networkId   = -1;

        conf.allowedAuthAlgorithms.clear();
        conf.allowedGroupCiphers.clear();
        conf.allowedKeyManagement.clear();
        conf.allowedPairwiseCiphers.clear();
        conf.allowedProtocols.clear();

        // connectSsid already carries the double quotes that WifiConfiguration expects for an
        // ASCII SSID.
        conf.SSID = connectSsid;//ssid加“”双引号，在java中属于转义字符需要加\”表示
        logInfo("WifiAgent: 创建WiFi配置 - SSID: " + connectSsid + " 类型: " + connectType);

        // Type 1 sets a WPA-PSK key from the quoted password, the form the configuration expects
        // for an ASCII passphrase. Type 2 puts the password in WEP key 0 with shared-key
        // authentication. Every other type, including 3 and 4 used on newer versions, builds an
        // open configuration.
        switch (connectType) {
            case 1: {//wpa/wpa2加密
                logInfo("WifiAgent: 配置WPA2-PSK安全类型");
                conf.preSharedKey = connectPassword; // 用密码连接wpa/wpa2-psk
                conf.hiddenSSID = true;
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.status = WifiConfiguration.Status.ENABLED;
                break;
            }
            case 2: {
                logInfo("WifiAgent: 配置WPA2-EAP安全类型");
                conf.hiddenSSID = true;
                conf.wepKeys[0] = connectPassword; // WIFICIPHER_WEP
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            }
            default: {
                logInfo("WifiAgent: 配置开放网络(无加密)");
                conf.wepKeys[0] = ""; // WIFICIPHER_NOPASS
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.wepTxKeyIndex = 0;
                conf.priority = 20000;
            }
        }

        // addNetwork returns a negative id on failure. The request is then ended and its timeout
        // cancelled, and the caller handles the false result.
        networkId = wifiManager.addNetwork(conf);
        logInfo("WifiAgent: 添加网络配置结果: " + networkId);

        if (networkId < 0) {
            connectSsid = "";
            connectPassword = "";
            connectType = 1;
            logErrorMessage("WifiAgent: 添加WiFi配置失败: " + networkId);
            timeoutHandler.removeMessages(0);
            return false;
        }

        // Stored before enabling, so the cleanup paths can find the added configuration again.
        lastNetworkId = networkId;
        // Passing true disables the other configured networks, so the device tries to join this
        // one.
        boolean result = wifiManager.enableNetwork(networkId, true);
        logInfo("WifiAgent: 启用网络结果: " + result);

        // On failure the request fields and the timeout are cleared, as after a failed add.
        if (!result) {
            connectSsid = "";
            connectPassword = "";
            connectType = 1;
            lastNetworkId = -1;
            timeoutHandler.removeMessages(0);
            logErrorMessage("WifiAgent: 启用网络失败");
        }

        return result;
    }

    /**
     * 设置WiFi连接监听器
     * @param listener 连接回调
     */
    public void setListener(ConnectionListener listener) {
        // There is a single listener. Null turns off all callbacks, since every call site checks
        // for it.
        this.listener = listener;
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    /**
     * 连接WiFi网络
     * @param ssid WiFi的SSID
     * @param password WiFi的密码
     * @param type 加密类型
     * @param timeout 超时时间(毫秒)
     * @return 是否启动连接成功
     */
    public boolean connect(String ssid, String password, int type, int timeout) {
        // The password itself is never logged, only asterisks when it is non-empty.
        logInfo("WifiAgent: 开始连接WiFi - SSID:" + ssid + " 密码:" + (TextUtils.isEmpty(password) ? "" : "******") + " 类型:" + type + " 超时时间:" + timeout);

        // For example, ssid Home becomes "Home" including the quotes, the form onAvailable,
        // connectLegacyNetwork and isTargetInScanResults compare against.
        connectSsid = "\"" + ssid + "\"";  // 确保 ssid 加上双引号
        logInfo("WifiAgent: 设置目标SSID为: " + connectSsid);
        // State left from an earlier connection is cleared, so onAvailable can report onConnected
        // again for the new target.
        if (connectedNetwork != null || isConnected) {
            logInfo("WifiAgent: 清空上一次会话残留状态 (oldNetwork="+ connectedNetwork + ", isConnected=" + isConnected + ")");
            connectedNetwork = null;
            isConnected = false;
        }
        // 重新注册网络回调
        requestWifiNetwork();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 使用Android Q及以上版本的API
            logInfo("WifiAgent: 使用Android Q+ API进行WiFi连接");
            WifiNetworkSpecifier.Builder builder = new WifiNetworkSpecifier.Builder();

            // 使用兼容不同Android版本的方法设置SSID
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                logInfo("WifiAgent: Android 11+使用setSsidPattern设置SSID");
                builder.setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL));
            } else {
                logInfo("WifiAgent: Android 10使用setSsid设置SSID");
                builder.setSsid(ssid);
            }
            // Q and later pass the raw password. Types 2 and 4 put it in a WifiEnterpriseConfig
            // with no EAP method set here. An unknown type adds no security, so the specifier
            // describes an open network.
            switch (type) {
                case 1:{
                    logInfo("WifiAgent: 配置WPA2-PSK安全类型");
                    builder.setWpa2Passphrase(password);
                    break;
                }
                case 2: {
                    logInfo("WifiAgent: 配置WPA2-EAP安全类型");
                    WifiEnterpriseConfig eap = new WifiEnterpriseConfig();
                    eap.setPassword(password);
                    builder.setWpa2EnterpriseConfig(eap);
                    break;
                }
                case 3: {
                    logInfo("WifiAgent: 配置WPA3-SAE安全类型");
                    builder.setWpa3Passphrase(password);
                    break;
                }
                case 4: {
                    logInfo("WifiAgent: 配置WPA3-SuiteB安全类型");
                    WifiEnterpriseConfig eap = new WifiEnterpriseConfig();
                    eap.setPassword(password);
                    builder.setWpa3EnterpriseConfig(eap);
                    break;
                }
                default:{
                    logInfo("WifiAgent: 未知的安全类型: " + type);
                    break;
                }
            }
            WifiNetworkSpecifier wifiNetworkSpecifier = builder.build();
            // INTERNET is removed so that a local network without internet access can satisfy the
            // request; the specifier limits it to the target.
            NetworkRequest networkRequest = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).setNetworkSpecifier(wifiNetworkSpecifier).build();
            logInfo("WifiAgent: 请求网络连接，超时时间: " + timeout);
            // The general request registered just above is dropped here in favour of this
            // specifier request.
            releaseNetworkCallback();
            // The timeout is in milliseconds and must be positive, or requestNetwork throws. If it
            // expires without a match, onUnavailable reports onConnectTimeout.
            connectivityManager.requestNetwork(networkRequest, networkCallback , timeout);
        } else {
            // Android 10以下版本
            logInfo("WifiAgent: 使用Android Q以下版本的API进行WiFi连接");
            // For example, the password secret is stored as "secret" with quotes. Only this path
            // sets it, and that is what the scan receiver checks.
            connectPassword = "\"" + password + "\"";
            connectType =  type;
            logInfo("WifiAgent: 设置密码和连接类型，启动超时处理器");
            // Posted before the scan check, so the same timeout covers both an immediate join and
            // one that waits for later scan results.
            timeoutHandler.sendEmptyMessageDelayed(0, timeout);
            if (isTargetInScanResults()) {
                logInfo("WifiAgent: 在扫描结果中找到目标WiFi，开始连接");
                // Returns the immediate add-and-enable result; on true, onAvailable or the timeout
                // decides the outcome.
                return connectLegacyNetwork();
            } else {
                logInfo("WifiAgent: 在扫描结果中未找到目标WiFi，开始扫描");
                // The result of startScan is not used. The method returns true, and the scan
                // receiver carries the attempt on.
                startScan();
            }
        }
        // Reaching here means the attempt was started, not that the device is connected.
        logInfo("WifiAgent: WiFi连接方法执行完成，返回true");
        return true;
    }

    /**
     * 记录信息日志（用于关键操作和状态变化）
     * @param message 日志内容
     */
    private void logInfo(String message) {
         // The tag is joined in front of the text, giving lines such as WifiOperation:WifiAgent:
         // followed by the message.
         BleLogger.writeToFile(tag + ":" + message);
    }

    /**
     * 记录调试日志
     * @param message 日志内容
     */
    private void logDebug(String message) {
         BleLogger.debug(tag, message);
    }
    /**
     * 记录警告日志
     * @param message 日志内容
     */
    private void logErrorMessage(String message) {
        BleLogger.warn(tag, message);
    }
    /**
     * 记录错误日志（用于异常情况）
     * @param message 日志内容
     */
    private void logWarning( String message) {
        BleLogger.error(tag, message);
    }

    /**
     * 记录不带格式参数的日志
     * @param message 日志内容
     */
    private void logFormatted(String message) {
        BleLogger.info(tag, message, new Object[0]);
    }

    /**
     * 验证扫描结果中是否包含目标SSID
     */
    private boolean isTargetInScanResults() {
        // Goes through getScanResults, so with Wi-Fi off the list is empty and the result is
        // false.
        List<ScanResult> results = getScanResults();
        logInfo("WifiAgent: 检查WiFi扫描结果 - 扫描结果数量: " + results.size());
        for (ScanResult result : results) {
            logInfo("WifiAgent: 检查SSID: " + result.SSID + " 是否匹配目标: " + connectSsid);
            // Scan results hold the SSID without quotes, so each one is wrapped before comparing.
            // For example, Home becomes "Home" and matches the target stored by connect with Home.
            if (connectSsid.equals("\"" + result.SSID + "\"")) {
                logInfo("WifiAgent: 找到匹配的WiFi网络");
                return true;
            }
        }
        logInfo("WifiAgent: 未找到匹配的WiFi网络");
        return false;
    }
}
