/*
 * Keeps the parsed configuration in a static field shared by the whole process and offers static
 * lookups over it. initManager must run first: it makes sure a working copy of the configuration
 * file exists in app storage, seeds that copy and a one-time recovery copy from a bundled asset,
 * and then parses it with JsonConfigUtility. Until parsing succeeds, the lookups return empty
 * maps, empty lists, an empty title or placeholder metadata instead of null. The lookups match
 * equipment by substring of the map key, merge categories or entities across every match, and sort
 * entity lists by ascending order value.
 */
package com.elsalia.ncspdc.model.floorplan;

import android.app.Activity;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.utilities.ConfigParser;
import com.elsalia.ncspdc.utilities.JsonConfigUtility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class FloorPlanManager {
	private static final String TAG = "FloorPlanManager";

	private static FloorPlan floorPlan = null;
	/**
	 * Process-wide flag, true until setTankHeaterPermission changes it.
	 */
	private static boolean tankHeaterPermission = true;

	public static void initManager(Activity activity) throws Exception {
		File file = new File(activity.getFilesDir(),
				"floorplan/NCSP3FP.json");
		// An existing working file is kept as it is, so changes saved there survive restarts; only
		// a missing file triggers the copy.
		if (!file.exists()) {
			// Copy the factory floor plan from assets, keeping a recovery copy if none exists yet
			InputStream input = null;
			OutputStream os = null;
			OutputStream recovery = null;
			File newRecovery = null;
			try {
				input = activity.getAssets().open(
						activity.getString(R.string.factory_floor_plan));
				File p = new File(file.getParent());
				if (!p.exists()) {
					p.mkdirs();
				}
				File backup = new File(activity.getFilesDir(),
						"floorplan/recovery/NCSP3FP.json");
				os = new FileOutputStream(file);
				if (backup.exists()) {
					// When a recovery copy already exists, its bytes go to /dev/null so the loop
					// below can write to both streams without a branch, and the earlier recovery
					// copy stays untouched.
					recovery = new FileOutputStream("/dev/null");
				} else {
					p = new File(backup.getParent());
					if (!p.exists()) {
						p.mkdirs();
					}
					// Recorded so that a failure deletes only a recovery file created by this
					// call, never an older one.
					newRecovery = backup;
					recovery = new FileOutputStream(backup);
				}
				int nRead = 0;
				input.available();
				byte[] buffer = new byte[512];
				// read returns -1 at end of stream, which ends the loop; each chunk of up to 512
				// bytes goes to both outputs.
				while ((nRead = input.read(buffer)) > 0) {
					os.write(buffer, 0, nRead);
					recovery.write(buffer, 0, nRead);
				}
				os.flush();
				recovery.flush();

			} catch (Exception e) {
				// Removes a partly written working file so the next call retries the copy instead
				// of parsing a truncated file.
				file.delete();
				if (newRecovery != null) newRecovery.delete();
				throw new Exception("Loading Config Fail!", e);
			} finally {
				if (input != null) {
					input.close();
				}
				if (os != null) {
					os.close();
				}
				if (recovery != null) {
					recovery.close();
				}
			}
		}

		try {
			ConfigParser fp = new JsonConfigUtility();
			// If parsing throws, floorPlan keeps its earlier value, which is null on first start.
			floorPlan = fp.parseConfig(file);
		} catch (Exception e) {
			throw new Exception("Parsing FloorPlan Fail!", e);
		}
	}

	public static Metadata getMetadata() {
		Metadata ret = null;
		if (floorPlan != null) {
			ret = floorPlan.getMetadata();
		}
		if (ret == null) {
			// Placeholder in which every value is an empty string except language, the eighth
			// argument, which is "0".
			ret = new Metadata("", "", "", "", "", "", "","0", "",
					"", "", "", "", "", "", "", "", "");
		}
        return ret;
	}

	public static ConcurrentHashMap<String, Equipment> getEquipments() {
		if (floorPlan != null) {
			return floorPlan.getEquipments();
		}
		return new ConcurrentHashMap<String, Equipment>();
	}

	/**
	 * Matching uses contains, so an id of "BCM" matches a key such as ID_EQUIPMENT_BCM; when
	 * several matching equipments share a category id, the one visited later replaces the earlier
	 * entry.
	 */
	public static HashMap<String, Category> getEquipmenentCategories(String id) {
		HashMap<String, Category> cate = new HashMap<String, Category>();
		if (floorPlan != null) {
			// Iterates a snapshot of the keys; an equipment removed in the meantime makes get
			// return null, hence the null check.
			ArrayList<String> equipmentList = new ArrayList<String>(floorPlan
                    .getEquipments().keySet());
			for (String eq : equipmentList) {
				if (eq.contains(id)) {
					Equipment e = floorPlan.getEquipments().get(eq);
					if (e != null) {
						cate.putAll(e.getCategories());
					}
				}
			}
		}
		return cate;
	}

	public static HashMap<Integer, Entity> getCategoryEntity(String equipment,
			String category) {
		ConcurrentHashMap<String, Equipment> equipmentMap = FloorPlanManager
				.getEquipments();
		HashMap<Integer, Entity> entity = new HashMap<Integer, Entity>();
		ArrayList<String> keySet = new ArrayList<String>(equipmentMap.keySet());
		for (String key : keySet) {
			if (key.contains(equipment)) {
				Equipment equip = equipmentMap.get(key);
				if ((equip != null) && (equip.getCategories() != null)) {
					Category cl = equip.getCategories().get(category);
					if (cl != null) {
						// Entities are keyed by integer; a key present in two matching equipments
						// keeps the entity merged last.
						entity.putAll(cl.getEntities());
					}
				}
			}
		}
		return entity;
	}

	/**
	 * Returns the merged entities sorted by ascending order, for example orders 3, 1, 2 become 1,
	 * 2, 3; Collections.sort is stable, so ties keep the order in which values() produced them.
	 */
	public static List<Entity> getSortedCategoryEntityList(String equipment,
			String category) {

		HashMap<Integer, Entity> entities = getCategoryEntity(equipment,
				category);
		List<Entity> entityList = new ArrayList<Entity>();
		if (entities.size() > 0) {
			entityList.addAll(entities.values());
			Collections.sort(entityList, new Comparator<Entity>() {
				@Override
				public int compare(Entity lhs, Entity rhs) {
					// Returns 1, 0 or -1 from direct comparisons, which avoids the int overflow
					// that subtracting two order values could cause.
					return lhs.getOrder() > rhs.getOrder() ? 1 : (lhs
							.getOrder() == rhs.getOrder() ? 0 : -1);
				}
			});
		}
		return entityList;
	}

	/**
	 * Merges light-group entities from BCM equipment with dimmer-light entities into one list
	 * sorted by order; for example light-group orders 1 and 3 plus dimmer order 2 give 1, 2, 3.
	 */
	public static List<Entity> getInteriorLightIndices() {
		List<Entity> ol = new ArrayList<Entity>();
		HashMap<Integer, Entity> lightLightGroup = getCategoryEntity(
				"ID_EQUIPMENT_BCM",
				"ID_BCM_CATEGORY_LIGHT_GROUP");
		if (lightLightGroup.size() > 0) {
			ol.addAll(lightLightGroup.values());
		}
		HashMap<Integer, Entity> lightDimmer = getCategoryEntity(
				"ID_EQUIPMENT_DIMMER_LIGHT",
				"ID_DIMMER_CATEGORY_DIMMER_LIGHT");
		if (lightDimmer.size() > 0) {
			ol.addAll(lightDimmer.values());
		}
		if (ol.size() > 0) {
			Collections.sort(ol, new Comparator<Entity>() {
				@Override
				public int compare(Entity lhs, Entity rhs) {
					return lhs.getOrder() > rhs.getOrder() ? 1 : (lhs
							.getOrder() == rhs.getOrder() ? 0 : -1);
				}
			});
		}
		return ol;
	}

	/**
	 * Merges tank-sensor entities from BCM equipment and from tank equipment into one list sorted
	 * by order, the same way the light list is built.
	 */
	public static List<Entity> getMergedTank() {
		List<Entity> ol = new ArrayList<Entity>();
		HashMap<Integer, Entity> bcmList = getCategoryEntity(
				"ID_EQUIPMENT_BCM",
				"ID_BCM_CATEGORY_TANK_SENSOR");
		if (bcmList.size() > 0) {
			ol.addAll(bcmList.values());
		}
		HashMap<Integer, Entity> tankList = getCategoryEntity(
				"ID_EQUIPMENT_TANK",
				"ID_TANK_CATEGORY_TANK_SENSOR");
		if (tankList.size() > 0) {
			ol.addAll(tankList.values());
		}
		if (ol.size() > 0) {
			Collections.sort(ol, new Comparator<Entity>() {
				@Override
				public int compare(Entity lhs, Entity rhs) {
					return lhs.getOrder() > rhs.getOrder() ? 1 : (lhs
							.getOrder() == rhs.getOrder() ? 0 : -1);
				}
			});
		}
		return ol;
	}

	public static FloorPlan getFloorPlan() {
		return floorPlan;
	}

	/**
	 * Unlike the static methods, this parses the file at the given path and returns the result
	 * without storing it in the shared floorPlan field; each catch rethrows its exception
	 * unchanged.
	 */
	public FloorPlan parseFloorPlan(String floorPlanPath)
			throws FileNotFoundException, IOException, JSONException {
		FloorPlan ret;
		try {
			File input = new File(floorPlanPath);
			ConfigParser fp = new JsonConfigUtility();
			ret = ((JsonConfigUtility) fp).parseConfig(input);
		} catch (FileNotFoundException fne) {
			throw fne;
		} catch (IOException ie) {
			throw ie;
		} catch (JSONException e) {
			throw e;
		}
		return ret;
	}

	/**
	 * Returns the name of category cid found among equipments whose key contains eid, or an empty
	 * string when none matches or nothing has been loaded.
	 */
	public static String getTitleName(String eid, String cid) {
		String title = "";
		HashMap<String, Category> categories = getEquipmenentCategories(eid);
		Category category = categories.get(cid);
		if (category != null) {
			title = category.getName();
		}
		return title;
	}

	public static boolean isTankHeaterPermission() {
		return tankHeaterPermission;
	}

	public static void setTankHeaterPermission(boolean tankHeaterPermission) {
		FloorPlanManager.tankHeaterPermission = tankHeaterPermission;
	}
}
