/*
 * Holds one configurable I/O point of a category as a bag of mutable properties, plus a copy
 * operation. The string constants are key names, one per property, kept for code that reads or
 * writes these properties by key; nothing in this class uses them. The int properties ioAddress
 * and order start at 0, category and operator start at -1, and the optional strings start at null,
 * so a caller can tell an unset category or operator from a set one. Entities are reached through
 * a category's integer-keyed map, and the manager sorts lists of them by getOrder.
 */
package com.elsalia.ncspdc.model.floorplan;

/**
 * Implementing Cloneable is what lets the super.clone call in clone return a field-by-field copy
 * instead of throwing CloneNotSupportedException.
 */
public class Entity implements Cloneable {

    /**
     * Each constant names one property; for example CATEGORY_IO_ORDER_FIELD is "order", matching
     * the order value that lists of entities are sorted by.
     */
    public static final String CATEGORY_IO_ID_FIELD               = "id";
    public static final String CATEGORY_IO_SUBCATEGORY_FIELD      = "sub_category";
    public static final String CATEGORY_IO_AUX_HEAT_FIELD         = "aux_heat";
    public static final String CATEGORY_IO_VENT_ENABLE_FIELD      = "vent_enable";
    public static final String CATEGORY_IO_VENT_FLOW_FIELD        = "vent_flow";
    public static final String CATEGORY_IO_IOADDRESS_FIELD        = "io_address";
    public static final String CATEGORY_IO_ORDER_FIELD            = "order";
    public static final String CATEGORY_IO_LABEL_FIELD            = "label";
    public static final String CATEGORY_IO_ADC_FIELD              = "adc";
    public static final String CATEGORY_IO_CATEGORY_FIELD         = "category";
    public static final String CATEGORY_IO_OPERATOR_FIELD         = "operator";
    public static final String CATEGORY_IO_NAME_1_FIELD           = "name1";
    public static final String CATEGORY_IO_NAME_2_FIELD           = "name2";
    public static final String CATEGORY_IO_NAME_3_FIELD           = "name3";
    public static final String CATEGORY_IO_AUTOGENERATOR_FIELD    = "autogenerator";
    public static final String CATEGORY_IO_CURRENT_FIELD          = "current";
    public static final String CATEGORY_IO_LIGHTGROUP_FIELD       = "lightgroup";
    public static final String CATEGORY_IO_DEFAULT_FIELD          = "default";
    public static final String CATEGORY_IO_MESSAGE_FIELD          = "message";
    public static final String CATEGORY_IO_SHOWINMENU_FIELD       = "showinmenu";
    public static final String CATEGORY_IO_POSITIONFIXED_FIELD    = "positionfixed";
    public static final String CATEGORY_IO_POPULATED_FIELD        = "populated";

    /**
     * Primitive fields, so an entity whose ioAddress or order was never set reports 0, and in
     * sorted lists it ties with any other entity of order 0.
     */
    private int ioAddress;
    private String id;
    private String address;
    private int order;
    private String populated;
    private String label;
    private String adc;
    private String showinmenu;
    private String positionfixed;
    private String autogenerator;
    private String current;
    private String lightgroup;
    /**
     * Named with a leading underscore because default is a Java keyword, which is also why its
     * accessors are get_default and set_default.
     */
    private String _default;
    private String message;

    /**
     * Null here means the value was never set, since no constructor fills it in.
     */
    private String subCategory = null;
    private String auxHeat = null;
    /**
     * These flags start as false until their setters are called.
     */
    private boolean isDimmer;
    private boolean isJack;
    private boolean isTankHeater;

    private String ventEnable = null;
    private String ventFlow = null;

    /**
     * Starting at -1 rather than the int default of 0 keeps an unassigned category or operator
     * apart from a real value of 0.
     */
    private int category = -1;
    private int operator = -1;
    private String name1 = null;
    private String name2 = null;
    private String name3 = null;

    public String getId() {
        return id;
    }
    public int getIoAddress() {
        return ioAddress;
    }
    public int getOrder() {
        return order;
    }
    public String getAddress() {
        return address;
    }
    public String getPopulated() {
        return populated;
    }
    public String getLabel() {
        return label;
    }
    public String getShowinmenu() {
        return showinmenu;
    }
    public String getPositionfixed() {
        return positionfixed;
    }
    public String getAutogenerator() {
        return autogenerator;
    }
    public String getAdc() {
        return adc;
    }
    public String getCurrent() {
        return current;
    }
    public String getLightgroup() {
        return lightgroup;
    }
    public String get_default() {
        return _default;
    }
    public String getMessage() {
        return message;
    }
    public String getSubCategory() {
        return subCategory;
    }
    public String getAuxHeat() {
        return auxHeat;
    }
    /**
     * Returns -1 until setCategory has been called.
     */
    public int getCategory() {
        return category;
    }
    public int getOperator() {
        return operator;
    }
    public String getName1() {
        return name1;
    }
    public String getName2() {
        return name2;
    }
    public String getName3() {
        return name3;
    }
    public void setId(String id) {
        this.id = id;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public void setPopulated(String populated) {
        this.populated = populated;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setShowinmenu(String showinmenu) {
        this.showinmenu = showinmenu;
    }
    public void setPositionfixed(String positionfixed) {
        this.positionfixed = positionfixed;
    }
    public void setAutogenerator(String autogenerator) {
        this.autogenerator = autogenerator;
    }
    public void setAdc(String adc) {
        this.adc = adc;
    }
    public void setCurrent(String current) {
        this.current = current;
    }
    public void setLightgroup(String lightgroup) {
        this.lightgroup = lightgroup;
    }
    public void set_default(String _default) {
        this._default = _default;
    }
    public void setMessage(String message) {
        this.message = message;
    }
    public void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }
    public void setAuxHeat(String auxHeat) {
        this.auxHeat = auxHeat;
    }
    public void setIoAddress(int ioAddress) {
        this.ioAddress = ioAddress;
    }
    public void setOrder(int order) {
        this.order = order;
    }
    /**
     * Reports false for an entity whose dimmer flag was never set.
     */
    public boolean isDimmer() {
        return isDimmer;
    }
    public void setDimmer(boolean dimmer) {
        isDimmer = dimmer;
    }
    public String getVentEnable() {
        return ventEnable;
    }
    public void setVentEnable(String ventEnable) {
        this.ventEnable = ventEnable;
    }
    public String getVentFlow() {
        return ventFlow;
    }
    public void setVentFlow(String ventFlow) {
        this.ventFlow = ventFlow;
    }
    public boolean isJack() {
        return isJack;
    }
    public void setJack(boolean jack) {
        isJack = jack;
    }
    public boolean isTankHeater() {
        return isTankHeater;
    }
    public void setTankHeater(boolean tankHeater) {
        isTankHeater = tankHeater;
    }
    public void setCategory(int category) {
        this.category = category;
    }
    public void setOperator(final int operator) {
        this.operator = operator;
    }
    public void setName1(final String name1) {
        this.name1 = name1;
    }
    public void setName2(final String name2) {
        this.name2 = name2;
    }
    public void setName3(final String name3) {
        this.name3 = name3;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone already copies every field, including isTankHeater, which the list below
        // does not name; each assignment below sets a field to the value it already holds, and the
        // copy shares the String references, which cannot be modified, so no change leaks between
        // copies.
        Entity entity = (Entity)super.clone();
        entity.id = this.id;
        entity.ioAddress = this.ioAddress;
        entity.order = this.order;
        entity.address = this.address;
        entity.populated = this.populated;
        entity.label = this.label;
        entity.showinmenu = this.showinmenu;
        entity.positionfixed = this.positionfixed;
        entity.autogenerator = this.autogenerator;
        entity.adc = this.adc;
        entity.current = this.current;
        entity.lightgroup = this.lightgroup;
        entity._default = this._default;
        entity.message = this.message;
        entity.subCategory = this.subCategory;
        entity.auxHeat = this.auxHeat;
        entity.isDimmer = this.isDimmer;
        entity.isJack = this.isJack;
        entity.ventEnable = this.ventEnable;
        entity.ventFlow = this.ventFlow;
        entity.category = this.category;
        entity.operator = this.operator;
        entity.name1 = this.name1;
        entity.name2 = this.name2;
        entity.name3 = this.name3;
        return entity;
    }
}
