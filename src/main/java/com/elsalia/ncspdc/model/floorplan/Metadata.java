/*
 * Describes the loaded configuration as a whole, with every value held as a string, including
 * numeric-looking ones such as overallLength. Values are set once through the constructor and only
 * read afterwards, since the class has no setters. The manager builds a placeholder instance of
 * this type when no configuration is loaded.
 */
package com.elsalia.ncspdc.model.floorplan;

public class Metadata {

    private String appversion;
    private String guid;
    private String hardwaremodel;
    private String product;
    private String model;
    private String programname;
    private String version;
    private String language;

    private String trailerType;
    private String manufacturerName;
    private String trailerBrand;
    private String overallLength;
    private String overallWidth;
    private String overallHeight;
    private String tongueLength;
    private String distance2Axles;
    private String gvwr;
    private String ballHitchSize;

    /**
     * Takes eighteen arguments of the same type, so the compiler cannot catch two swapped values;
     * the manager's placeholder passes "0" in the eighth position, language.
     */
    public Metadata(String appversion, String guid, String hardwaremodel,
            String product, String model, String programname, String version,
            String language,
            String trailerType,
            String manufacturerName,
            String trailerBrand,
            String overallLength,
            String overallWidth,
            String overallHeight,
            String tongueLength,
            String distance2Axles,
            String gvwr,
            String ballHitchSize) {
        super();
        this.appversion = appversion;
        this.guid = guid;
        this.hardwaremodel = hardwaremodel;
        this.product = product;
        this.model = model;
        this.programname = programname;
        this.version = version;
        this.language = language;

        // The second group is copied just like the first, without checks, so null arguments stay
        // null.
        this.trailerType = trailerType;
        this.manufacturerName = manufacturerName;
        this.trailerBrand = trailerBrand;
        this.overallLength = overallLength;
        this.overallWidth = overallWidth;
        this.overallHeight = overallHeight;
        this.tongueLength = tongueLength;
        this.distance2Axles = distance2Axles;
        this.gvwr = gvwr;
        this.ballHitchSize = ballHitchSize;
    }

    public String getGuid() {
        return guid;
    }

    public String getAppversion() {
        return appversion;
    }

    public String getHardwaremodel() {
        return hardwaremodel;
    }

    public String getProduct() {
        return product;
    }

    public String getModel() {
        return model;
    }

    public String getProgramname() {
        return programname;
    }

    public String getVersion() {
        return version;
    }

    public String getLanguage() {
        return language;
    }

    public String getTrailerType() {
        return trailerType;
    }

    public String getManufacturerName() {
        return manufacturerName;
    }

    public String getTrailerBrand() {
        return trailerBrand;
    }

    /**
     * Returned as the raw string; callers must parse it themselves to get a number.
     */
    public String getOverallLength() {
        return overallLength;
    }

    public String getOverallWidth() {
        return overallWidth;
    }

    public String getOverallHeight() {
        return overallHeight;
    }

    public String getTongueLength() {
        return tongueLength;
    }

    public String getDistance2Axles() {
        return distance2Axles;
    }

    public String getGvwr() {
        return gvwr;
    }

    public String getBallHitchSize() {
        return ballHitchSize;
    }
}
