/*
 * One timer entry: a weekday mask and time in timeString plus two pairs of lists read by matching
 * index, DO check with radio value and TO check with string. It is Serializable so lists of it can
 * travel in Intent extras.
 */
package net.jaldanix.musedct2;

import java.io.Serializable;
import java.util.ArrayList;

public class TimeSetForm implements Serializable{
	private static final long serialVersionUID = 1L;
	public ArrayList<String> dO_chkArrayList;
	public ArrayList<String> dO_radioArrayList;
    public ArrayList<String> tO_chkArrayList;
	public ArrayList<String> tO_stringArrayList;
	//weekday bit mask (bit 0 = Sunday) and time, joined by '-'
	public String timeString;
	/**
	 * Each copy gets new lists, so adding or removing entries in one never touches the other; the
	 * String elements themselves are shared. Every source list must be non-null, or addAll throws.
	 */
	public TimeSetForm clone(){
		TimeSetForm	tmp = new TimeSetForm();
		tmp.dO_chkArrayList = new ArrayList<String>();
		tmp.dO_radioArrayList = new ArrayList<String>();
		tmp.tO_chkArrayList = new ArrayList<String>();
		tmp.tO_stringArrayList = new ArrayList<String>();
		tmp.timeString = timeString;
		tmp.dO_chkArrayList.addAll(dO_chkArrayList);
		tmp.dO_radioArrayList.addAll(dO_radioArrayList);
		tmp.tO_chkArrayList.addAll(tO_chkArrayList);
		tmp.tO_stringArrayList.addAll(tO_stringArrayList);
		return tmp;
	}

}
