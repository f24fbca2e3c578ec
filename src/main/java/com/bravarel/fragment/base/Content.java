/*
 * Abstract support fragment whose subclasses must supply their own refresh behaviour.
 */
package com.bravarel.fragment.base;

import android.support.v4.app.Fragment;

public abstract class Content extends Fragment {
    public abstract void refresh();
}
