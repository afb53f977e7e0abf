/*
 * Sends meeting-record requests to the server: paged list queries, record creation, title and
 * address updates, starting cloud recognition, single delete, and batch delete, destroy, restore
 * and move. Every request sets the headers from HttpHeadConfig, a 3000 connection timeout and
 * noCache. The two list queries send their fields as GET query parameters through HttpParams. Each
 * POST with a body nests its fields under a "params" key and serializes that map with Gson into a
 * JSON body. Callers get results through listeners: the list methods and one createRecord overload
 * pass OnXyTListener straight through, and the rest turn success or error into a boolean or a
 * nullable string. The class keeps no fields, so its methods need no particular call order.
 */
package com.fenrivia.chinawisdom.core.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syvivel.common.impl.OnBooleanListener;
import com.syvivel.common.impl.OnStringListener;
import com.syvivel.common.utils.StrUtils;
import com.syvivel.xyhttp.core.XyHttpUtils;
import com.syvivel.xyhttp.entity.HttpParams;
import com.syvivel.xyhttp.impl.OnXyTListener;
import com.fenrivia.chinawisdom.core.http.config.ApiConfig;
import com.fenrivia.chinawisdom.core.http.config.HttpHeadConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 会议管理
 */
public class MeetingHttp {

    /**
     * 获取会议记录数据
     * @param current
     * @param keyword
     * @param listener
     */
    public void getList(int current, String keyword, OnXyTListener<MeetingData> listener) {
        // Page numbers below 1 are clamped, so 0 or -5 both request page 1; the page size is
        // always 30.
        if (current < 1) {
            current = 1;
        }
        Map map = new HashMap();
        Map paramsData = new HashMap();

        paramsData.put("current", current);
        paramsData.put("size", 30);
        if (StrUtils.isNotEmpty(keyword)) {
            paramsData.put("title", keyword);
        }
        map.put("params", paramsData);

        // Only these query parameters are sent: current, size and, when StrUtils.isNotEmpty
        // accepts the keyword, title as a filter.
        HttpParams params = new HttpParams();
        params.put("current", current);
        params.put("size", 30);
        if (StrUtils.isNotEmpty(keyword)) {
            params.put("title", keyword);
        }

        XyHttpUtils.get(ApiConfig.MEETING_LIST)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig()).params(params).noCache()
                .execute(listener);
    }

    /**
     * Uses the same paging and title handling as getList and adds optional filters. The two flags
     * are sent as "1" only when true and are left out when false. For example, current 0, keyword
     * "a" and isRecycle true send current=1, size=30, title=a, queryRecycle=1.
     */
    public void getList1(int current, String keyword, String conLabel, String folderNo, boolean isRecycle, boolean isUncategorized, OnXyTListener<MeetingData> listener) {
        if (current < 1) {
            current = 1;
        }
        HttpParams params = new HttpParams();
        params.put("current", current);
        params.put("size", 30);
        if (StrUtils.isNotEmpty(keyword)) {
            params.put("title", keyword);
        }
        if (StrUtils.isNotEmpty(conLabel)) {
            params.put("conLabel", conLabel);
        }
        if (StrUtils.isNotEmpty(folderNo)) {
            params.put("folderNo", folderNo);
        }
        if (isRecycle) {
            params.put("queryRecycle", "1");
        }
        if (isUncategorized) {
            params.put("queryUncategorized", "1");
        }

        XyHttpUtils.get(ApiConfig.MEETING_LIST)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig()).params(params).noCache()
                .execute(listener);
    }

    public void createRecord(String title, String conDate, String address, long duration,
                             String recordUrl, String imgUrlList, String conLabel,
                             long mediaFileSize, long deviceFileSize, String keypointList, String fileMd5, OnStringListener listener) {
        // Delegates to the OnXyTListener overload with a String-typed listener. The response body
        // goes to the callback on success, and any error becomes callback(null), so callers must
        // read null as failure.
        createRecord(title, conDate, address, duration, recordUrl, imgUrlList, conLabel,
                mediaFileSize, deviceFileSize, keypointList, fileMd5, new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(data);
                    }
                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(null);
                    }
                });
    }

    /**
     * 新建录音记录
     * @param title
     * @param conDate
     * @param address
     * @param duration
     * @param recordUrl
     * @param imgUrlList
     * @param conLabel
     * @param mediaFileSize
     * @param deviceFileSize
     * @param keypointList
     * @param fileMd5
     * @param listener
     */
    public void createRecord(String title, String conDate, String address, long duration,
                             String recordUrl, String imgUrlList, String conLabel,
                             long mediaFileSize, long deviceFileSize, String keypointList, String fileMd5, OnXyTListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // An empty title falls back to conDate, so the record is titled with its date.
        if (StrUtils.isEmpty(title)) {
            title = conDate;
        }
        // A non-empty keypoint string is parsed as a JSON integer array, sorted, and has its
        // duplicates removed. A null or empty string is replaced by "[]".
        if (keypointList != null && !StrUtils.isEmpty(keypointList)) {

            try {
                List<Integer> keypoints = new Gson().fromJson(keypointList, new TypeToken<List<Integer>>() {
                }.getType());
                // If the parse yields null or an empty list, for example from "[]", keypointList
                // keeps its original text.
                if (keypoints != null && !keypoints.isEmpty()) {
                    // 根据从小到大排序
                    keypoints.sort((o1, o2) -> o1.compareTo(o2));
                    // 删除重复的关键点
                    for (int i=keypoints.size() - 1; i>0; i--) {
                        // equals compares the boxed values; == would compare Integer object
                        // identity and could miss equal numbers outside the small cached range.
                        if (keypoints.get(i).equals(keypoints.get(i-1))) {
                            // An int argument picks List.remove(int index), so this removes by
                            // position, not the value i.
                            keypoints.remove(i);
                        }
                    }
                    keypointList = new Gson().toJson(keypoints);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            keypointList = "[]";
        }


        // title, conDate and conLabel are put as given. address, photoList and fileMd5 are added
        // only when StrUtils.isNotEmpty accepts them.
        paramsData.put("title", title);
        paramsData.put("conDate", conDate);
        paramsData.put("conLabel", conLabel);
        if (StrUtils.isNotEmpty(address)) {
            paramsData.put("address", address);
        }
        // duration and both file sizes are sent as long numbers.
        paramsData.put("conDuration", duration);
        paramsData.put("recordAudioUrl", recordUrl);
        paramsData.put("mediaFileSize", mediaFileSize);
        paramsData.put("deviceFileSize", deviceFileSize);
        // 文件关键点截取
        paramsData.put("keypointList", keypointList);

        if (StrUtils.isNotEmpty(imgUrlList)) {
            paramsData.put("photoList", imgUrlList);
        }
        if (StrUtils.isNotEmpty(fileMd5)) {
            paramsData.put("fileMd5", fileMd5);
        }
        // The body has the shape {"params":{...}}, which all the POST methods with a body share.
        map.put("params", paramsData);

        // The raw listener receives whatever the server returns for the create call.
        XyHttpUtils.post(ApiConfig.API_MEETING_CREATE)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(listener);
    }

    /**
     * 更新会议记录信息，仅支持会议标题与会议地址
     */
    public void updateInfo(String conNo, String title, String address, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // conNo is always sent. An empty title or address is left out, so that field is not
        // included in the update request.
        paramsData.put("conNo", conNo);
        if (StrUtils.isNotEmpty(title)) {
            paramsData.put("title", title);
        }
        if (StrUtils.isNotEmpty(address)) {
            paramsData.put("address", address);
        }
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_MEETING_UPDATE_INFO)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        // The response body is dropped; only success or failure reaches the
                        // caller.
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        // The error message and exception are dropped and reported only as false.
                        listener.callback(false);
                    }
                });
    }

    /**
     * 根据会议编号，启动云端的识别与总结
     * @param conNo
     */
    public void tranfer(String conNo, String promptNo, String asrLanguageCode, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // conNo, promptNo and asrLanguageCode are put as given, with no emptiness checks.
        paramsData.put("conNo", conNo);
        // 模板编号
        paramsData.put("promptNo", promptNo);
        // 语言
        paramsData.put("asrLanguageCode", asrLanguageCode);

        paramsData.put("c-imei", null);
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_MEETING_TRANSFER)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * 根据会议编号，删除会议记录，此接口仅支持删除当前会议记录，多个会议记录批量删除需调用批量删除接口
     * @param conNo
     */
    public void delete(String conNo, OnBooleanListener listener) {
        // The record number is appended to the endpoint path and no body is sent, so this call
        // handles exactly one record.
        XyHttpUtils.post(ApiConfig.API_MEETING_DELETE + conNo)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * 批量彻底删除会议记录（永久删除，不可恢复）。
     * @param conNoList
     * @param listener
     */
    public void batchDestory(List<String> conNoList, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // Gson writes the list as a JSON array under conNoList.
        paramsData.put("conNoList", conNoList);
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_DESTROY)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * Builds the same conNoList envelope as batchDestory and batchDelete and differs only in
     * posting to API_MEETING_BATCH_RESTORE; the outcome reaches the listener as true or false.
     */
    public void batchRestore(List<String> conNoList, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        paramsData.put("conNoList", conNoList);
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_RESTORE)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * 批量删除会议记录（即进入回收站）。
     * @param conNoList
     * @param listener
     */
    public void batchDelete(List<String> conNoList, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // Same envelope and callback mapping as batchDestory, posted to API_MEETING_BATCH_DELETE.
        paramsData.put("conNoList", conNoList);
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_MEETING_BATCH_DELETE)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    /**
     * 批量移动会议纪要到目录。
     * @param folderNo
     * @param conNoList
     * @param listener
     */
    public void batchMove(String folderNo, List<String> conNoList, OnBooleanListener listener) {
        Map map = new HashMap();

        Map paramsData = new HashMap();
        // folderNo and conNoList travel together in one params object, so one request moves every
        // listed record.
        paramsData.put("folderNo", folderNo);
        paramsData.put("conNoList", conNoList);
        map.put("params", paramsData);

        XyHttpUtils.post(ApiConfig.API_FOLDER_MOVE)
                .connTimeOut(3000).headers(HttpHeadConfig.getHttpHeadConfig())
                .params(new Gson().toJson(map)).noCache()
                .execute(new OnXyTListener<String>(String.class) {
                    @Override
                    protected void onSuccess(String data) {
                        listener.callback(true);
                    }

                    @Override
                    protected void onError(String message, Exception e) {
                        listener.callback(false);
                    }
                });
    }

    @Data
    public static class MeetingData {
        /**
         * The records on this page; total, size and current describe the paging.
         */
        private List<Record> records;
        private int total;
        private int size;
        private int current;
    }

    @Data
    public static class Record {
        private int id;
        private String conNo;
        private String title;
        private String address;
        private String conDate;
        /**
         * Declared as a String here, although createRecord sends conDuration as a long.
         */
        private String conDuration;
        private int state;
        private String errorInfo;
        private String conLabel;
        private String folderNo;
        private String folderName;
        private String folderColor;
    }
}
