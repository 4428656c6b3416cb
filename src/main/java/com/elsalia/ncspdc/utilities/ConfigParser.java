package com.elsalia.ncspdc.utilities;

import com.elsalia.ncspdc.model.floorplan.FloorPlan;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;

/**
 * Reads a floor plan file into a FloorPlan. JsonConfigUtility is the JSON form.
 */
public abstract class ConfigParser
{
    public abstract FloorPlan parseConfig(File file) throws FileNotFoundException, IOException, JSONException;
}
