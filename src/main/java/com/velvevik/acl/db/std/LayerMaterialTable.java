package com.velvevik.acl.db.std;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The materials a layer can be made of, with their electrical properties: conductivity (mho/m)
 * for conductors, dielectric constant and loss tangent for dielectrics. A property that does not
 * apply is "".
 */
public class LayerMaterialTable {

	protected static final Map<String, String[]> sMaterials = new LinkedHashMap<>();

	static {
		add("Copper", "5.8e7", "", "");
		add("Aluminum", "3.77e7", "", "");
		add("Gold", "4.1e7", "", "");
		add("Silver", "6.3e7", "", "");
		add("Nickel", "1.43e7", "", "");
		add("Tungsten", "1.79e7", "", "");
		add("Solder", "7.0e6", "", "");
		add("Silicon", "", "11.9", "0.005");
		add("SiO2", "", "3.9", "0.0001");
		add("FR-4", "", "4.4", "0.02");
		add("BT", "", "3.5", "0.005");
		add("ABF", "", "3.3", "0.01");
		add("Polyimide", "", "3.5", "0.002");
		add("Solder Mask", "", "3.5", "0.02");
		add("Mold Compound", "", "3.9", "0.01");
		add("Air", "", "1.0", "0");
	}

	protected static void add(String name, String conductivity, String dielConst, String lossTangent) {
		sMaterials.put(name, new String[] { conductivity, dielConst, lossTangent });
	}

	/** The material names, in table order. */
	public static List<String> getAllMaterial() {
		return new ArrayList<>(sMaterials.keySet());
	}

	protected static String get(String material, int idx) {
		String[] v = material == null ? null : sMaterials.get(material);
		return v == null ? "" : v[idx];
	}

	public static String getConductivity(String material) {
		return get(material, 0);
	}

	public static String getDielConst(String material) {
		return get(material, 1);
	}

	public static String getLossTangent(String material) {
		return get(material, 2);
	}
}
