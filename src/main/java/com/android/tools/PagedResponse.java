/*
 * Serializable holder for one page of advertisements with status, count and next/previous links;
 * only status, results and count have getters.
 */
package com.android.tools;

import java.io.Serializable;
import java.util.List;

public class PagedResponse implements Serializable{
	private int status;
	private String next;
	private String previous;
	private int count;
	private List<Advertisement> results;
	public int getStatus() {
		return status;
	}

	public List<Advertisement> getResults() {
		return results;
	}
	
	public int getCount() {
		return count;
	}
	
	
}
