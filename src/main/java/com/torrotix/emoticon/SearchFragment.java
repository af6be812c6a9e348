/*
 * Contract for pages that filter their content by a search keyword.
 */
package com.torrotix.emoticon;

public interface SearchFragment {
	public void search(String keyword);
}
