package com.bravarel.fragment.base;

import android.support.v4.app.Fragment;

/**
 * A plain Fragment with no behaviour; Footer builds on it.
 */
public class MainFragment extends Fragment {

}
