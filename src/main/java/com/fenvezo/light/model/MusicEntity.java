/*
 * Plain data holder for one song and its group, filled through setters; only title, artist, url,
 * duration and group can be read back, the other fields are set but never read in this class.
 */
package com.fenvezo.light.model;

/**
 * One song of the online list, as MusicList.parseJson reads it.
 */
public class MusicEntity {

    private int id;
    private String title;
    /**
     * album and size are typed Object, so any value can be stored in them; nothing here reads them
     * back.
     */
    private Object album;
    private String artist;
    private String url;
    private int duration;
    private Object size;
    /**
     * Null until setGroup is called, so callers of getGroup must allow for null.
     */
    private GroupEntity group;
    private String createDate;
    private String introduction;

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbum(Object album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setSize(Object size) {
        this.size = size;
    }

    public GroupEntity getGroup() {
        return group;
    }

    public void setGroup(GroupEntity group) {
        this.group = group;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    /**
     * The group (section) a song belongs to.
     */
    public static class GroupEntity {
        private int id;
        private String name;
        private String desc;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }
    }
}
