/*
 * Base for BLE responses. The constructor reads a 16-bit confirm type at offset 1 and throws
 * unless it equals getBleConfirmType. That method runs before any subclass field is set, so it
 * must return a constant.
 */
package sdk.ble.entity.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public abstract class BaseRspBleBean {


	public String tag = getClass().getSimpleName();

	public BaseRspBleBean(byte[] spBytes) throws Exception{
		int confirmType = TntBleCommUtils.getInstance().readInt16(spBytes,1);
		if(confirmType != getBleConfirmType()){
			throw new Exception(tag+" Mismatch");
		}
	}


	/**
	 * 获取ble协议中要求的确认ID
	 *
	 * @return id
	 */
	public abstract int getBleConfirmType();

}
