/*
 * Declares an empty class with no fields or methods.
 */
package com.bravarel.fragment.search;

public class SearchContentFragment {
}
