/*
 * Converts Thrift and core model objects into this client's types: TMeta into S2SMeta, and
 * SubFilter into SubCoreFilter, either singly or as a list. Each method returns null for a null
 * input instead of throwing.
 */
package com.yy.ent.clients.s2s.util;

import com.yy.ent.client.s2s.model.SubCoreFilter;
import com.yy.ent.client.s2s.thrift.protocol.TMeta;
import com.yy.ent.clients.s2s.S2SMeta;
import com.yy.ent.clients.s2s.SubFilter;

import java.util.LinkedList;
import java.util.List;

public class AdaptUtils {

	public static S2SMeta metaAdapt(TMeta tMeta) {
		if (tMeta != null) {
			S2SMeta s2SMeta = new S2SMeta();
			s2SMeta.setServerId(tMeta.getServerId());
			s2SMeta.setType(tMeta.getType());
			s2SMeta.setName(tMeta.getName());
			s2SMeta.setGroupId(tMeta.getGroupId());
			s2SMeta.setData(tMeta.getData());
			s2SMeta.setTimestamp(tMeta.getTimestamp());
			// The Thrift status field is carried into the metaStatus property.
			s2SMeta.setMetaStatus(tMeta.getStatus());
			return s2SMeta;
		}
		return null;
	}

	public static SubCoreFilter adaptFilter(SubFilter subFilter) {
		if (subFilter != null) {
			SubCoreFilter subCoreFilter = new SubCoreFilter();
			subCoreFilter.setS2sType(subFilter.getS2sType());
			subCoreFilter.setInterestedName(subFilter.getInterestedName());
			subCoreFilter.setInterestedGroup(subFilter.getInterestedGroup());
			return subCoreFilter;
		}
		return null;
	}

	public static List<SubCoreFilter> adaptFilterList(List<SubFilter> list) {
		if (list != null) {
			List<SubCoreFilter> resultList = new LinkedList<SubCoreFilter>();
			for (SubFilter subFilter : list) {
				// Order is preserved, and a null element in the list becomes a null element in the
				// result.
				resultList.add(adaptFilter(subFilter));
			}
			return resultList;
		}
		return null;
	}
}
