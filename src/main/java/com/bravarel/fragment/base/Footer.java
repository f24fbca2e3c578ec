/*
 * Empty subclass of MainFragment that adds no members of its own.
 */
package com.bravarel.fragment.base;

public class Footer extends MainFragment {

}
