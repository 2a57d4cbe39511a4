/*
 * Holds one post as read from or written to the database. Description, photo, uid, time, score and
 * height are public fields; key, style, location and latLng are private. Every value has a getter
 * and a setter with a short name. The public no-argument constructor lets a reflective mapper such
 * as Firebase's create the object empty and fill it through these members.
 */
package com.daldaza.rankzone.others;

import android.support.annotation.Keep;

@Keep
public class retrieve_data {
    /**
     * The private fields reach a bean-style mapper only through getK, getTm, getL and getLL, so
     * those accessor names decide how the fields are exposed; style, for example, appears as Tm.
     */
    private String key;
    public String d;
    public String p;
    public String uid;
    public Long t;
    public Long s;
    public Long h;
    private Long style;
    private String location;
    private String latLng;

    public retrieve_data() {

    }

    /**
     * Argument order differs from field order: time comes first, and key and style come last.
     */
    public retrieve_data(Long time, String description, String photo, Long height, Long score, String uid, String location, String latLng, String key, Long style) {
        this.t = time;
        this.d = description;
        this.p = photo;
        this.h = height;
        this.s = score;
        this.uid = uid;
        this.location = location;
        this.latLng = latLng;
        this.key = key;
        this.style = style;
    }

    public String getD() {
        return d;
    }

    public Long getH() {
        return h;
    }

    public String getK() {
        return key;
    }

    public String getL() {
        return location;
    }

    public String getLL() {
        return latLng;
    }

    public String getP() {
        return p;
    }

    public Long getS() {
        return s;
    }

    public Long getT() {
        return t;
    }

    public Long getTm() {
        return style;
    }

    public String getUid() {
        return uid;
    }

    public void setD(String desc) {
        this.d = desc;
    }

    public void setH(Long height) {
        this.h = height;
    }

    public void setK(String key) {
        this.key = key;
    }

    public void setL(String location) {
        this.location = location;
    }

    public void setLL(String latLng) {
        this.latLng = latLng;
    }

    public void setP(String photo) {
        this.p = photo;
    }

    public void setS(Long score) {
        this.s = score;
    }

    public void setT(Long time) {
        this.t = time;
    }

    public void setTm(Long style) {
        this.style = style;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
