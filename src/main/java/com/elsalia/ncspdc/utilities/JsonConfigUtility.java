/*
 * Reads a floor-plan JSON file into a FloorPlan and writes metadata and equipment back out using
 * the same key layout. parseConfig loads the whole file and hands the top-level object to
 * collectMetadata. Each element of the "equipment" array then goes through makeEquipment, its
 * "category" objects through makeCategory, and their "io" objects through makeEntity. Parsed
 * equipment lands in one of two concurrent maps, with switch plates kept apart from the rest.
 * Parsing also sets flags on entities and can change a static permission on FloorPlanManager, so
 * it has effects beyond the returned object. writeJsonStream reverses the layout and takes the
 * entity order from FloorPlanManager.
 */
package com.elsalia.ncspdc.utilities;

import android.util.JsonWriter;

import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.floorplan.Info;
import com.elsalia.ncspdc.model.floorplan.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonConfigUtility extends ConfigParser {
    private final String TAG = "JsonConfigUtility";

    /**
     * Throws JSONException when a required key is missing or has the wrong type. At the top level
     * "equipment" is required. Each equipment needs "name", "id", "address" and "info". Each
     * category needs "id", "name" and "order", and each populated io needs "io_address" and
     * "order".
     */
    @Override
    public FloorPlan parseConfig(File file) throws FileNotFoundException, IOException, JSONException {
        InputStream is = new FileInputStream(file);

        // The whole file is read into one buffer sized from available(), then decoded as UTF-8
        // before the JSON is built.
        int size = is.available();
        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String json = new String(buffer, "UTF-8");
        JSONObject floorplan = new JSONObject(json);

        FloorPlan.MetadataFields metaFields = new FloorPlan.MetadataFields();
        // Top-level metadata keys that are missing become empty strings, not null.
        Metadata metadata = collectMetadata(floorplan, metaFields);

        // Both maps use the id joined with the decimal address as the key. For example, id "ID_X"
        // at address 3 gives "ID_X3". A later element with the same key replaces the earlier one
        // in the same map.
        ConcurrentHashMap<String, Equipment> switchPlates = new ConcurrentHashMap<>();
        ConcurrentHashMap<String, Equipment> equipmentList = new ConcurrentHashMap<String, Equipment>();
        FloorPlan.EquipmentFields eqFields = new FloorPlan.EquipmentFields();

        JSONArray equipment = floorplan.getJSONArray("equipment");
        if (equipment.length() > 0) {
            for (int i = 0; i < equipment.length(); ++i) {
                // An element that is not a JSON object makes this cast throw ClassCastException.
                JSONObject obj = (JSONObject) equipment.get(i);
                Equipment eq = makeEquipment(obj, eqFields);
                String id = eq.getId();
                String uniqueId = id + eq.getAddress();
                // Only the exact switch-plate id goes to the switchPlates map; every other id goes
                // to equipmentList.
                if (!id.equals("ID_EQUIPMENT_SWITCH_PLATE")) {
                    equipmentList.put(uniqueId, eq);
                } else {
                    switchPlates.put(uniqueId, eq);
                }

                // One placeholder Info per entry of the "info" array
                JSONArray information = obj.getJSONArray("info");
                // An empty "info" array leaves setInformation uncalled, so the equipment keeps
                // whatever information it was built with.
                if (information.length() > 0) {
                    // Only the array's length carries over; none of its entries are read.
                    ArrayList<Info> infoArray = new ArrayList<>();
                    for (int x = 0; x < information.length(); ++x) {
                        infoArray.add(new Info());
                    }

                    eq.setInformation(infoArray);
                }

                // "category" is optional. When it is absent or an empty array, setCategories is
                // never called for this equipment.
                if (obj.has("category")) {
                    FloorPlan.CategoryFields catFields = new FloorPlan.CategoryFields();

                    // Categories are keyed by id, so a repeated id within one equipment leaves
                    // only the later category in the map.
                    HashMap<String, Category> categories = new HashMap<>();
                    JSONArray categoryArray = obj.getJSONArray("category");

                    if (categoryArray.length() > 0) {
                        for (int j = 0; j < categoryArray.length(); ++j) {
                            JSONObject cat = (JSONObject) categoryArray.get(j);
                            Category category = makeCategory(cat, catFields);
                            // The category is added before its io list is examined. The removals
                            // below undo this put when the category turns out to have no usable
                            // entities.
                            categories.put(category.getId(), category);

                            // Each category gets a fresh entity map. A category without an "io"
                            // key skips the block below and stays in the map with no entities set.
                            HashMap<Integer, Entity> entities = new HashMap<Integer, Entity>();
                            if (cat.has("io")) {
                                JSONArray ios = cat.getJSONArray("io");
                                if (ios.length() > 0) {
                                    for (int k = 0; k < ios.length(); ++k) {
                                        JSONObject io = (JSONObject) ios.get(k);
                                        // makeEntity returns null for an io marked unpopulated,
                                        // and such an io is skipped entirely.
                                        Entity entity = makeEntity(io);

                                        if (entity != null) {
                                            // The flags depend only on the exact category id, so
                                            // one entity gets at most one of them.
                                            if ("ID_BCM_CATEGORY_TANK_HEATER".equals(category.getId())) {
                                                entity.setTankHeater(true);
                                            }
                                            if ("ID_DIMMER_CATEGORY_DIMMER_LIGHT".equals(category.getId())) {
                                                entity.setDimmer(true);
                                            }
                                            if ("ID_BCM_CATEGORY_JACK".equals(category.getId())) {
                                                entity.setJack(true);
                                            }
                                            if ("ID_BCM_CATEGORY_AWNING".equals(category.getId())) {
                                                // An awning io at address 2 clears the tank-heater
                                                // permission in FloorPlanManager's shared state.
                                                // Nothing in this class sets it back to true.
                                                if (entity.getIoAddress() == 2) {
                                                    FloorPlanManager.setTankHeaterPermission(false);
                                                }
                                            }
                                            // Switch-plate entities are keyed by their order value
                                            // and all others by io address. For example, a
                                            // switch-plate io with io_address 5 and order 1 is
                                            // stored under 1. Two entities with the same key in
                                            // one category leave only the later one.
                                            if (eq.getId().equals("ID_EQUIPMENT_SWITCH_PLATE")) {
                                                entities.put(entity.getOrder(), entity);
                                            } else {
                                                entities.put(entity.getIoAddress(), entity);
                                            }
                                        }
                                    }
                                } else {
                                    // An empty "io" array drops the category, and continue skips
                                    // the entity-count check that follows.
                                    categories.remove(category.getId());
                                    continue;
                                }

                                // If every io was unpopulated, the map stays empty and the
                                // category is dropped. For example, two ios both marked populated
                                // "no" leave zero entities.
                                if (entities.size() == 0) {
                                    categories.remove(category.getId());
                                } else {
                                    category.setEntities(entities);
                                }
                            }
                        }
                        // This runs even when every category was removed, which leaves the
                        // equipment with an empty map.
                        eq.setCategories(categories);
                    }
                }
            }
        }
        return new FloorPlan(metadata, equipmentList, switchPlates);
    }

    /*
     * Writes the metadata and equipment list as indented JSON in the same
     * layout that parseConfig reads.
     */
    public void writeJsonStream(OutputStream outputStream, Metadata meta, List<Equipment> equipments)
            throws Exception {

        JsonWriter writer = null;
        try {
            // JsonWriter wraps a UTF-8 writer. Closing it in the finally block closes that writer
            // and, through it, the caller's outputStream, so the stream cannot be reused after
            // this call.
            writer = new JsonWriter(new OutputStreamWriter(outputStream, "UTF-8"));

            writer.setIndent("  "); // indent json string for human identification
            writer.beginObject(); // Start object {

            FloorPlan.MetadataFields mField = new FloorPlan.MetadataFields();
            // meta must not be null. Each metadata key is written only when its value is non-null.
            // Metadata built by collectMetadata holds "" for missing keys, so if Metadata keeps
            // those strings, every key is written back.
            if (meta.getAppversion() != null)
                writer.name("appversion").value(meta.getAppversion());
            if (meta.getGuid() != null)
                writer.name("guid").value(meta.getGuid());
            if (meta.getHardwaremodel() != null)
                writer.name("hardwaremodel").value(meta.getHardwaremodel());
            if (meta.getProduct() != null)
                writer.name("product").value(meta.getProduct());
            if (meta.getModel() != null)
                writer.name("model").value(meta.getModel());
            if (meta.getProgramname() != null)
                writer.name("programname").value(meta.getProgramname());
            if (meta.getVersion() != null)
                writer.name("version").value(meta.getVersion());
            if (meta.getLanguage() != null)
                writer.name("language").value(meta.getLanguage());
            if (meta.getTrailerType() != null)
                writer.name("trailerType").value(meta.getTrailerType());
            if (meta.getManufacturerName() != null)
                writer.name("manufacturerName").value(meta.getManufacturerName());
            if (meta.getTrailerBrand() != null)
                writer.name("trailerBrand").value(meta.getTrailerBrand());
            if (meta.getOverallLength() != null)
                writer.name("overallLength").value(meta.getOverallLength());
            if (meta.getOverallWidth() != null)
                writer.name("overallWidth").value(meta.getOverallWidth());
            if (meta.getOverallHeight() != null)
                writer.name("overallHeight").value(meta.getOverallHeight());
            if (meta.getTongueLength() != null)
                writer.name("tongueLength").value(meta.getTongueLength());
            if (meta.getDistance2Axles() != null)
                writer.name("distance2Axles").value(meta.getDistance2Axles());
            if (meta.getGvwr() != null)
                writer.name("gvwr").value(meta.getGvwr());
            if (meta.getBallHitchSize() != null)
                writer.name("ballHitchSize").value(meta.getBallHitchSize());

            // The equipment array is always written, even when the list is empty. equipments must
            // not be null.
            writer.name("equipment").beginArray(); // Start equipment array [

            if (equipments.size() > 0) {
                for (Equipment aEquipment : equipments) {
                    writer.beginObject();

                    // id and name are omitted when null, and index is omitted when it is -1.
                    // Address is always written.
                    if (aEquipment.getId() != null) {
                        writer.name("id").value(aEquipment.getId());
                    }
                    if (aEquipment.getName() != null) {
                        writer.name("name").value(aEquipment.getName());
                    }
                    if (aEquipment.getIndex() != -1) {
                        writer.name("index").value(aEquipment.getIndex());
                    }
                    writer.name("address").value(aEquipment.getAddress());
                    // "info" is always written as an empty array. Re-parsing the output therefore
                    // creates no Info placeholders for this equipment.
                    writer.name("info");
                    writer.beginArray().endArray();

                    // The category array is always present, possibly empty. getCategories() must
                    // not return null here.
                    writer.name("category").beginArray(); // Start category array [
                    if (aEquipment.getCategories().size() > 0) {
                        // The map's values are copied into a list before iterating, so the output
                        // order follows the map's own iteration order.
                        for (Category aCategory : new ArrayList<Category>(aEquipment.getCategories().values())) {
                            writer.beginObject();

                            // name, id and order are always written. The four optional strings are
                            // written only when non-null, under the same keys makeCategory reads.
                            writer.name("name").value(aCategory.getName());
                            writer.name("id").value(aCategory.getId());
                            writer.name("order").value(aCategory.getOrder());

                            if (aCategory.getEnableExtendProtocol() != null) {
                                writer.name("externalDeviceInterface").value(aCategory.getEnableExtendProtocol());
                            }
                            if (aCategory.getCloudUrl() != null) {
                                writer.name("hostUrl").value(aCategory.getCloudUrl());
                            }
                            if (aCategory.getOtaUrl() != null) {
                                writer.name("otaUrl").value(aCategory.getOtaUrl());
                            }
                            if (aCategory.getWifiApEnable() != null) {
                                writer.name("wifiAp").value(aCategory.getWifiApEnable());
                            }
                            // The "io" key is omitted when the category has no entities. On
                            // re-parse, such a category is kept with no entities set.
                            if (aCategory.getEntities() != null && aCategory.getEntities().size() > 0) {
                                writer.name("io").beginArray(); // Start io key

                                // The entities written come from FloorPlanManager, looked up by
                                // equipment and category id, not from aCategory's own map. That
                                // map only decides whether the "io" key appears at all.
                                List<Entity> entityList = FloorPlanManager.getSortedCategoryEntityList(aEquipment.getId(),
                                        aCategory.getId());
                                for (Entity anEntity : entityList) {
                                    writer.beginObject();
                                    // io_address and order are always written because makeEntity
                                    // requires them for every populated io.
                                    writer.name("io_address").value(anEntity.getIoAddress());
                                    writer.name("order").value(anEntity.getOrder());
                                    // An entity that survived parsing never has populated "no", so
                                    // any populated value written here is something other than
                                    // "no".
                                    if (anEntity.getPopulated() != null) {
                                        writer.name("populated").value(anEntity.getPopulated());
                                    }
                                    if (anEntity.getId() != null) {
                                        writer.name("id").value(anEntity.getId());
                                    }
                                    if (anEntity.getLabel() != null) {
                                        writer.name("label").value(anEntity.getLabel());
                                    }
                                    if (anEntity.getShowinmenu() != null) {
                                        writer.name("showinmenu").value(anEntity.getShowinmenu());
                                    }
                                    if (anEntity.getPositionfixed() != null) {
                                        writer.name("positionfixed").value(anEntity.getPositionfixed());
                                    }
                                    if (anEntity.getAutogenerator() != null) {
                                        writer.name("autogenerator").value(anEntity.getAutogenerator());
                                    }
                                    if (anEntity.getAdc() != null) {
                                        writer.name("adc").value(anEntity.getAdc());
                                    }
                                    if (anEntity.getCurrent() != null) {
                                        writer.name("current").value(anEntity.getCurrent());
                                    }
                                    if (anEntity.getLightgroup() != null) {
                                        writer.name("lightgroup").value(anEntity.getLightgroup());
                                    }
                                    if (anEntity.get_default() != null) {
                                        writer.name("default").value(anEntity.get_default());
                                    }
                                    if (anEntity.getMessage() != null) {
                                        writer.name("message").value(anEntity.getMessage());
                                    }
                                    if (anEntity.getSubCategory() != null) {
                                        writer.name("sub_category").value(anEntity.getSubCategory());
                                    }
                                    if (anEntity.getAuxHeat() != null) {
                                        writer.name("aux_heat").value(anEntity.getAuxHeat());
                                    }
                                    if (anEntity.getVentEnable() != null) {
                                        writer.name("vent_enable").value(anEntity.getVentEnable());
                                    }
                                    if (anEntity.getVentFlow() != null) {
                                        writer.name("vent_flow").value(anEntity.getVentFlow());
                                    }
                                    // category and operator are written only when non-negative, so
                                    // a negative value means "unset" in the output. makeEntity
                                    // sets them only when the keys exist.
                                    if (anEntity.getCategory() >= 0) {
                                        writer.name("category").value(anEntity.getCategory());
                                    }
                                    if (anEntity.getOperator() >= 0) {
                                        writer.name("operator").value(anEntity.getOperator());
                                    }
                                    if (anEntity.getName1() != null) {
                                        writer.name("name1").value(anEntity.getName1());
                                    }
                                    if (anEntity.getName2() != null) {
                                        writer.name("name2").value(anEntity.getName2());
                                    }
                                    if (anEntity.getName3() != null) {
                                        writer.name("name3").value(anEntity.getName3());
                                    }
                                    writer.endObject();
                                }
                                writer.endArray();
                            }
                            writer.endObject();
                        }
                    }
                    writer.endArray(); // End category array ]
                    writer.endObject();
                }
            }
            writer.endArray(); // End equipment array ]
            writer.endObject(); // End object }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // writer is null only if constructing it threw, in which case nothing is closed here.
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Reads eighteen string keys. A key that is present is read with getString, and a missing one
     * defaults to "". The argument order passed to the Metadata constructor must match that
     * constructor's parameter order, because every argument is a String and a swap would not be
     * caught at compile time.
     */
    private Metadata collectMetadata(JSONObject floorplan, FloorPlan.MetadataFields metaFields)
            throws JSONException {
        String appVersion = floorplan.has("appversion") ?
                floorplan.getString("appversion") : "";
        String guid = floorplan.has("guid") ?
                floorplan.getString("guid") : "";
        String hardwareModel = floorplan.has("hardwaremodel") ?
                floorplan.getString("hardwaremodel") : "";
        String product = floorplan.has("product") ?
                floorplan.getString("product") : "";
        String model = floorplan.has("model") ?
                floorplan.getString("model") : "";
        String programName = floorplan.has("programname") ?
                floorplan.getString("programname") : "";
        String version = floorplan.has("version") ?
                floorplan.getString("version") : "";
        String language = floorplan.has("language") ?
                floorplan.getString("language") : "";
        String trailerType = floorplan.has("trailerType") ?
                floorplan.getString("trailerType") : "";
        String manufacturerName = floorplan.has("manufacturerName") ?
                floorplan.getString("manufacturerName") : "";
        String trailerBrand = floorplan.has("trailerBrand") ?
                floorplan.getString("trailerBrand") : "";
        String overallLength = floorplan.has("overallLength") ?
                floorplan.getString("overallLength") : "";
        String overallWidth = floorplan.has("overallWidth") ?
                floorplan.getString("overallWidth") : "";
        String overallHeight = floorplan.has("overallHeight") ?
                floorplan.getString("overallHeight") : "";
        String tongueLength = floorplan.has("tongueLength") ?
                floorplan.getString("tongueLength") : "";
        String distance2Axles = floorplan.has("distance2Axles") ?
                floorplan.getString("distance2Axles") : "";
        String gvwr = floorplan.has("gvwr") ?
                floorplan.getString("gvwr") : "";
        String ballHitchSize = floorplan.has("ballHitchSize") ?
                floorplan.getString("ballHitchSize") : "";

        // Initialize the metadata object
        return new Metadata(appVersion, guid, hardwareModel,
                product, model, programName, version, language, trailerType,
                manufacturerName, trailerBrand, overallLength, overallWidth, overallHeight, tongueLength,
                distance2Axles, gvwr, ballHitchSize
        );
    }

    /**
     * name, id and address are required, and getString or getInt throws if any is missing. index
     * is set only when present; otherwise Equipment keeps its own default, and writeJsonStream
     * skips an index of -1.
     */
    private Equipment makeEquipment(JSONObject object, FloorPlan.EquipmentFields eqFields)
            throws JSONException {
        Equipment eq = new Equipment();
        eq.setName(object.getString("name"));
        String id = object.getString("id");
        eq.setId(id);
        int address = object.getInt("address");
        eq.setAddress(address);
        if (object.has("index")) {
            eq.setIndex(object.getInt("index"));
        }
        return eq;
    }

    /**
     * id, name and order are required. The optional keys map to differently named setters:
     * "externalDeviceInterface" to enableExtendProtocol and "hostUrl" to cloudUrl. writeJsonStream
     * writes them back under the same JSON keys, so a renamed key must change in both places.
     */
    private Category makeCategory(JSONObject object, FloorPlan.CategoryFields catFields)
            throws JSONException {
        Category category = new Category();
        String id = object.getString("id");
        category.setId(id);
        String name = object.getString("name");
        category.setName(name);
        int order = object.getInt("order");
        category.setOrder(order);

        if (object.has("externalDeviceInterface")) {
            category.setEnableExtendProtocol(object.getString("externalDeviceInterface"));
        }
        if (object.has("hostUrl")) {
            category.setCloudUrl(object.getString("hostUrl"));
        }
        if (object.has("otaUrl")) {
            category.setOtaUrl(object.getString("otaUrl"));
        }
        if (object.has("wifiAp")) {
            category.setWifiApEnable(object.getString("wifiAp"));
        }
        return category;
    }

    /**
     * "populated" is checked first. A value of "no", in any letter case, returns null before any
     * other key is read, so an unpopulated io needs neither io_address nor order. Any other
     * populated value is stored as given.
     */
    private Entity makeEntity(JSONObject io)
            throws JSONException {
        Entity entity = new Entity();
        if (io.has("populated")) {
            if ("no".equalsIgnoreCase(io.getString("populated"))) {
                return null;
            }
            entity.setPopulated(io.getString("populated"));
        }
        // io_address and order are required for every populated io, and getInt throws
        // JSONException if either is missing or not numeric.
        entity.setIoAddress(io.getInt("io_address"));
        entity.setOrder(io.getInt("order"));
        // Every remaining string key is optional and is copied only when present. Absent keys
        // leave the Entity's defaults, and writeJsonStream skips them while they are null.
        if (io.has("id")) {
            entity.setId(io.getString("id"));
        }
        if (io.has("label")) {
            entity.setLabel(io.getString("label"));
        }
        if (io.has("showinmenu")) {
            entity.setShowinmenu(io.getString("showinmenu"));
        }
        if (io.has("positionfixed")) {
            entity.setPositionfixed(io.getString("positionfixed"));
        }
        if (io.has("autogenerator")) {
            entity.setAutogenerator(io.getString("autogenerator"));
        }
        if (io.has("adc")) {
            entity.setAdc(io.getString("adc"));
        }
        if (io.has("current")) {
            entity.setCurrent(io.getString("current"));
        }
        if (io.has("lightgroup")) {
            entity.setLightgroup(io.getString("lightgroup"));
        }
        if (io.has("default")) {
            entity.set_default(io.getString("default"));
        }

        if (io.has("message")) {
            entity.setMessage(io.getString("message"));
        }

        if (io.has("sub_category")) {
            entity.setSubCategory(io.getString("sub_category"));
        }

        if (io.has("aux_heat")) {
            entity.setAuxHeat(io.getString("aux_heat"));
        }

        if (io.has("vent_enable")) {
            entity.setVentEnable(io.getString("vent_enable"));
        }

        if (io.has("vent_flow")) {
            entity.setVentFlow(io.getString("vent_flow"));
        }

        // category and operator are read as ints, unlike the string keys around them. When absent,
        // they keep the Entity's defaults, which writeJsonStream omits if negative.
        if (io.has("category")) {
            entity.setCategory(io.getInt("category"));
        }

        if (io.has("operator")) {
            entity.setOperator(io.getInt("operator"));
        }

        if (io.has("name1")) {
            entity.setName1(io.getString("name1"));
        }

        if (io.has("name2")) {
            entity.setName2(io.getString("name2"));
        }

        if (io.has("name3")) {
            entity.setName3(io.getString("name3"));
        }

        return entity;
    }
}
