/*
 * Holds one parsed configuration: a Metadata object and two concurrent maps of Equipment keyed by
 * string, one for equipment and one for switch plates. The nested classes supply the key names
 * used for equipment, category and metadata values; EquipmentFields and CategoryFields expose them
 * as static constants, while MetadataFields declares instance fields, so its names are read
 * through an object. The constructor keeps the maps it is given and the getters return those same
 * maps, so changes made through a getter reach this plan. getProgramNameCode scans the equipment
 * map to derive a one-byte code.
 */
package com.elsalia.ncspdc.model.floorplan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FloorPlan {

    private Metadata metadata;
    /**
     * ConcurrentHashMap lets one thread iterate these maps while another changes them without
     * ConcurrentModificationException; it also rejects null keys and values.
     */
    private ConcurrentHashMap<String, Equipment> equipments;
    private ConcurrentHashMap<String, Equipment> switchPlates;

    public static class EquipmentFields {
        public static final String EQUIPMENT_ID_FIELD                       = "id";
        public static final String EQUIPMENT_NAME_FIELD                     = "name";
        public static final String EQUIPMENT_INFO_FIELD                     = "info";
        public static final String EQUIPMENT_ADDRESS_FIELD                  = "address";
        public static final String EQUIPMENT_INDEX_FIELD                    = "index";
        public static final String EQUIPMENT_CATEGORY_FIELD                 = "category";
    }

    public static class CategoryFields {
        public static final String CATEGORY_NAME_FIELD                      = "name";
        public static final String CATEGORY_ID_FIELD                        = "id";
        public static final String CATEGORY_ORDER_FIELD                     = "order";
        public static final String CATEGORY_IO_FIELD                        = "io";
        public static final String CATEGORY_WIFI_AP_FIELD                   = "wifiAp";
        public static final String CATEGORY_CLOUND_URL_FIELD                = "hostUrl";
        public static final String CATEGORY_OTA_URL_FIELD                   = "otaUrl";
        public static final String CATEGORY_ENABLE_EXTEND_PROTOCOL_FIELD    = "externalDeviceInterface";
    }

    public static class MetadataFields {
        public final String METADATA_APPVERSION_FIELD = "appversion";
        public final String METADATA_GUID_FIELD = "guid";
        public final String METADATA_HARDWARE_MODEL_FIELD = "hardwaremodel";
        public final String METADATA_PRODUCT_FIELD = "product";
        public final String METADATA_MODEL_FIELD = "model";
        public final String METADATA_PROGRAM_NAME_FIELD = "programname";
        public final String METADATA_VERSION_FIELD = "version";
        public final String METADATA_EQUIPMENT_FIELD = "equipment";
        public final String METADATA_LANGUAGE_FIELD = "language";

        public final String METADATA_TRAILERTYPE_FIELD = "trailerType";
        public final String METADATA_MANUFACTURERNAME_FIELD = "manufacturerName";
        public final String METADATA_TRAILERBRAND_FIELD = "trailerBrand";
        public final String METADATA_OVERALLLENGTH_FIELD = "overallLength";
        public final String METADATA_OVERALLWIDTH_FIELD = "overallWidth";
        public final String METADATA_OVERALLHEIGHT_FIELD = "overallHeight";
        public final String METADATA_TONGUELENGTH_FIELD = "tongueLength";
        public final String METADATA_DISTANCE2AXLES_FIELD = "distance2Axles";
        public final String METADATA_GVWR_FIELD = "gvwr";
        public final String METADATA_BALLHITCHSIZE_FIELD = "ballHitchSize";
    }

    /**
     * Stores the references as given; a null equipment map stays null and makes getProgramNameCode
     * throw NullPointerException when it iterates.
     */
    public FloorPlan(Metadata metaData, ConcurrentHashMap<String, Equipment> equipments, ConcurrentHashMap<String, Equipment> switchPlates) {
        this.metadata = metaData;
        this.equipments = equipments;
        this.switchPlates = switchPlates;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public ConcurrentHashMap<String, Equipment> getEquipments() {
        return equipments;
    }

    public ConcurrentHashMap<String, Equipment> getSwitchPlates() {
        return switchPlates;
    }

    // 0 when the BCM equipment has a generator category, otherwise 1
    public byte getProgramNameCode() {
        // Starts at 1 so that no matching equipment, including an empty map, yields 1.
        byte code = 1;
        Equipment equip = null;
        ConcurrentHashMap<String, Equipment> equipments = getEquipments();
        // Trace: if an entry with id ID_EQUIPMENT_BCM has the key ID_BCM_CATEGORY_GENERATOR, code
        // becomes 0 and the loop stops; if that entry lacks the key, the loop checks the rest and
        // the method returns 1.
        for (Equipment equipment : equipments.values()) {
            equip = equipment;
            // Matches on the equipment's own id, not its map key; an equipment whose id was never
            // set throws NullPointerException here.
            if (equip.getId().equals("ID_EQUIPMENT_BCM")) {
                // getCategories never returns null, so containsKey can be called without a check.
                Map<String, Category> cat = equip.getCategories();
                if (cat.containsKey("ID_BCM_CATEGORY_GENERATOR")) {
                    code = 0;
                    break;
                }
            }
        }
        return code;
    }

}
