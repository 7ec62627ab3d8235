/*
 * Static helpers that read and write Music rows through LitePal: lists filtered by the local and
 * deleted flags, lookup and delete by file path, plus save and update by id. Boolean filters are
 * passed as the strings "1" and "0" because the where() placeholders take strings.
 */
package com.fenvezo.light.model.dao;

import com.fenvezo.light.model.bean.Music;

import java.util.List;

import org.litepal.crud.DataSupport;

public class MusicManager {

    public static List<Music> findAll() {
        return DataSupport.findAll(Music.class);
    }

    public static List<Music> findAll(boolean is_local) {
        return DataSupport.where("is_local = ?", is_local ? "1" : "0").find(Music.class);
    }

    public static List<Music> findAll(boolean is_local, boolean is_deleted) {
        return DataSupport.where("is_local = ? and deleted = ?",
                is_local ? "1" : "0", is_deleted ? "1" : "0").find(Music.class);
    }

    public static boolean save(Music music) {
        return music.save();
    }

    public static Music find(String musicPath) {
        // When several rows share a path, only the first one returned is used.
        List<Music> musics = DataSupport.where("music_path = ?", musicPath).find(Music.class);
        if (musics.isEmpty()) {
            return null;
        }
        return musics.get(0);
    }

    public static int delete(String musicPath) {
        Music music = find(musicPath);
        // Returns the number of rows removed: 0 when no row has this path, otherwise it deletes
        // only the first match.
        return music != null ? DataSupport.delete(Music.class, music.getId()) : 0;
    }

    public static int update(Music music) {
        // LitePal's update skips fields that are still at their Java default, so resetting a field
        // to 0 or false is not written by this call.
        return music.update(music.getId());
    }
}
