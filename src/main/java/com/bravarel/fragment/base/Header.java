/*
 * Empty support-library Fragment subclass with no members beyond those inherited.
 */
package com.bravarel.fragment.base;

import android.support.v4.app.Fragment;

public class Header extends Fragment {

}
