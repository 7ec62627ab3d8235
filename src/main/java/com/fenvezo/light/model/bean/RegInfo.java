/*
 * Stores one discovered Bluetooth light in the database through LitePal: its MAC address, display
 * name, registration state, device type and one extra integer. BluetoothCoreV2Service creates one
 * for each recognised light with REG_DEFAULT and upserts it by MAC through RegInfoManager. Later,
 * device_type decides which connection manager connectDevice builds, and for RF lights expand_int
 * is passed to that manager.
 */
package com.fenvezo.light.model.bean;

import org.litepal.crud.DataSupport;

public class RegInfo extends DataSupport {
    private int id;
    /**
     * Every lookup, update and delete in RegInfoManager matches on this column, and the service
     * keys its maps by it.
     */
    private String mac;
    private String name;

    /**
     * 注册状态
     * -2 default
     * -1 未注册
     *  1 已注册
     */
    private int reg_state;

    /**
     * -1 默认
     */
    private int expand_int;

    /*设备类型
     * 1 RF  2 YH 3 POTHAI 4 EASY
     */
    private int device_type;

    /*
    * 注册时间
    * */
    private String update_tm;


    /**
     * Values for reg_state, as listed in its comment above.
     */
    public static  final int UN_REG = -1;
    public static  final int REG = 1;

    public static final int REG_DEFAULT = -2;
    /**
     * For RF lights expand_int instead holds a byte taken from the decoded scan record, so it lies
     * in 0–255.
     */
    public static final int EXPAND_TYPE_DEFAULT = -1;

    /**
     * connectDevice switches on these four values. A device_type outside them gets no connection.
     */
    public static final int RF_TYPE = 1;
    public static final int YH_TYPE = 2;
    public static final int POTHAI_TYPE = 3;
    public static final int EASY_TYPE = 4;

    public int getExpand_int() {
        return expand_int;
    }

    public void setExpand_int(int expand_int) {
        this.expand_int = expand_int;
    }


    public int getDevice_type() {
        return device_type;
    }

    public void setDevice_type(int device_type) {
        this.device_type = device_type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getReg_state() {
        return reg_state;
    }

    public void setReg_state(int reg_state) {
        this.reg_state = reg_state;
    }

    public String getUpdate_tm() {
        return update_tm;
    }

    public void setUpdate_tm(String update_tm) {
        this.update_tm = update_tm;
    }

    /**
     * This and the three-argument constructor leave device_type and expand_int at 0, a value that
     * matches none of the type constants or EXPAND_TYPE_DEFAULT.
     */
    public RegInfo(String mac, int reg_state) {
        this.mac = mac;
        this.reg_state = reg_state;
    }

    public RegInfo(String name, int reg_state, String mac) {
        this.name = name;
        this.reg_state = reg_state;
        this.mac = mac;
    }

    public RegInfo(String name, int reg_state, String mac, int device_type, int expand_int) {
        this.name = name;
        this.reg_state = reg_state;
        this.mac = mac;
        this.device_type = device_type;
        this.expand_int = expand_int;
    }

    /**
     * The scan callback puts empty instances made here into its address map only to mark an
     * address as already seen.
     */
    public RegInfo() {
    }
}
