/*
 * Lets a pager page rerun itself for a new search keyword.
 */
package com.torrotix.curation;

public interface UpdateableFragment {
	public void search(String keyword);
}
