/*
 * Stand-in for the s2s core library: one subscription filter. A field that is set (a non-empty
 * name, a non-zero group or type) must equal the meta's for the filter to match it.
 */
package com.yy.ent.client.s2s.model;

import com.yy.ent.client.s2s.thrift.protocol.TMeta;

public class SubCoreFilter {
	private String interestedName;
	private int interestedGroup;
	private int s2sType;

	public String getInterestedName() {
		return interestedName;
	}

	public void setInterestedName(String interestedName) {
		this.interestedName = interestedName;
	}

	public int getInterestedGroup() {
		return interestedGroup;
	}

	public void setInterestedGroup(int interestedGroup) {
		this.interestedGroup = interestedGroup;
	}

	public int getS2sType() {
		return s2sType;
	}

	public void setS2sType(int s2sType) {
		this.s2sType = s2sType;
	}

	public boolean matches(TMeta meta) {
		return (interestedName == null || interestedName.isEmpty() || interestedName.equals(meta.getName()))
				&& (interestedGroup == 0 || interestedGroup == meta.getGroupId())
				&& (s2sType == 0 || s2sType == meta.getType());
	}
}
