/*
 * Describes one subscription filter by service name, group id and type, and turns a list of
 * filters into a condition string. A group or type of zero, or an empty name, means that field is
 * not set.
 */
package com.yy.ent.clients.s2s;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
* @desction  订阅条件
 */
public class SubFilter {
	public SubFilter() {
		super();
	}
	public SubFilter(String interestedName) {
		super();
		this.interestedName = interestedName;
	}
	public SubFilter(String interestedName, int interestedGroup) {
		super();
		this.interestedGroup = interestedGroup;
		this.interestedName = interestedName;
	}
	public SubFilter(String interestedName, int interestedGroup, int s2sType) {
		super();
		this.interestedGroup = interestedGroup;
		this.interestedName = interestedName;
		this.s2sType = s2sType;
	}

	private String interestedName;//服务名
	private int interestedGroup;//分组id
	private int s2sType; //服务类型
	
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




	/**
	 * Each filter becomes a parenthesised group of its set fields joined by and, and the groups
	 * are joined by or. For example, filters ("a", 5) and ("b", 0, 2) give (name = 'a' and
	 * group_id = 5) or (name = 'b' and type = 2).
	 */
	public static String toCondition(List<SubFilter> filters){
		if(CollectionUtils.isEmpty(filters)){
			// A null or empty list throws NullPointerException rather than producing an empty
			// condition.
			throw new NullPointerException("filters could not be empty");
		}
		
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<filters.size(); ++i){
			if(i != 0){
				//多个条件之间用or连接
				sb.append(" or ");
			}
			
			// Tracks whether the group has a field yet, so that and is added only between fields.
			boolean empty = true;
			SubFilter sf = filters.get(i);
			sb.append("(");
			//name 
			if(!StringUtils.isEmpty(sf.getInterestedName())){
				sb.append("name = '").append(sf.getInterestedName()).append("'");
				empty = false;
			}
			
			//group_id
			if(sf.getInterestedGroup() != 0){
				if(!empty){
					sb.append(" and ");
				}
				sb.append("group_id = ").append(sf.getInterestedGroup());
				empty = false;
			}
			
			//type
			if(sf.getS2sType() != 0){
				if(!empty){
					sb.append(" and ");
				}
				sb.append("type = ").append(sf.getS2sType());
				empty = false;
			}
			
			if(empty){
				// A filter with no field set throws, so the output never contains an empty ()
				// group.
				throw new NullPointerException("each filter should specify one condition at least");
			}
			sb.append(")");
		}
		
		return sb.toString();
	}
}
