/*
 * Plain Serializable record of public fields describing one media item, such as its title,
 * content, picture and mediaUrl. Every field is a string except restime. It has no behavior;
 * callers set and read the fields directly.
 */
package com.dorletec.boss;

import java.io.Serializable;

public class VideoMp4 implements Serializable {
    public String id;
    public String userId;
    public String type;
    public String title;
    public String content;
    public String wx;
    public String read;
    public String publishtime;
    public String city;
    public String starttime;
    public String restext;
    public String garbagename;
    public String pic;
    public String kind1;
    public String kind2;
    public String kind3;
    public String kind4;
    public String gender;
    public String version;
    public String summary;
    public String mediaUrl;
    public long restime;
}
