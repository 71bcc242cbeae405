/*
 * Base for responses that carry a JSON body. The constructor runs parsePackage, which checks the
 * confirm id and copies out the body. Layout: a 24-bit value at offset 0, the pduVersion byte at
 * 3, a 16-bit confirm id at 4, a 16-bit body length at 6, and the body from offset 8.
 */
package sdk.ble.entity.response;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.util.Logger;

public abstract class BaseRspWifiBean {


	public String tag = getClass().getSimpleName();

	public int pkgLength;
	public int pduVersion;

	public BaseRspWifiBean(byte[] spBytes) throws Exception{
		parsePackage(spBytes);
	}
	/**
	 * 获取ble协议中要求的确认ID
	 *
	 * @return id
	 */
	public abstract int getBleConfirmType();

    public int getPduVersion() {
        return pduVersion;
    }

    public final void parsePackage(byte[] datas) throws Exception{
		TntBleCommUtils.getInstance().readInt24(datas,0);

		int pduVersion = TntBleCommUtils.getInstance().readInt8(datas,3);
		this.pduVersion = pduVersion;
		int confirmIds = TntBleCommUtils.getInstance().readInt16(datas,4);
		if(confirmIds != getBleConfirmType()){
			throw new Exception(tag+" Mismatch");
		}
		this.pkgLength = TntBleCommUtils.getInstance().readInt16(datas,6);
		// The array must hold 8 + pkgLength bytes. For example, pkgLength 5 needs 13 bytes; a
		// shorter array makes arraycopy throw, and that is reported as a length mismatch.
		byte[] jsonBytes = new byte[this.pkgLength];
		try {
			System.arraycopy(datas,8,jsonBytes,0,pkgLength);
		} catch (Exception e) {
			throw new Exception(tag+" pkgBytes len:"+pkgLength+" Mismatch data length");
		}
		String resJson = new String(jsonBytes,StandardCharsets.UTF_8);
		// Invalid JSON is only logged, and construction still succeeds.
		try {
			new JSONObject(resJson);
		} catch (JSONException e) {
			Logger.e(tag,e,"new response Json error");
		}
	}

	@Override
	public String toString() {
		return "BaseRspPkgBean{" +
				"pduVersion=" + pduVersion +
				'}';
	}

}
