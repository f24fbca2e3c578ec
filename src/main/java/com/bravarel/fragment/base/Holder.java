/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.bravarel.fragment.base;

public class Holder {

}
