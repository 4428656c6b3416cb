/*
 * Groups one device's categories, keyed by category id, with its id, name, numeric address, index
 * and optional information list; the manager reads categories from here by key.
 */
package com.elsalia.ncspdc.model.floorplan;

import java.util.ArrayList;
import java.util.HashMap;

public class Equipment {

	private String id;
	private String name;
	private int address;
	/**
	 * -1 means no index has been set.
	 */
	private int index = -1;
	private ArrayList<Info> information;
	private HashMap<String, Category> categories;

	public HashMap<String, Category> getCategories() {
		// Without a stored map a new empty map is returned on each call, so entries put into it
		// are lost; categories are stored only through setCategories.
		if (categories == null) {
			return new HashMap<String, Category>();
		}
		return categories;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAddress(int address) {
		this.address = address;
	}

	public void setInformation(ArrayList<Info> information) {
		this.information = information;
	}

	public void setCategories(HashMap<String, Category> categories) {
		this.categories = categories;
	}

	public int getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public ArrayList<Info> getInformation() {
		return information;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
