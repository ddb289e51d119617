/*
 * Holds one hive's fields and its journal in a plain mutable object. addMessage inserts at index
 * 0, so the list read from getMessages runs from the newest entry to the oldest.
 */
package com.example.testjs;

import java.util.ArrayList;
import java.util.List;

/**
 * Улей: его поля и журнал, новая запись первой.
 */
public class DataSet {
    /**
     * Fixed at construction. Every other field starts at null or zero until its setter runs.
     */
    private final String id;
    private String name;
    private String mac;
    private String breed;
    private int year;
    private int type;
    private int frames;
    private int cb;
    private int ob;
    private int dry;
    private int wax;
    private int honey;
    /**
     * Index 0 holds the most recently added entry, as long as entries go in through addMessage.
     */
    private final List<Message> messages = new ArrayList<>();

    public DataSet(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void addMessage(Message message) {
        // Inserting at 0 shifts every earlier entry one place up. For example, adding A and then B
        // gives [B, A], which is why the open hive's log lists the latest entry first.
        messages.add(0, message);
    }

    public List<Message> getMessages() { return messages; }
    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getBreed() { return breed; }
    public void setBreed(String breed) { this.breed = breed; }
    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getFrames() { return frames; }
    public void setFrames(int frames) { this.frames = frames; }
    public int getCb() { return cb; }
    public void setCb(int cb) { this.cb = cb; }
    public int getOb() { return ob; }
    public void setOb(int ob) { this.ob = ob; }
    public int getDry() { return dry; }
    public void setDry(int dry) { this.dry = dry; }
    public int getWax() { return wax; }
    public void setWax(int wax) { this.wax = wax; }
    public int getHoney() { return honey; }
    public void setHoney(int honey) { this.honey = honey; }
}
