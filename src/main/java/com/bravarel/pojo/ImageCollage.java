/*
 * Describes the available collage layouts. Each layout pairs a name with a thumbnail asset path
 * and a list of integer image types. The list is built lazily on the first call to collages() and
 * then shared by all instances through a static field.
 */
package com.bravarel.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ImageCollage {
	public static final String COLLAGE_0 = "1";
	public static final String COLLAGE_1 = "2";
    public static final String COLLAGE_2 = "3";
    public static final String COLLAGE_3 = "4";
    public static final String COLLAGE_4 = "5";

	/**
	 * Collages and ThumbFrames are matched by index, so entry i of one belongs with entry i of the
	 * other.
	 */
	private static String[] Collages = new String[] {
            COLLAGE_0,
            COLLAGE_1,
            COLLAGE_2,
            COLLAGE_3,
			COLLAGE_4};

	private static String[] ThumbFrames = new String[] {
            "collages/collage_1.png",
            "collages/collage_2.png",
            "collages/collage_3.png",
            "collages/collage_4.png",
            "collages/collage_5.png"
    };

	/**
	 * An inner (non-static) class, so each instance holds a reference to an enclosing
	 * ImageCollage.
	 */
	public class CollageData {
		public String name;
		public String frame;
		public List<Integer> imageTypes;

		public CollageData(String name, String frame, Integer ... sizes) {
			super();
			this.name = name;
			this.frame = frame;
			// Arrays.asList returns a fixed-size list backed by the varargs array, so imageTypes
			// cannot be added to or removed from.
			imageTypes = Arrays.asList(sizes);
		}
	}

	private static List<CollageData> allCollages = null;
	
	/**
	 * Builds five layouts on the first call and returns the same static list afterwards. For
	 * example, layout "2" uses collages/collage_2.png with types [2, 1, 1].
	 */
	public List<CollageData> collages(){
		if (allCollages == null) {
			allCollages = new ArrayList<CollageData>();
			allCollages.add(new CollageData(Collages[0], ThumbFrames[0],	2, 2));
			allCollages.add(new CollageData(Collages[1], ThumbFrames[1], 	2, 1, 1));
			allCollages.add(new CollageData(Collages[2], ThumbFrames[2], 	1, 2, 2));
			allCollages.add(new CollageData(Collages[3], ThumbFrames[3], 	2, 2, 2));
			allCollages.add(new CollageData(Collages[4], ThumbFrames[4], 	2, 2, 4, 2));
		}
		return allCollages;
	}
}
