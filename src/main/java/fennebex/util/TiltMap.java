/*
 * Stores one Double per (facet, Tilt) pair in a map of maps keyed first by facet; the start and
 * end indices are only stored and returned, never checked against the facets added.
 */
package fennebex.util;

import java.util.HashMap;
import java.util.Map;

public class TiltMap {
	private Map<Integer, Map<Tilt, Double>> tiltValues;
	private final int startIndex;
	private final int endIndex;
	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
	public TiltMap(int startIndex, int endIndex) {
		this.startIndex=startIndex;
		this.endIndex=endIndex;
		this.tiltValues = new HashMap<>();
	} //TiltMap()
	
	/**
	 * The inner map for a facet is created on first use; adding the same pair again replaces the
	 * old value.
	 */
	public void add(int facet, Tilt field, double value) {
		Map<Tilt, Double> fieldMap = tiltValues.get(facet);
		if (fieldMap==null) {
			fieldMap=new HashMap<>();
			tiltValues.put(facet, fieldMap);
		}
		fieldMap.put(field, value);
	} //add()
	
	public Double get(int facet, Tilt field) {
		Map<Tilt, Double> fieldMap = tiltValues.get(facet);
		return fieldMap == null?null:fieldMap.get(field);
	} //get()
}
