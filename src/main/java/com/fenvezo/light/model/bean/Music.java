/*
 * Stores one track in the local database through LitePal: its name, path, artist, whether it is a
 * local file, the group it belongs to, its light settings (model, colour, rhythm, brightness), a
 * deleted flag and its duration. Extending DataSupport gives it save, update and delete.
 * MusicManager queries these rows by the is_local, deleted and music_path columns and uses id as
 * the row key. Serializable lets an instance be written out as a whole.
 */
package com.fenvezo.light.model.bean;

import java.io.Serializable;

import org.litepal.crud.DataSupport;

public class Music extends DataSupport implements Serializable{
    /**
     * MusicManager.update and MusicManager.delete pass this value to LitePal as the row key, so it
     * must match a stored row for those calls to touch anything.
     */
    private int id;
    private String music_name;
    private String music_path;
    private String artist;
    /**
     * MusicManager matches this column against the strings "1" and "0" when filtering.
     */
    private boolean is_local;
    private int group_id;
    /**
     * Defaults to 1, so every constructor that does not take a model, including the no-argument
     * one, yields model 1 rather than 0.
     */
    private int light_model = 1;
    private int light_color;
    private int light_rhythm; // 灯光节奏
    private int light_brightness; // 灯光亮度
    /**
     * MusicManager.findAll(is_local, is_deleted) filters on this column, so a track marked deleted
     * keeps its row and is only hidden by that query.
     */
    private boolean deleted; // 该音乐在组里是否被删除
    private int duration;

    public Music() {
    }

    /**
     * The other light settings stay at 0, and the name and path stay null.
     */
    public Music(int light_model, int group_id) {
        this.light_model = light_model;
        this.group_id = group_id;
    }

    /**
     * light_model keeps its default of 1. Colour, rhythm and brightness stay 0.
     */
    public Music(int group_id, boolean is_local, String music_name, String music_path) {
        this.group_id = group_id;
        this.is_local = is_local;
        this.music_name = music_name;
        this.music_path = music_path;
    }

    /**
     * Sets every column except id, which stays 0 here.
     */
    public Music(String music_name, String artist, String music_path, boolean is_local, int group_id, int light_model, int light_color, int light_rhythm, int light_brightness, boolean deleted, int duration) {
        this.music_name = music_name;
        this.artist = artist;
        this.music_path = music_path;
        this.is_local = is_local;
        this.group_id = group_id;
        this.light_model = light_model;
        this.light_color = light_color;
        this.light_rhythm = light_rhythm;
        this.light_brightness = light_brightness;
        this.deleted = deleted;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMusic_name() {
        return music_name;
    }

    public void setMusic_name(String music_name) {
        this.music_name = music_name;
    }

    public String getMusic_path() {
        return music_path;
    }

    public void setMusic_path(String music_path) {
        this.music_path = music_path;
    }

    public boolean isIs_local() {
        return is_local;
    }

    public void setIs_local(boolean is_local) {
        this.is_local = is_local;
    }

    public int getGroup_id() {
        return group_id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public int getLight_model() {
        return light_model;
    }

    public void setLight_model(int light_model) {
        this.light_model = light_model;
    }

    public int getLight_color() {
        return light_color;
    }

    public void setLight_color(int light_color) {
        this.light_color = light_color;
    }

    public int getLight_rhythm() {
        return light_rhythm;
    }

    public void setLight_rhythm(int light_rhythm) {
        this.light_rhythm = light_rhythm;
    }

    public int getLight_brightness() {
        return light_brightness;
    }

    public void setLight_brightness(int light_brightness) {
        this.light_brightness = light_brightness;
    }
}
