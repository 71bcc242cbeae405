/*
 * Rebuilds a device statistics set from SyncStatFileRsp fragments, parses it into a Statistics
 * object and saves its JSON through HttpUtils. The single shared instance keeps the fragments and
 * the set's date between calls, so fragments of one set must come through it in turn. A new date
 * restarts collection, and the last fragment triggers parsing and a reset. The data holds a
 * version and an RTC day, then a length-prefixed user block and a length-prefixed settings block.
 * Each block is parsed only when it is long enough and fits inside the data.
 */
package com.albeto.sdk.proto;

import android.util.SparseArray;

import com.torsatec.penblesdk.utils.TntBleCommUtils;

public class StatisticsHelper {

  public final String tag = "StatisticsHelper";

  /**
   * Created eagerly; every caller of getInstance shares its fragment state.
   */
  public static final StatisticsHelper instance = new StatisticsHelper();

  public int mDate = 0;

  /**
   * Holds fragments keyed by index. mDate is the date of the set being collected, and 0 means
   * no set.
   */
  public final SparseArray<byte[]> mSparseArray = new SparseArray<>();
  /**
   * Copied into each parsed set as its serial number; it stays empty until setUserId is called.
   */
  public String userId = "";


  public static StatisticsHelper getInstance() {
    return instance;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * Returns true while a set is still being collected and after a reset. Once a set is complete,
   * it returns the result of the save.
   */
  public boolean handlePacket(SyncStatFileRsp rsp) {
    int reason = rsp.getReason();
    // A reason of 0 or more ends the transfer. The collected fragments are discarded without being
    // parsed.
    if (reason >= 0) {
      mSparseArray.clear();
      mDate = 0;
      return true;
    }
    //第一次
    if (mDate == 0) {
      mDate = rsp.getDate();
    } else if (mDate != rsp.getDate()) {
      //日期不同，认为是一个新的包，原来的包是无效的
      mSparseArray.clear();
      mDate = rsp.getDate();
    }
    mSparseArray.append(rsp.getIndex(), rsp.getData());
    // A set completes when the fragment with index total - 1 arrives. For example, with total 3 it
    // completes at index 2, whatever else has arrived.
    if (rsp.getTotal() == rsp.getIndex() + 1) {
      byte[] orgBytes = new byte[0];
      // Fragments are joined by looking up keys 0 to size - 1 in order.
      for (int i = 0; i < mSparseArray.size(); i++) {
        byte[] data = mSparseArray.get(i);
        orgBytes = ByteUtils.concatBytes(orgBytes, data);
      }
      BleLogger.info("StatisticsHelper", "origin data: " + ByteUtils.bytesToHex(orgBytes));
      Statistics statistics = new Statistics();
      Statistics.UserItem statUserItem = new Statistics.UserItem();
      Statistics.SetItem statSetItem = new Statistics.SetItem();

      //解析DeviceStatisticsBean
      statistics.setSn(userId);
      // Header layout: a 16-bit version at 0, a 32-bit RTC day at 2, the user block length at 6,
      // and the user block from offset 8.
      statistics.setVersion(
          TntBleCommUtils.getInstance()
              .readInt16(orgBytes, 0));
      statistics.setRtcDay(TntBleCommUtils.getInstance()
          .readInt32(orgBytes, 2));

      //解析StatUserItemBean
      int userBeanLenOffset = 6;
      int userBeanLen = TntBleCommUtils.getInstance().readInt16(orgBytes, userBeanLenOffset);
      BleLogger.info("StatisticsHelper", "userBeanLen: " + userBeanLen);
      // The user block is parsed only if it holds its 90 bytes of fixed fields and lies fully
      // inside the data.
      if (userBeanLen >= 90 && userBeanLen <= orgBytes.length - (userBeanLenOffset + 2)) {
        // The 90 bytes are the fixed fields read below: 16 bytes of counters and duration, 26 for
        // the duration buckets, 20 for the key-press buckets and 28 for the remaining counts and
        // durations.
        byte[] userItemData = new byte[userBeanLen];
        System.arraycopy(orgBytes,
            userBeanLenOffset + 2, userItemData, 0,
            userBeanLen);
        //解析
        int offset = 0;
        statUserItem.setRtRecCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //实时录音次数记录
        // Each read moves offset on by its width: 2 bytes for 16-bit values and 4 bytes for 32-bit
        // values.
        offset += 2;
        statUserItem.setOffRecCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //离线录音次数
        offset += 2;
        statUserItem.setRecTotalDuration(
            TntBleCommUtils.getInstance()
                .readInt32(userItemData, offset)); //录音总时长
        offset += 4;
        statUserItem.setLowPowerOffCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //低电量关机次数
        offset += 2;
        statUserItem.setUDiskCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //U盘模式进入次数
        offset += 2;
        statUserItem.setEarphoneCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //耳机模式进入次数
        offset += 2;
        statUserItem.setRecUploadCnt(
            TntBleCommUtils.getInstance()
                .readInt16(userItemData, offset)); //录音上传次数
        offset += 2;

        //录音文件时长分布
        int recLength = 13;
        // Thirteen 16-bit buckets, 26 bytes, starting at offset 16 of the block.
        int[] recCntArr = new int[recLength];
        for (int i = 0; i < recCntArr.length; i++) {
          recCntArr[i] = TntBleCommUtils.getInstance().readInt16(userItemData, offset);
          offset += 2;
        }
        statUserItem.setRecDurationCnt(recCntArr);

        //按键次数分布
        int pressLength = 10;
        // Ten 16-bit buckets, 20 bytes, starting at offset 42.
        int[] keyPressArr = new int[pressLength];
        for (int i = 0; i < keyPressArr.length; i++) {
          keyPressArr[i] = TntBleCommUtils.getInstance().readInt16(userItemData, offset);
          offset += 2;
        }
        statUserItem.setKeyPressCnt(keyPressArr);

        statUserItem.setVoicePlayCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setVoicePlayDuration(
            TntBleCommUtils.getInstance().readInt32(userItemData, offset));
        offset += 4;
        statUserItem.setAppClearFsCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setFotaCnt(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setMp3PlayCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setMp3PlayDuration(
            TntBleCommUtils.getInstance().readInt32(userItemData, offset));
        offset += 4;
        statUserItem.setRereadCnt(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setCollectCnt(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2;
        statUserItem.setAutoRecCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //自动录音次数（定时录）
        offset += 2;
        statUserItem.setUnbindCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //解绑次数
        offset += 2;
        statUserItem.setAcceleratePlayCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //进入倍速播放次数
        offset += 2;
        statUserItem.setDeceleratePlayCnt(
            TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //进入降速播放次数
        offset += 2;

        // Only a block longer than 90 bytes carries autoPowerOffCnt at offset 90; for example, a
        // length of 92 includes it.
        if (userBeanLen > offset) {
          statUserItem
              .setAutoPowerOffCnt(
                  TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        }
        statistics.setUserItem(statUserItem);
      } else {
        BleLogger.info("StatisticsHelper", "not statUserItemBean");
      }

      //解析SettingItem
      int setBeanLenOffset = 8 + userBeanLen;
      // If fewer than two bytes remain, the length is taken as 0, which fails the size check
      // below.
      int setBeanLen = setBeanLenOffset >= 0 && orgBytes.length - setBeanLenOffset >= 2
          ? TntBleCommUtils.getInstance().readInt16(orgBytes, setBeanLenOffset)
          : 0;
      BleLogger.info("StatisticsHelper", "setBeanLen: " + setBeanLen);
      // The 27 bytes are the fixed settings fields: one or two bytes each, plus a 4-byte date.
      if (setBeanLen >= 27 && setBeanLen <= orgBytes.length - (setBeanLenOffset + 2)) {
        byte[] userItemData = new byte[setBeanLen];
        System.arraycopy(orgBytes,
            setBeanLenOffset + 2,
            userItemData, 0, setBeanLen);
        int offset = 0;
        statSetItem.setPrivacyStatus(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1;
        statSetItem.setLedStatus(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //录音呼吸指示灯
        offset += 1;
        statSetItem.setTimezone(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1;
        statSetItem.setRecMode(TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //录音模式
        offset += 2;
        statSetItem.setRecScene(TntBleCommUtils.getInstance().readInt16(userItemData, offset)); //场景
        offset += 2;
        statSetItem.setLanguage(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //语言
        offset += 1;
        statSetItem.setBackLight(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1;
        statSetItem.setBrightness(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1;
        statSetItem.setPwdStatus(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //密码使能状态
        offset += 1;
        statSetItem.setRecSubSec(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1;
        statSetItem.setAutoRecOn(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //录音状态
        offset += 1;
        statSetItem
            .setAutoRecCycle(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //录音周期
        offset += 1;
        statSetItem
            .setAutoRecStart(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2; //录音开始时间
        statSetItem.setAutoRecEnd(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2; //录音结束时间
        statSetItem
            .setAutoRecOnceDate(TntBleCommUtils.getInstance().readInt32(userItemData, offset));
        offset += 4; //只录一次的日期
        statSetItem
            .setRereadTimes(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1; //复读次数
        statSetItem
            .setRereadInterval(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        offset += 1; //复读间隔时间
        statSetItem
            .setPlayMode(TntBleCommUtils.getInstance().readInt8(userItemData, offset)); //播放模式
        offset += 1;
        statSetItem
            .setVariablePlay(TntBleCommUtils.getInstance().readInt16(userItemData, offset));
        offset += 2; //变速播放的值

        // A settings block longer than 27 bytes also carries autoDelRec at offset 27.
        if (setBeanLen > offset) {
          statSetItem
              .setAutoDelRec(TntBleCommUtils.getInstance().readInt8(userItemData, offset));
        }
        statistics.setSetItem(statSetItem);
      } else {
        BleLogger.info("StatisticsHelper", "not statSetItemBean");
      }

      BleLogger.info("StatisticsHelper", "statistics bean:" + statistics);
      String statJson = statistics.toJson();
      // State is reset before saving, so the next fragment starts a new set whatever the save
      // returns.
      mSparseArray.clear();
      mDate = 0;
      BleLogger.info("StatisticsHelper", statJson);
      return HttpUtils.getInstance().saveOperation(statJson);
    }
    return true;
  }
}
