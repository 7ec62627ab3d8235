/*
 * Lazily created singleton that wraps LitePal queries on RegInfo rows keyed by MAC address.
 * saveDevice is the upsert the scanner relies on: an existing row with the same MAC takes the new
 * values, otherwise a new row is inserted, so repeated scans of one light keep one row.
 * updateRegInfo only changes existing rows, and deleteRegInfo removes every row with the MAC.
 */
package com.fenvezo.light.model.dao;

import android.os.UserManager;

import com.fenvezo.light.model.bean.RegInfo;

import java.util.List;

import org.litepal.crud.DataSupport;

public class RegInfoManager {
    private static RegInfoManager sInstance;
    private RegInfoManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance. The UserManager class object serves only as the lock.
     */
    public static final RegInfoManager getInstance() {
        if (sInstance == null) {
            synchronized (UserManager.class) {
                if (sInstance == null) {
                    sInstance = new RegInfoManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the first row whose mac equals the argument, or null when none does.
     */
    public RegInfo getRegInfo(String mac){
        List<RegInfo> users = DataSupport.where("mac=?",mac).find(RegInfo.class);
        if(users != null && users.size() > 0){
            return users.get(0);
        }
        return null;
    }

    /**
     * Same query and result as getRegInfo.
     */
    public RegInfo find(String mac) {
        List<RegInfo> regInfos = DataSupport.where("mac=?", mac).find(RegInfo.class);
        if (regInfos != null && regInfos.size() > 0) {
            return regInfos.get(0);
        }
        return null;
    }

    public boolean updateRegInfo(RegInfo regInfo) {
        List<RegInfo> regInfos = DataSupport.where("mac = ?", regInfo.getMac()).find(RegInfo.class);
        if (regInfos != null && regInfos.size() > 0) {
            RegInfo old = regInfos.get(0);
            // The incoming object takes the stored row's id, so afterwards it refers to that row.
            // update(id) then writes its non-default fields over it.
            regInfo.setId(old.getId());
            regInfo.update(old.getId());
            return true;
        }
        // Returns false and writes nothing when no row has this MAC, unlike saveDevice, which
        // inserts.
        return false;
    }

    public void deleteRegInfo(RegInfo regInfo){
        // Removes every row with this MAC, not only the first.
        DataSupport.deleteAll(RegInfo.class,"mac=?",regInfo.getMac());
    }

    public List<RegInfo> findAll(){
        return DataSupport.findAll(RegInfo.class);
    }

    public boolean save(RegInfo regInfo){
        return regInfo.save();
    }

    public void saveDevice(RegInfo device){
        List<RegInfo> devices = DataSupport.where("mac=?",device.getMac()).find(RegInfo.class);
        if(devices != null && devices.size() > 0){
            RegInfo old = devices.get(0);
            device.setId(old.getId());
            device.update(old.getId());
        }else{
            // No stored row has this MAC, so a new row is inserted.
            device.save();
        }
    }
}
