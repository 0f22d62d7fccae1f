/*
 * Reads IzPack install data to find the root pack, the first available pack with no parent, and
 * groups the other available packs by their parent's name. When no root exists, the constructor
 * stops before grouping.
 */
package com.inet.setup.panels.util;

import com.izforge.izpack.Pack;
import com.izforge.izpack.installer.InstallData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PacksModel {
	
	public  PacksModel(InstallData data) {
		List<Pack> allPacks = data.allPacks;
		List<Pack> availablePacks = data.availablePacks;
		
		Pack root = getRootPack(availablePacks);
		
		if(root == null) return;
		// packs grouped by the name of their parent
		HashMap<String, List<Pack>> parent = calculateParentList(availablePacks);
		
		HashMap<Pack, Object> parentStructure = calculateParentStructure(parent, root);		
		
	}
	
	private HashMap<Pack, Object> calculateParentStructure(HashMap<String, List<Pack>> parent, Pack root) {
		HashMap<Pack, Object> struct = new HashMap<Pack, Object>();
		
		
		return null;
	}

	/**
	 * Packs with a null or empty parent are skipped, so the root is in no list; for A (no parent)
	 * and B and C (parent A) the result is {A: [B, C]}, in list order.
	 */
	private HashMap<String, List<Pack>> calculateParentList(List<Pack> availablePacks) {
		HashMap<String, List<Pack>> parentPacks = new HashMap<String, List<Pack>>();
		for(Pack pack : availablePacks) {
			String parentName = pack.parent;
			
			if(parentName == null || "".equals(parentName)) {
				continue;
			} else {
				if(parentPacks.containsKey(parentName)) {
					List<Pack> packs = parentPacks.get(parentName);
					packs.add(pack);
					parentPacks.put(parentName, packs);
				} else {
					List<Pack> packs = new ArrayList<Pack>();
					packs.add(pack);
					parentPacks.put(parentName, packs);
				}
			}
		}		
		
		return parentPacks;
	}

	/**
	 * When several packs have no parent, only the first in list order is returned; null means
	 * every pack has a parent.
	 */
	private Pack getRootPack(List<Pack> packs) {
		for(Pack pack : packs) {
			if(pack.parent == null || "".equals(pack.parent)) {
				return pack;				
			} 			
		}
		return null;
	}
				
}
