/*
 * Plain holder for one floor-plan category: its id, name, sort order, numbered entities and a few
 * settings kept as text. Values are filled through the setters and read back unchanged.
 */
package com.elsalia.ncspdc.model.floorplan;

import java.util.HashMap;

/**
 * One element of an equipment's "category" array (keys in FloorPlan.CategoryFields). entities
 * stays null for a category without "io".
 */
public class Category {

    private String id;
    private String name;
    /**
     * Stays 0 until setOrder is called.
     */
    private int order;
    /**
     * Keyed by Integer. getEntities returns this same map, so changes made through it change this
     * category, and setEntities keeps the caller's map rather than a copy.
     */
    private HashMap<Integer, Entity> entities;
    /**
     * These settings stay strings, not booleans or URLs, so no parsing or validation happens here.
     */
    private String wifiApEnable;
    private String cloudUrl;
    private String otaUrl;
    private String enableExtendProtocol;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public HashMap<Integer, Entity> getEntities() {
        return entities;
    }

    public void setEntities(HashMap<Integer, Entity> entities) {
        this.entities = entities;
    }

    public String getWifiApEnable() {
        return wifiApEnable;
    }

    public void setWifiApEnable(String wifiApEnable) {
        this.wifiApEnable = wifiApEnable;
    }

    public String getCloudUrl() {
        return cloudUrl;
    }

    public void setCloudUrl(String cloudUrl) {
        this.cloudUrl = cloudUrl;
    }

    public String getOtaUrl() {
        return otaUrl;
    }

    public void setOtaUrl(String otaUrl) {
        this.otaUrl = otaUrl;
    }

    public String getEnableExtendProtocol() {
        return enableExtendProtocol;
    }

    public void setEnableExtendProtocol(String enableExtendProtocol) {
        this.enableExtendProtocol = enableExtendProtocol;
    }
}
