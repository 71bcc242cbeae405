/*
 * Holds one device statistics record: serial, version and rtcDay, plus an optional block of usage
 * counters (UserItem) and an optional block of settings (SetItem). Values are filled in through
 * setters. toJson assembles the JSON text by hand with String.format under Locale.ROOT, so numbers
 * use ASCII digits without grouping whatever the device locale is. Each nested block writes its
 * own object, which the outer toJson pastes in unquoted, and a null block is left out entirely.
 */
package com.albeto.sdk.proto;

import java.util.Arrays;
import java.util.Locale;

// 数据结构BEAN
public class Statistics {
    public String sn;
    /**
     * Written under the short key ver, in both toJson and toString.
     */
    public int version;
    public long rtcDay;
    /**
     * Either block may stay null, in which case toJson drops its key instead of writing null.
     */
    public UserItem userItem;
    public SetItem setItem;

    /**
     * Setters like this one only store the value. Nothing is formatted until toJson or toString is
     * called.
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    @Override
    public String toString() {
        // Uses the same key names as toJson but calls the nested toString methods, so the nested
        // parts are labelled TntStatUserItemBean and TntStatSetItemBean.
        return "Statistics{" +
                "sn='" + sn + '\'' +
                ", ver=" + version +
                ", rtcDay=" + rtcDay +
                ", TntStatUserItem=" + userItem +
                ", TntStatSetItem=" + setItem +
                '}';
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setRtcDay(long rtcDay) {
        this.rtcDay = rtcDay;
    }

    public void setUserItem(UserItem userItem) {
        this.userItem = userItem;
    }

    public void setSetItem(SetItem setItem) {
        this.setItem = setItem;
    }

    /**
     * Picks one of four templates according to which blocks are set. The three shared keys come
     * first in each, so a new top-level field has to be added to all four.
     */
    public String toJson() {
        if (userItem != null && setItem != null) {
            // With both blocks set, counters come before settings, for example
            // {"sn":"A1","ver":3,"rtcDay":12,"TntStatUserItem":{...},"TntStatSetItem":{...}}.
            String jsonData = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s,\"TntStatSetItem\":%s}", sn, version, rtcDay, userItem.toJson(), setItem.toJson());
            return jsonData;
        } else if (userItem != null) {
            // With only counters set, the settings key is left out rather than written as null.
            String jsonData = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatUserItem\":%s}", sn, version, rtcDay, userItem.toJson());
            return jsonData;
        } else if (setItem != null) {
            // With only settings set, the counters key is left out.
            String jsonData = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d,\"TntStatSetItem\":%s}", sn, version, rtcDay, setItem.toJson());
            return jsonData;
        } else {
            // With neither block set, only sn, ver and rtcDay are written.
            String jsonData = String.format(Locale.ROOT, "{\"sn\":\"%s\",\"ver\":%d,\"rtcDay\":%d}", sn, version, rtcDay);
            return jsonData;
        }

    }

    /**
     * Usage counters reported for the device. All scalars default to 0 and both arrays default to
     * null until a setter runs.
     */
    public static class UserItem {
        public int rtRecCnt; //新增APP录音
        public int offRecCnt; //新增离线录音
        /**
         * Durations are longs written with %d like the counts, with no unit conversion.
         */
        public long recTotalDuration; //总录音时长
        public int lowPowerOffCnt; //新增低电模式关机
        public int uDiskCnt; //新增U盘插拔次数
        public int earphoneCnt; //新增耳机插拔次数

        public int recUploadCnt; //新增录音上传次数
        /**
         * Holds a series of counts. Its length is whatever the caller passes, and toJson writes
         * every element.
         */
        public int[] recDurationCnt; //录音时长分段计数

        /**
         * Written right after recDurationCnt in toJson, both as JSON arrays of integers.
         */
        public int[] keyPressCnt; //按键计数
        public int voicePlayCnt; //语音播放次数
        public long voicePlayDuration; //语音播放总时长

        public int appClearFsCnt; //APP清空FS的次数
        public int fotaCnt; //升级成功次数
        public int mp3PlayCnt; //MP3播放次数
        public long mp3PlayDuration; //MP3播放时长

        public int rereadCnt; //重听次数
        public int collectCnt; //星标次数

        public int autoRecCnt; //自动开始录音次数
        public int unbindCnt;//解绑次数

        public int acceleratePlayCnt;  //加速播放次数
        public int deceleratePlayCnt; //减速播放次数

        public int autoPowerOffCnt; //自动关机次数

        /**
         * Stores the caller's array itself, not a copy, so later changes to that array show up in
         * toString and toJson.
         */
        public void setKeyPressCnt(int[] keyPressCnt) {
            this.keyPressCnt = keyPressCnt;
        }
        public void setRecTotalDuration(long recTotalDuration){
            this.recTotalDuration = recTotalDuration;
        }

        public void setVoicePlayDuration(long voicePlayDuration) {
            this.voicePlayDuration = voicePlayDuration;
        }

        public void setAutoRecCnt(int autoRecCnt) {
            this.autoRecCnt = autoRecCnt;
        }

        public void setCollectCnt(int collectCnt) {
            this.collectCnt = collectCnt;
        }

        public void setDeceleratePlayCnt(int deceleratePlayCnt) {
            this.deceleratePlayCnt = deceleratePlayCnt;
        }

        public void setEarphoneCnt(int earphoneCnt) {
            this.earphoneCnt = earphoneCnt;
        }

        public void setFotaCnt(int fotaCnt) {
            this.fotaCnt = fotaCnt;
        }

        public void setLowPowerOffCnt(int lowPowerOffCnt) {
            this.lowPowerOffCnt = lowPowerOffCnt;
        }

        public void setMp3PlayCnt(int mp3PlayCnt) {
            this.mp3PlayCnt = mp3PlayCnt;
        }

        public void setOffRecCnt(int offRecCnt) {
            this.offRecCnt = offRecCnt;
        }

        public void setRecUploadCnt(int recUploadCnt) {
            this.recUploadCnt = recUploadCnt;
        }

        public void setRereadCnt(int rereadCnt) {
            this.rereadCnt = rereadCnt;
        }

        public void setRtRecCnt(int rtRecCnt) {
            this.rtRecCnt = rtRecCnt;
        }

        public void setUnbindCnt(int unbindCnt) {
            this.unbindCnt = unbindCnt;
        }

        public void setVoicePlayCnt(int voicePlayCnt) {
            this.voicePlayCnt = voicePlayCnt;
        }

        public void setUDiskCnt(int uDiskCnt) {
            this.uDiskCnt = uDiskCnt;
        }

        public void setMp3PlayDuration(long mp3PlayDuration){
            this.mp3PlayDuration = mp3PlayDuration;
        }


        /**
         * As with setKeyPressCnt, the array reference is kept rather than copied.
         */
        public void setRecDurationCnt(int[] recDurationCnt) {
            this.recDurationCnt = recDurationCnt;
        }

        public void setAutoPowerOffCnt(int autoPowerOffCnt) {
            this.autoPowerOffCnt = autoPowerOffCnt;
        }
        public void setAcceleratePlayCnt(int acceleratePlayCnt) {
            this.acceleratePlayCnt = acceleratePlayCnt;
        }
        public void setAppClearFsCnt(int appClearFsCnt) {
            this.appClearFsCnt = appClearFsCnt;
        }

        /**
         * Lists the fields in the same order as toJson, but prints arrays with Arrays.toString,
         * spaces included.
         */
        @Override
        public String toString() {
            return "TntStatUserItemBean{" +
                    "rtRecCnt=" + rtRecCnt +
                    ", offRecCnt=" + offRecCnt +
                    ", recTotalDuration=" + recTotalDuration +
                    ", lowPowerOffCnt=" + lowPowerOffCnt +
                    ", uDiskCnt=" + uDiskCnt +
                    ", earphoneCnt=" + earphoneCnt +
                    ", recUploadCnt=" + recUploadCnt +
                    ", recDurationCnt=" + Arrays.toString(recDurationCnt) +
                    ", keyPressCnt=" + Arrays.toString(keyPressCnt) +
                    ", voicePlayCnt=" + voicePlayCnt +
                    ", voicePlayDuration=" + voicePlayDuration +
                    ", appClearFsCnt=" + appClearFsCnt +
                    ", fotaCnt=" + fotaCnt +
                    ", mp3PlayCnt=" + mp3PlayCnt +
                    ", mp3PlayDuration=" + mp3PlayDuration +
                    ", rereadCnt=" + rereadCnt +
                    ", collectCnt=" + collectCnt +
                    ", autoRecCnt=" + autoRecCnt +
                    ", unbindCnt=" + unbindCnt +
                    ", acceleratePlayCnt=" + acceleratePlayCnt +
                    ", deceleratePlayCnt=" + deceleratePlayCnt +
                    ", autoPowerOffCnt=" + autoPowerOffCnt +
                    '}';
        }

        /**
         * Builds the JSON from one format string with 22 placeholders whose order must match the
         * 22 arguments. A missing argument makes String.format throw, and so does a String passed
         * to a %d placeholder.
         */
        public String toJson() {
            // Arrays.toString gives text such as [3, 0, 7], which becomes [3,0,7] once the spaces
            // are removed below and is pasted unquoted as a JSON array. A null array yields null,
            // which the replace leaves as is.
            String keyPressCntStr = Arrays.toString(keyPressCnt);
            String recDurationCntStr = Arrays.toString(recDurationCnt);
            String jsonData = String.format(Locale.ROOT, "{\"rtRecCnt\":%d,\"offRecCnt\":%d,\"recTotalDuration\":%d,\"lowPowerOffCnt\":%d,\"uDiskCnt\":%d,\"earphoneCnt\":%d,\"recUploadCnt\":%d,\"recDurationCnt\":%s,\"keyPressCnt\":%s,\"voicePlayCnt\":%d,\"voicePlayDuration\":%d,\"appClearFsCnt\":%d,\"fotaCnt\":%d,\"mp3PlayCnt\":%d,\"mp3PlayDuration\":%d,\"rereadCnt\":%d,\"collectCnt\":%d,\"autoRecCnt\":%d,\"unbindCnt\":%d,\"acceleratePlayCnt\":%d,\"deceleratePlayCnt\":%d,\"autoPowerOffCnt\":%d}",
                    rtRecCnt
                    , offRecCnt
                    , recTotalDuration
                    , lowPowerOffCnt
                    , uDiskCnt
                    , earphoneCnt
                    , recUploadCnt
                    , recDurationCntStr == null || recDurationCntStr.isEmpty() ? "[]" : recDurationCntStr.replace(" ", "")
                    , keyPressCntStr == null || keyPressCntStr.isEmpty() ? "[]" : keyPressCntStr.replace(" ", "")
                    , voicePlayCnt, voicePlayDuration, appClearFsCnt, fotaCnt
                    , mp3PlayCnt, mp3PlayDuration, rereadCnt, collectCnt, autoRecCnt, unbindCnt, acceleratePlayCnt
                    , deceleratePlayCnt, autoPowerOffCnt);
            return jsonData;
        }
    }

    /**
     * Device settings held as plain int codes plus one long date. toJson writes all 20 fields with
     * no null handling, since none of them can be null.
     */
    public static class SetItem {
        public int privacyStatus; // 隐私模式
        public int ledStatus; //指示灯开关
        /**
         * Written with %d, so a negative value keeps its minus sign.
         */
        public int timezone;//时区
        public int recMode; //录音模式
        public int recScene; //录音场景
        public int language;//当前语言
        public int backLight; //背光设置
        public int brightness; //亮度设置
        public int pwdStatus; //密码开关

        public int recSubSec; //录音细分模式
        public int autoRecOn; //自动录音开关

        public int autoRecCycle; //自动录音循环方式

        public int autoRecStart; // -自动录音开始时间点

        public int autoRecEnd; // - 自动录音结束时间点

        /**
         * The only long in this block, formatted with %d like the rest.
         */
        public long autoRecOnceDate;// - 一次性日期

        public int rereadTimes; //重听次数

        public int rereadInterval;//重听时间间隔
        public int playMode;// 播放模式

        public int variablePlay; // 变速播放

        public int autoDelRec; //自动删除录音的开关

        /**
         * Assigns the long exactly as passed, and toJson later writes it unchanged.
         */
        public void setAutoRecOnceDate(long date) {
            autoRecOnceDate = date;
        }

        public void setAutoRecCycle(int autoRecCycle) {
            this.autoRecCycle = autoRecCycle;
        }

        public void setAutoRecEnd(int autoRecEnd) {
            this.autoRecEnd = autoRecEnd;
        }

        public void setAutoRecOn(int autoRecOn) {
            this.autoRecOn = autoRecOn;
        }

        public void setAutoRecStart(int autoRecStart) {
            this.autoRecStart = autoRecStart;
        }

        public void setBackLight(int backLight) {
            this.backLight = backLight;
        }

        public void setBrightness(int brightness) {
            this.brightness = brightness;
        }

        public void setLanguage(int language) {
            this.language = language;
        }

        public void setLedStatus(int ledStatus) {
            this.ledStatus = ledStatus;
        }

        public void setPlayMode(int playMode) {
            this.playMode = playMode;
        }

        public void setPrivacyStatus(int privacyStatus) {
            this.privacyStatus = privacyStatus;
        }

        public void setPwdStatus(int pwdStatus) {
            this.pwdStatus = pwdStatus;
        }

        public void setRecMode(int recMode) {
            this.recMode = recMode;
        }

        public void setRecScene(int recScene) {
            this.recScene = recScene;
        }

        public void setRecSubSec(int recSubSec) {
            this.recSubSec = recSubSec;
        }

        public void setRereadInterval(int rereadInterval) {
            this.rereadInterval = rereadInterval;
        }

        public void setRereadTimes(int rereadTimes) {
            this.rereadTimes = rereadTimes;
        }

        public void setTimezone(int timezone) {
            this.timezone = timezone;
        }

        public void setVariablePlay(int variablePlay) {
            this.variablePlay = variablePlay;
        }

        @Override
        public String toString() {
            // Labels this block TntStatSetItemBean. The name TntStatSetItem appears only as the
            // key Statistics.toJson uses for it.
            return "TntStatSetItemBean{" +
                    "privacyStatus=" + privacyStatus +
                    ", ledStatus=" + ledStatus +
                    ", timezone=" + timezone +
                    ", recMode=" + recMode +
                    ", recScene=" + recScene +
                    ", language=" + language +
                    ", backLight=" + backLight +
                    ", brightness=" + brightness +
                    ", pwdStatus=" + pwdStatus +
                    ", recSubSec=" + recSubSec +
                    ", autoRecOn=" + autoRecOn +
                    ", autoRecCycle=" + autoRecCycle +
                    ", autoRecStart=" + autoRecStart +
                    ", autoRecEnd=" + autoRecEnd +
                    ", autoRecOnceDate=" + autoRecOnceDate +
                    ", rereadTimes=" + rereadTimes +
                    ", rereadInterval=" + rereadInterval +
                    ", playMode=" + playMode +
                    ", variablePlay=" + variablePlay +
                    ", autoDelRec=" + autoDelRec +
                    '}';
        }

        /**
         * autoDelRec is the last field written by both toString and toJson, even though its setter
         * sits apart from the others.
         */
        public void setAutoDelRec(int autoDelRec) {
            this.autoDelRec = autoDelRec;
        }

        /**
         * One format string with 20 placeholders in field order. A new setting needs both a key
         * and an argument at the same position, or values shift or formatting fails.
         */
        public String toJson() {
            String jsonData = String.format(Locale.ROOT, "{\"privacyStatus\":%d,\"ledStatus\":%d,\"timezone\":%d,\"recMode\":%d,\"recScene\":%d,\"language\":%d,\"backLight\":%d,\"brightness\":%d,\"pwdStatus\":%d,\"recSubSec\":%d,\"autoRecOn\":%d,\"autoRecCycle\":%d,\"autoRecStart\":%d,\"autoRecEnd\":%d,\"autoRecOnceDate\":%d,\"rereadTimes\":%d,\"rereadInterval\":%d,\"playMode\":%d,\"variablePlay\":%d,\"autoDelRec\":%d}",
                    privacyStatus,
                    ledStatus,
                    timezone,
                    recMode,
                    recScene,
                    language,
                    backLight,
                    brightness,
                    pwdStatus,
                    recSubSec,
                    autoRecOn,
                    autoRecCycle,
                    autoRecStart,
                    autoRecEnd,
                    autoRecOnceDate,
                    rereadTimes,
                    rereadInterval,
                    playMode,
                    variablePlay,
                    autoDelRec
            );
            return jsonData;
        }
    }

}
