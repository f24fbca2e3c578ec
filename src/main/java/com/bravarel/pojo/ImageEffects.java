/*
 * Holds editing settings on top of the inherited blur values: the frame is on, the filter id is 0,
 * and brightness and contrast start disabled.
 */
package com.bravarel.pojo;

public class ImageEffects extends SuperEffects {
	public boolean frameEnabled = true;
    public int currentFilterId = 0;
    public float brightness = Float.MIN_VALUE;
    public float contrast = Float.MIN_VALUE;
    public boolean isBrightnessEnabled = false;
    public boolean isContrastEnabled = false;
    public boolean isBrightnessLastEdit = false;
}
