/*
 * Runs checks before BLE work. Each check returns null when it passes, or a BleErrorCode that
 * names the reason it fails. One shared instance is built from the first Context it is given. It
 * holds a FeatureManager for the download check and the system BluetoothManager for the adapter
 * check. The connection check keeps no state and only maps the flag the caller passes in.
 */
package sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import sdk.ble.entity.BleErrorCode;
import sdk.network.manager.FeatureManager;
import sdk.util.Logger;

/**
 * BLE权限检查管理器
 * 负责检查基础权限和BLE特定权限
 */
public class BlePermissionManager {
    
    public static BlePermissionManager instance;
    public final FeatureManager featureManager;
    public final BluetoothManager bluetoothManager;
    
    public BlePermissionManager(Context context) {
        context.getApplicationContext();
        this.featureManager = FeatureManager.getInstance(context);
        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
    
    /**
     * Synchronized lazy singleton: the context matters only on the first call, and later calls
     * ignore their argument.
     */
    public static synchronized BlePermissionManager getInstance(Context context) {
        if (instance == null) {
            instance = new BlePermissionManager(context);
        }
        return instance;
    }
    
    /**
     * 检查基础权限（当前跳过检查）
     * @return 始终返回null
     */
    public BleErrorCode checkBasePermission() {
        Logger.w("checkBasePermission: temporarily bypassed");
        return null;
    }
    
    /**
     * 检查下载相关权限
     * @return 错误码，如果权限检查通过或检查出现异常则返回null
     */
    public BleErrorCode checkDownloadPermission() {
        // Any exception from FeatureManager is logged and treated as a pass (null).
        // checkBluetoothState instead reports UNKNOWN_ERROR for an exception.
        try {
            if (!featureManager.isSupportDownload()) {
                return BleErrorCode.NO_DOWNLOAD_PERMISSION;
            }
            return null;
        } catch (Exception e) {
            Logger.e(e, "Exception occurred when checking download permissions");
            return null;
        }
    }
    
    /**
     * 检查蓝牙状态
     * @return 错误码，如果蓝牙状态正常则返回null
     */
    public BleErrorCode checkBluetoothState() {
        try {
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            // The null adapter is checked before isEnabled, so isEnabled never runs on a device
            // without Bluetooth. A null bluetoothManager throws on the getAdapter call and ends as
            // UNKNOWN_ERROR.
            if (adapter == null) {
                return BleErrorCode.BLUETOOTH_NOT_SUPPORTED;
            }
            
            if (!adapter.isEnabled()) {
                return BleErrorCode.BLUETOOTH_NOT_ENABLED;
            }
            
            return null;
        } catch (Exception e) {
            Logger.e(e, "Exception occurred when checking Bluetooth status");
            return BleErrorCode.UNKNOWN_ERROR;
        }
    }
    
    /**
     * 检查蓝牙连接状态
     * @param isConnected 当前是否已连接蓝牙
     * @return 错误码，如果蓝牙已连接则返回null
     */
    public BleErrorCode checkBluetoothConnection(boolean isConnected) {
        if (!isConnected) {
            return BleErrorCode.BLUETOOTH_NOT_CONNECTED;
        }
        return null;
    }
}
