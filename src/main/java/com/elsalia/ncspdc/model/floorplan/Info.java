/*
 * Empty type serving as element type of Equipment's information list.
 */
package com.elsalia.ncspdc.model.floorplan;

public class Info {
}
