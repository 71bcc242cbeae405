/*
 * Keeps one app-wide manager that owns Bluetooth device connections and one wifi controller, and
 * relays their events to listeners the app registers. It tracks a current agent, an optional
 * pending agent handed out by obtainAgent, and a list of backup agents whose serial number matched
 * a CONNECTED event. Connect failures, disconnects and Bluetooth OFF either rebuild the current
 * agent or fall back to a backup. bleListener is attached to every BleDeviceConnection the manager
 * builds, and wifiListener is attached to the wifi agent; both relay to a snapshot of their
 * listener lists. Static fields copy audio and pairing values from the current agent through
 * refreshSettings, and destroy tears everything down and resets those statics, so getOrCreate must
 * run before getInstance returns a manager.
 */
package com.albeto.sdk.proto;

import android.content.Context;

import com.torsatec.penblesdk.entity.BleDevice;

import java.util.ArrayList;
import java.util.List;

public class AgentManager {
    /**
     * Set once by getOrCreate and cleared by destroy; getInstance returns it unchanged, so it is
     * null before the first getOrCreate and after destroy.
     */
    public static AgentManager instance;
    /**
     * Target of refreshSettings, fetchOtaFileInfo and getDeviceStatus. The constructor,
     * removeAgentBySn and the Bluetooth OFF branch replace it with a fresh BleDeviceConnection;
     * fallbackAgent, selectAgent and selectAgentAt point it at an existing backup; destroy sets it
     * to null.
     */
    public BleDeviceApi currentAgent;
    /**
     * A second connection created by obtainAgent while the current agent is initialized. On a
     * matching CONNECTED event it joins the backups and may be promoted to current; OFF and
     * destroy drop it.
     */
    public BleDeviceApi pendingAgent;
    public DeviceController wifiAgent;
    public final String tag = "TntAgent";
    /**
     * Agents are appended in CONNECTED order, so the last entry is the one fallbackAgent picks.
     * The reference is final, which keeps the list returned by getBackupAgentList the same object
     * for the life of the manager.
     */
    public final ArrayList<BleDeviceApi> backupAgents = new ArrayList<>();

    public final String appKey;
    public final Context appContext;
    /**
     * The defaults match what refreshSettings computes for one audio channel: multiplier 1 and
     * maxLevel 1 * 80 = 80. destroy restores these values.
     */
    public static int multiplier = 1;
    /**
     * Copied from the current agent by refreshSettings, and reset to false by destroy.
     */
    public static boolean paired = false;
    public static boolean otaMode = false;

    public static int maxLevel = 80;
    /**
     * Written only by setCustomerCheckEnabled. destroy does not reset it, so its value carries
     * over to the next manager.
     */
    public static boolean customerCheckEnabled = true;
    /**
     * destroy resets versionTag to "V" and counter to 0, which are their starting values.
     */
    public static String versionTag = "V";
    public static int counter;
    /**
     * Field initializers run before the constructor body, so this listener already exists when the
     * constructor attaches it. Some handlers relay on the calling thread; bleConnectFail,
     * bleConnectStage, btStatusChange and deviceStatusDetailed hand delivery to
     * ThreadUtils.runAsyncNamed.
     */
    public final BleEventListener bleListener = new BleEventListener() {

        @Override
        public void batteryLevelUpdate(String sn, int level) {
            // Each relaying handler iterates over a copy of listeners. A callback that adds or
            // removes a listener therefore changes only the real list, and the ArrayList iterator
            // in use cannot throw ConcurrentModificationException. An exception from one listener
            // ends delivery to the rest of the copy and is logged.
            BleLogger.info(tag, "batteryLevelUpdate:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.batteryLevelUpdate(sn, level);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-batteryLevelUpdate-" + level);
                }
            }
        }

        @Override
        public void bleConnectFail(String sn, ProtocolConstants.HandshakeError handshakeError) {
            BleLogger.info(tag, "bleConnectFail:" + BleLogger.tagWithHash("sn", sn));
            // The failed agent is removed before fallbackAgent runs, so fallbackAgent cannot pick
            // it as the new current agent.
            removeAgentBySn(sn);
            fallbackAgent();
            if (listeners != null) {
                // The null check is repeated inside the task because destroy may set listeners to
                // null before the task runs.
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (listeners != null) {
                            List<BleEventListener> copy = new ArrayList<>(listeners);
                            for (BleEventListener listener : copy) {
                                listener.bleConnectFail(sn, handshakeError);
                            }
                            copy.clear();
                        }
                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-bleConnectFail-" + handshakeError);
                    }
                }, tag + "-bleConnectFail");
            }
        }

        @Override
        public void bleConnectStage(String sn, String name, String status) {
            if (listeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (listeners != null) {
                            List<BleEventListener> copy = new ArrayList<>(listeners);
                            for (BleEventListener listener : copy) {
                                listener.bleConnectStage(sn, name, status);
                            }
                            copy.clear();
                        }
                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-bleConnectStage-" + name);
                    }
                }, tag + "-bleConnectStage");
            }
        }

        @Override
        public void btStatusChange(String sn, BleState status) {
            BleLogger.info(tag, "btStatusChange:" + BleLogger.tagWithHash("sn", sn) + ", " + status);
            // This line and the branches below read currentAgent without a null check, so the
            // handler expects a live manager that has not been destroyed.
            BleLogger.info(tag, "cur sn:" + BleLogger.tagWithHash("sn", currentAgent.getSerialNumber()));
            // An agent is added to backups only when its serial number matches the current or
            // pending agent.
            if (status == BleState.CONNECTED) {
                if (currentAgent.getSerialNumber().equals(sn)) {
                    // The current agent stays current and also becomes the newest backup, so a
                    // later fallbackAgent can return to it.
                    backupAgents.add(currentAgent);
                } else if (pendingAgent != null && pendingAgent.getSerialNumber().equals(sn)) {
                    backupAgents.add(pendingAgent);
                    // Promotion happens only when the current agent is not initialized. Otherwise
                    // the pending agent stays in pendingAgent and is reachable as a backup through
                    // selectAgent or selectAgentAt.
                    if (!currentAgent.isInitialized()) {
                        currentAgent = pendingAgent;
                        pendingAgent = null;
                    }
                }
            } else if (status == BleState.DISCONNECTED) {
                // A disconnect follows the same path as bleConnectFail: matching backups are
                // dropped, then a backup may take over as current.
                removeAgentBySn(sn);
                fallbackAgent();
            } else if (status == BleState.OFF) {
                BleLogger.warn(tag, "BluetoothStatus.OFF");
                // Unlike removeAgentBySn and destroy, this branch clears the backups without
                // calling disconnectAll on them.
                backupAgents.clear();
                pendingAgent = null;
                // Bluetooth OFF builds the new agent with the manager's app key, whatever the sn in
                // the event.
                currentAgent = new BleDeviceConnection(appContext, AgentManager.this.appKey);
                currentAgent.setBleEventListener(bleListener);
            }
            // Delivery is set up after the state changes above, so a listener that reads
            // getCurrentAgent sees the agent chosen for this event.
            if (listeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (listeners != null) {
                            List<BleEventListener> copy = new ArrayList<>(listeners);
                            for (BleEventListener listener : copy) {
                                listener.btStatusChange(sn, status);
                            }
                            copy.clear();
                        }
                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-btStatusChange-" + status);
                    }
                }, tag + "-btStatusChange");
            }
        }

        @Override
        public void chargingStatusChange(String sn, boolean charging) {
            BleLogger.info(tag, "chargingStatusChange:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    // Same snapshot relay as batteryLevelUpdate, run on the thread that reported
                    // the event.
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.chargingStatusChange(sn, charging);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-chargingStatusChange-" + charging);
                }
            }
        }

        @Override
        public void deviceFotaResult(String sn, AppFotaPushRsp rsp) {
            BleLogger.info(tag, "蓝牙监控 deviceFotaResult:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceFotaResult(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceFotaResult-" + rsp);
                }
            }
        }

        @Override
        public void deviceFotaThirdVersion(String sn, GetThirdVersionRsp rsp) {
            BleLogger.info(tag, "deviceFotaThirdVersion:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceFotaThirdVersion(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceFotaThirdVersion-" + rsp);
                }
            }
        }

        @Override
        public void deviceLogSyncData(String sn, int sessionId, int chunkIndex, long offset, byte[] data) {
            // Each data chunk is passed to listeners unchanged; only sessionId, chunkIndex and
            // offset appear in the failure log, not the bytes.
            BleLogger.info(tag, "deviceLogSyncData:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceLogSyncData(sn, sessionId, chunkIndex, offset, data);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceLogSyncData-" + sessionId + "-" + chunkIndex + "-" + offset);
                }
            }
        }

        @Override
        public void deviceLogSyncEnd(String sn, SyncDeviceLogFileEndRsp rsp) {
            BleLogger.info(tag, "deviceLogSyncEnd:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceLogSyncEnd(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceLogSyncEnd-" + rsp);
                }
            }
        }

        @Override
        public void deviceLogSyncStop(String sn, StopSyncDeviceLogFileRsp rsp) {
            BleLogger.info(tag, "deviceLogSyncStop:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceLogSyncStop(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceLogSyncStop-" + rsp);
                }
            }
        }

        @Override
        public void deviceNewFeature(byte[] data) {
            // No serial number comes with this event, so listeners get only the raw bytes.
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceNewFeature(data);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceNewFeature-" + data);
                }
            }
        }

        @Override
        public void deviceOpRecordPause(String sn, RecordPauseRsp rsp) {
            BleLogger.info(tag, "deviceOpRecordPause:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceOpRecordPause(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceOpRecordPause-" + rsp);
                }
            }
        }

        @Override
        public void deviceOpRecordResume(String sn, RecordResumeRsp rsp) {
            BleLogger.info(tag, "deviceOpRecordResume:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceOpRecordResume(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceOpRecordResume-" + rsp);
                }
            }
        }

        @Override
        public void deviceOpRecordStart(String sn, RecordStartRsp rsp) {
            BleLogger.info(tag, "deviceOpRecordStart:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceOpRecordStart(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceOpRecordStart-" + rsp);
                }
            }
        }

        @Override
        public void deviceOpRecordStop(String sn, RecordStopRsp rsp) {
            BleLogger.info(tag, "deviceOpRecordStop:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceOpRecordStop(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceOpRecordStop-" + rsp);
                }
            }
        }

        @Override
        public void deviceOpStorageRsp(String sn, StorageRsp rsp) {
            BleLogger.info(tag, "deviceOpStorageRsp:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceOpStorageRsp(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceOpStorageRsp-" + rsp);
                }
            }
        }

        @Override
        public void deviceStatusDetailed(String sn, byte[] deviceStatus) {
            // deviceStatus must be non-null, because its length is read for the log before
            // anything is relayed.
            BleLogger.info(tag, "deviceStatusDetailed: sn=" + BleLogger.tagWithHash("sn", sn) +
                    ", rawStatus length=" + deviceStatus.length);
            if (listeners != null) {
                // Unlike the other relays that go through ThreadUtils.runAsyncNamed, this task
                // does not check listeners for null a second time; any exception inside it is
                // caught and logged.
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        List<BleEventListener> copy = new ArrayList<>(listeners);
                        for (BleEventListener listener : copy) {
                            listener.deviceStatusDetailed(sn, deviceStatus);
                        }
                        copy.clear();
                    } catch (Exception e) {
                        BleLogger.warn(tag, e, "deviceStatusListener.onDeviceStatusChanged failed");
                    }
                }, tag + "-deviceStatusDetailed");
            }

        }

        @Override
        public void deviceStatusRsp(String sn, GetStateRsp rsp) {
            BleLogger.info(tag, "deviceStatusRsp:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceStatusRsp(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceStatusRsp-" + rsp);
                }
            }
        }

        @Override
        public void deviceSwitchWifiMode(String sn, StatusRsp rsp) {
            BleLogger.info(tag, "deviceSwitchWifiMode:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceSwitchWifiMode(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceSwitchWifiMode-" + rsp);
                }
            }
        }

        @Override
        public void deviceWifiSyncStartRsp(String sn, int code) {
            BleLogger.info(tag, "deviceWifiSyncStartRsp:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.deviceWifiSyncStartRsp(sn, code);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-deviceWifiSyncStartRsp-" + code);
                }
            }
        }

        @Override
        public void handshakeWaitSure(String sn, long l) {
            BleLogger.info(tag, "handshakeWaitSure:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.handshakeWaitSure(sn, l);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-handshakeWaitSure-" + l);
                }
            }
        }

        @Override
        public void motorStatus(String sn, int status) {
            BleLogger.info(tag, "motorStatus:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.motorStatus(sn, status);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-motorStatus-" + status);
                }
            }
        }

        @Override
        public void mtuChange(String sn, int mtu, boolean enable) {
            BleLogger.info(tag, "mtuChange:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.mtuChange(sn, mtu, enable);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-mtuChange-" + mtu);
                }
            }
        }

        @Override
        public void rssiChange(String sn, int rssi) {
            // rssiChange is relayed without an info log, unlike most other device events.
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.rssiChange(sn, rssi);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-rssiChange-" + rssi);
                }
            }
        }

        @Override
        public void scanBleDeviceReceiver(BleDevice device) {
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.scanBleDeviceReceiver(device);
                    }
                    copy.clear();
                } catch (Exception e) {

                }
            }
        }

        @Override
        public void scanFail(ProtocolConstants.BleScanError error) {
            // scanFail has no serial number, since the failure concerns scanning rather than one
            // device.
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.scanFail(error);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-scanFail-" + error);
                }
            }
        }

        @Override
        public void sendMoreFailDisconnect(String sn) {
            BleLogger.info(tag, "sendMoreFailDisconnect:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.sendMoreFailDisconnect(sn);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-sendMoreFailDisconnect");
                }
            }
        }

        @Override
        public void stickAngles(String sn, AnglesRsp rsp) {
            BleLogger.info(tag, "angles:" + BleLogger.tagWithHash("sn", sn));
            if (listeners != null) {
                try {
                    List<BleEventListener> copy = new ArrayList<>(listeners);
                    for (BleEventListener listener : copy) {
                        listener.stickAngles(sn, rsp);
                    }
                    copy.clear();
                } catch (Exception e) {
                    BleLogger.warn(tag, e, tag + "-stickAngles-" + rsp);
                }
            }
        }
    };

    /**
     * Walks the list backwards so removing an entry does not shift the entries still to be
     * visited. Every backup whose serial number matches is disconnected before it is dropped.
     */
    public final void removeAgentBySn(String sn) {
        for (int i = backupAgents.size() - 1; i >= 0; i--) {
            if (backupAgents.get(i).getSerialNumber().equals(sn)) {
                backupAgents.get(i).disconnectAll();
                backupAgents.remove(i);

            }
        }

        // The current agent is replaced by a fresh connection if it is null, busy, left with no
        // backups, is the agent being removed, or has an empty serial number. The replacement is
        // built with the manager's app key.
        if (this.currentAgent == null || this.currentAgent.isBusy()
                || backupAgents.isEmpty()
                || this.currentAgent.getSerialNumber().equals(sn)
                || this.currentAgent.getSerialNumber().isEmpty()
        ) {
            // Example: backups [A(sn1), B(sn2)] with B current. Removing "sn1" disconnects and
            // drops A, leaving [B]. B is kept as current if it is not busy, because the list is
            // not empty and its serial number differs. Removing "sn2" instead empties the list and
            // also matches B, so a new connection is built here.
            this.currentAgent = new BleDeviceConnection(appContext, this.appKey);
            this.currentAgent.setBleEventListener(bleListener);
        }
    }

    public AgentManager(Context context, String appKey) {
        // The application context is stored rather than the caller's context, so the long-lived
        // singleton does not hold on to a shorter-lived one such as an Activity.
        this.appContext = context.getApplicationContext();
        this.appKey = appKey;
        // The first current agent is a fresh, unconnected connection. btStatusChange adds it to
        // the backups only after a CONNECTED event carries its serial number.
        this.currentAgent = new BleDeviceConnection(context.getApplicationContext(), appKey);
        this.currentAgent.setBleEventListener(bleListener);
        // The wifi agent gets the same app key and is wired to wifiListener, which was already
        // built by its field initializer.
        this.wifiAgent = new WifiAgent(context.getApplicationContext(), appKey);
        this.wifiAgent.setListener(wifiListener);

        // Called last, after appContext and appKey are assigned, because the check reads both.
        checkCustomer();
    }

    /**
     * Copies values from the current agent into the static fields, so currentAgent must be
     * non-null. Example: a getAudioChannel of 2 gives multiplier 2 and maxLevel 160.
     */
    public final void refreshSettings() {
        // getAudioChannel is read once for multiplier and again for maxLevel, so both values come
        // from the same agent as long as its channel count does not change between the two calls.
        multiplier = getCurrentAgent().getAudioChannel();
        maxLevel = getCurrentAgent().getAudioChannel() * 80;
        paired = getCurrentAgent().isPaired();
        otaMode = getCurrentAgent().isOtaMode();
    }

    public void fallbackAgent() {
        // fall back to the last connected agent when the current one is not initialized
        if (!currentAgent.isInitialized() && backupAgents.size() > 0) {
            // Picks the most recently added backup. Example: with backups [A, B] and an
            // uninitialized current agent, B becomes current and the static settings are refreshed
            // from B.
            currentAgent = backupAgents.get(backupAgents.size() - 1);
            // Settings are refreshed only when a switch happens here. selectAgent and
            // selectAgentAt do not call refreshSettings, so after those calls the statics still
            // hold the previous agent's values until something calls it.
            refreshSettings();
        }
    }

    public BleDeviceApi getCurrentAgent() {
        return currentAgent;
    }

    public BleDeviceApi obtainAgent() {
        // When the current agent is already initialized, a new pending connection is returned so
        // the current one is left alone. Once that connection reports CONNECTED with its serial
        // number, btStatusChange adds it to the backups.
        if (currentAgent.isInitialized()) {
            // Any earlier pending agent is replaced here without a call to disconnectAll.
            pendingAgent = new BleDeviceConnection(appContext, appKey);
            pendingAgent.setBleEventListener(bleListener);
            return pendingAgent;
        } else {
            return currentAgent;
        }
    }

    public static void setCustomerCheckEnabled(boolean enabled) {
        // Writes the static flag and then resets the HttpUtils singleton. The reset happens
        // whether or not the value changed.
        customerCheckEnabled = enabled;
        HttpUtils.getInstance().reset();
    }

    public void checkCustomer() {
        ThreadUtils.runAsyncNamed(() -> {
            // A failed verification is only logged here; the manager stays usable whatever
            // verifyContext returns.
            if (!HttpUtils.getInstance().verifyContext(appContext, appKey)) {
                BleLogger.error(tag, "!!!checkCustomer fail :" + appKey);
            }
        }, "tryCheckCustomer");
    }

    public String getCustomerId() {
        // Read from the HttpUtils singleton, so the value may not be set until the check started
        // by checkCustomer has finished.
        return HttpUtils.getInstance().getCustomerId();
    }

    public ArrayList<BleDeviceApi> getBackupAgentList() {
        // Returns the manager's own list, not a copy, so changes made by the caller alter
        // backupAgents directly.
        return backupAgents;
    }

    /**
     * select specific device
     */
    public void selectAgent(String sn) {
        // Matches with equals, and keeps the current agent if no backup has that serial number.
        for (BleDeviceApi it : backupAgents) {
            // If several backups share a serial number, the earliest one in the list is chosen.
            if (it.getSerialNumber().equals(sn)) {
                currentAgent = it;
                break;
            }
        }
    }

    public void selectAgentAt(int i) {
        // Only the upper bound is checked. Callers must pass a non-negative index, because get
        // throws for a negative one.
        if (i >= backupAgents.size()) return;
        currentAgent = backupAgents.get(i);
    }

    public DeviceController getWifiAgent() {
        return wifiAgent;
    }

    /**
     * Later calls return the existing instance and ignore their context and app key arguments.
     */
    public static AgentManager getOrCreate(Context context, String appKey) {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (AgentManager.class) {
                if (instance == null) {
                    instance = new AgentManager(context, appKey);
                }
            }
        }
        return instance;
    }

    public static AgentManager getInstance() {
        // Does not create a manager; it returns null until getOrCreate has run, and again after
        // destroy.
        return instance;
    }

    public final void logInfo(String message) {
        BleLogger.info(tag, message);
    }

    public final void logError(String message) {
        // Errors are written at BleLogger's warn level, not its error level.
        BleLogger.warn(tag, message);
    }

    public void destroy() {
        logInfo("--- onDestroy ---");

        // Teardown runs in this order: the pending agent, every backup, the current agent, then
        // the wifi agent. After that, both listener lists and the static state are cleared.
        if (pendingAgent != null) {
            pendingAgent.disconnectAll();
        }
        pendingAgent = null;
        if (backupAgents.size() > 0) {
            for (BleDeviceApi it : backupAgents) {
                it.disconnectAll();
            }
            backupAgents.clear();
        }
        if (currentAgent != null) {
            currentAgent.disconnectAll();
        }
        // After this line, handlers and methods that read currentAgent without a null check cannot
        // run on this manager; the next getOrCreate builds a new one.
        currentAgent = null;

        if (wifiAgent != null) {
            wifiAgent.destroy();
        }
        wifiAgent = null;

        if (listeners != null) {
            listeners.clear();
        }
        // Setting the list to null, rather than only clearing it, makes the relay handlers skip
        // delivery. addListener creates a fresh list if one is needed later.
        listeners = null;

        if (wifiListeners != null) {
            wifiListeners.clear();
        }
        wifiListeners = null;

        // Clearing the singleton lets getOrCreate build a new manager with new context and appKey
        // arguments.
        AgentManager.instance = null;
        // Restores the statics to their declared defaults; customerCheckEnabled is not among them.
        multiplier = 1;
        maxLevel = 80;
        paired = false;
        otaMode = false;
        versionTag = "V";
        counter = 0;
    }

    /**
     * Created lazily by addListener, and null again after destroy. Every relay handler checks for
     * null before copying it.
     */
    public List<BleEventListener> listeners;

    public boolean addListener(BleEventListener bleEventListener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener that is already registered is not added twice, and the call still returns
        // true.
        if (listeners.contains(bleEventListener)) return true;
        return listeners.add(bleEventListener);
    }

    public boolean removeListener(BleEventListener bleEventListener) {
        // With no list yet, nothing can be registered, so removal reports true. Otherwise the call
        // returns List.remove's result, which is false for a listener that was never added.
        if (listeners == null) return true;
        return listeners.remove(bleEventListener);
    }

    public void clearListeners() {
        if (listeners == null) return;
        // Empties the list but keeps it non-null, unlike destroy, which drops the list itself.
        listeners.clear();
    }

    /**
     * Attached to the wifi agent. Every event except onOtaStatus is forwarded asynchronously to
     * wifiListeners.
     */
    public final ResponseListener wifiListener = new ResponseListener() {
        @Override
        public void onBatteryLevelUpdate(boolean charging, int battery, int voltage) {
            // Each wifi event follows the BLE async pattern: check for null, hand the work to
            // ThreadUtils.runAsyncNamed, check again inside the task, then iterate over a snapshot
            // copy.
            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onBatteryLevelUpdate(charging, battery, voltage);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-batteryLevelUpdate-" + charging + "-" + battery + "-" + voltage);
                    }
                }, tag + "-batteryLevelUpdate");
            }
        }

        @Override
        public void onHandshakeSuccess() {
            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onHandshakeSuccess();
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-clientConnected-");
                    }
                }, tag + "-clientConnected");
            }
        }

        @Override
        public void onProgress(double d) {
            if (wifiListeners != null) {

                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onProgress(d);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-clientConnected-");
                    }
                }, tag + "-clientConnected");
            }
        }

        @Override
        public void onOtaStatus(ProtocolConstants.OtaTransferStatus status) {
            // onOtaStatus is never forwarded to wifiListeners. Only status code 0x00 triggers
            // closeOtaFile.
            if (status.getCode() == 0x00)
                OtaPushHelper.getInstance().closeOtaFile();
        }

        @Override
        public void onClientTips(TipsRsp rsp) {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onClientTips(rsp);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-clientTips-" + rsp);
                    }
                }, tag + "-clientTips");
            }
        }

        @Override
        public void onWifiClosed(WifiCloseRsp response) {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiClosed(response);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-deviceSwitchBtMode-" + response);
                    }
                }, tag + "-deviceSwitchBtMode");
            }
        }

        @Override
        public void onWifiConnected() {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiConnected();
                            }
                            copy.clear();
                        }


                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-wifiConnected-");
                    }
                }, tag + "-wifiConnected");
            }
        }


        @Override
        public void onWifiScanFinish() {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiScanFinish();
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-wifiScanFinish-");
                    }
                }, tag + "-wifiScanFinish");
            }
        }

        @Override
        public void onClientDisconnect() {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onClientDisconnect();
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-clientDisconnect-");
                    }
                }, tag + "-clientDisconnect");
            }
        }

        @Override
        public void onWifiDisconnected() {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiDisconnected();
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-wifiDisconnected-");
                    }
                }, tag + "-wifiDisconnected");
            }
        }

        @Override
        public void onWifiStatusChange(WifiState newStatus, WifiState oldStatus) {

            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiStatusChange(newStatus, oldStatus);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-wifiStatusChange-" + newStatus);
                    }
                }, tag + "-wifiStatusChange");
            }

        }

        @Override
        public void onWifiConnectFail(ProtocolConstants.ConnectError connectError) {
            if (wifiListeners != null) {
                ThreadUtils.runAsyncNamed(() -> {
                    try {
                        if (wifiListeners != null) {
                            List<ResponseListener> copy = new ArrayList<>(wifiListeners);
                            for (ResponseListener item : copy) {
                                item.onWifiConnectFail(connectError);
                            }
                            copy.clear();
                        }

                    } catch (Exception e) {
                        BleLogger.warn(tag, e, tag + "-wifiConnectFail-" + connectError);
                    }
                }, tag + "-wifiConnectFail");
            }
        }
    };

    /**
     * Managed like listeners: created by addWifiListener, emptied by clearWifiListeners, and set
     * to null by destroy.
     */
    public List<ResponseListener> wifiListeners;

    public boolean addWifiListener(ResponseListener responseListener) {
        if (wifiListeners == null) {
            wifiListeners = new ArrayList<>();
        }
        // A duplicate registration is skipped and reported as success.
        if (wifiListeners.contains(responseListener)) return true;
        return wifiListeners.add(responseListener);
    }

    public boolean removeWifiListener(ResponseListener responseListener) {
        // Returns true when no list exists yet, and otherwise the result of List.remove.
        if (wifiListeners == null) return true;
        return wifiListeners.remove(responseListener);
    }

    public void clearWifiListeners() {
        if (wifiListeners == null) return;
        wifiListeners.clear();
    }

    public void fetchOtaFileInfo(Callbacks.BoolCallback callback, Callbacks.ResponseCallback<OtaFileInfoRsp> rsp) {
        // Delegates to the current agent, which supplies both callbacks.
        if (currentAgent != null) {
            currentAgent.fetchOtaFileInfo(callback, rsp);
            return;
        }
        // With no current agent, for example after destroy, both callbacks still fire: the bool
        // callback with false and the response callback with null. Each is skipped if it is null.
        if (callback != null) {
            callback.onCallback(false);
        }
        if (rsp != null) rsp.onCallback(null);
    }

    public void getDeviceStatus(Callbacks.BoolCallback callback, Callbacks.ResponseCallback<GetDeviceStatusRsp> rsp) {
        // Same delegation and failure reporting as fetchOtaFileInfo.
        if (currentAgent != null) {
            currentAgent.getDeviceStatus(callback, rsp);
            return;
        }
        if (callback != null) {
            callback.onCallback(false);
        }
        if (rsp != null) rsp.onCallback(null);
    }

    public void getDeviceStatus(Callbacks.BoolCallback callback) {
        if (currentAgent != null) {
            // The single-callback form passes null for the response callback, so the agent reports
            // only through the bool callback.
            currentAgent.getDeviceStatus(callback, null);
        } else if (callback != null) {
            // Without a current agent, the only failure signal is false, and it is sent only when
            // a callback was supplied.
            callback.onCallback(false);
        }
    }
}
