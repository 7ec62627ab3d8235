/*
 * Builds a response object from JSON text: a numeric code, a message and, when present, a list of
 * MusicEntity records, each with a nested group object. parseJson is the only method that fills
 * the list from text, and the setters let callers build or change an instance by hand. A missing
 * "result" key leaves result null rather than an empty list, so callers must check both the
 * returned object and its list.
 */
package com.fenvezo.light.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicList {

    private int code;
    private String msg;
    /**
     * Stays null unless parseJson finds a "result" key or setResult is called.
     */
    private List<MusicEntity> result;

    public MusicList() {

    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<MusicEntity> getResult() {
        return result;
    }

    public void setResult(List<MusicEntity> result) {
        this.result = result;
    }

    /**
     * 解析json文件，初始化MusicList，解析失败返回null
     */
    public static MusicList parseJson(String json) {
        // Returns null when the text cannot be parsed or any required key is missing or has the
        // wrong type.
        MusicList musicList;
        try {
            JSONObject jsonObject = new JSONObject(json);
            musicList = new MusicList();
            musicList.code = jsonObject.getInt("code");
            musicList.msg = jsonObject.getString("msg");
            // "result" is optional; "code" and "msg" are not, and a missing one throws into the
            // catch below.
            if (jsonObject.has("result")) {
                JSONArray array = jsonObject.getJSONArray("result");
                List<MusicEntity> musicEntities = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.getJSONObject(i);
                    MusicEntity musicEntity = new MusicEntity();
                    musicEntity.setId(entry.getInt("id"));
                    musicEntity.setTitle(entry.getString("title"));
                    // album and size are read with get() rather than a typed getter, so whatever
                    // JSON type arrives (string, number or JSONObject.NULL) is passed on as is.
                    musicEntity.setAlbum(entry.get("album"));
                    musicEntity.setArtist(entry.getString("artist"));
                    musicEntity.setUrl(entry.getString("url"));
                    musicEntity.setDuration(entry.getInt("duration"));
                    musicEntity.setSize(entry.get("size"));
                    MusicEntity.GroupEntity groupEntity = new MusicEntity.GroupEntity();
                    // getJSONObject throws when "group" is absent or not an object, so one
                    // malformed entry fails the whole parse, not only that entry.
                    JSONObject group = entry.getJSONObject("group");
                    groupEntity.setId(group.getInt("id"));
                    groupEntity.setName(group.getString("name"));
                    groupEntity.setDesc(group.getString("desc"));
                    musicEntity.setGroup(groupEntity);
                    musicEntity.setCreateDate(entry.getString("createDate"));
                    musicEntity.setIntroduction(entry.getString("introduction"));
                    musicEntities.add(musicEntity);
                }
                musicList.result = musicEntities;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Entries already parsed are discarded, because the half-filled instance is replaced
            // by null.
            musicList = null;
        }
        return musicList;
    }
}
