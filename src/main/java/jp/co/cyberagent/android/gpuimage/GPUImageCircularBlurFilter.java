/*
 * Mixes a sharp image with a given blurred bitmap so that a circle around a movable center stays
 * sharp and blur fades in toward its edge. The shader samples the filter's first input and the
 * second-input bitmap given at construction. Each setter stores its value in a field and passes it
 * to its uniform through setFloat. onInit looks up the uniform locations once the program exists,
 * and onInitialized then pushes the stored values, so values set before that point are not lost.
 * onOutputSizeChanged supplies the height-to-width ratio that keeps the circle round on a
 * non-square output.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;

/**
 * Blends the sharp first input into the supplied blurred bitmap by distance from the exclude
 * circle's center.
 */
public class GPUImageCircularBlurFilter extends GPUImageTwoInputFilter {

    /**
     * The center is in 0..1 and the y coordinate is scaled by aspectRatio about 0.5, so radius and
     * blur size are fractions of the width. Pixels nearer than excludeCircleRadius -
     * excludeBlurSize stay sharp and pixels beyond excludeCircleRadius are fully blurred.
     */
    public static final String FRAGMENT_SHADER = "" +
    		"varying highp vec2 textureCoordinate;\n" +
    		"varying highp vec2 textureCoordinate2;\n" +
    		"\n" +
    		"uniform sampler2D inputImageTexture;\n" +
    		"uniform sampler2D inputImageTexture2;\n" +
    		"\n" +
    		"uniform lowp float excludeCircleRadius;\n" +
    		"uniform lowp float excludeCirclePointX;\n" +
    		"uniform lowp float excludeCirclePointY;\n" +
    		"uniform lowp float excludeBlurSize;\n" +
    		"uniform highp float aspectRatio;\n" +
    		"\n" +
    		"void main()\n" +
    		"{\n" +
    		"\tlowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
    		"\tlowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
    		"\t\n" +
    		"\thighp vec2 p = vec2(textureCoordinate2.x, (textureCoordinate2.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
    		"\thighp float distanceFromCenter = distance(vec2(excludeCirclePointX, excludeCirclePointY), p);\n" +
    		"\tgl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeCircleRadius - excludeBlurSize, excludeCircleRadius, distanceFromCenter));\n" +
    		"}\n";

    /**
     * Uniform locations, known only after onInit has run against the built program; until then
     * each holds the int default 0.
     */
    private int mExcludeCircleRadiusLocation;
    private int mExcludeCirclePointXLocation;
    private int mExcludeCirclePointYLocation;
    private int mExcludeBlurSizeLocation;
    private int mAspectRatioLocation;
    /**
     * Defaults are a circle of radius 0.5 centered in the image with a 0.5 fade band, so the
     * shader computes smoothstep(0, 0.5, d): the center is sharp, a pixel at d = 0.25 is half
     * blurred, and full blur starts at the radius.
     */
    private float mExcludeCircleRadius = 0.5f;
    private PointF mExcludeCirclePoint = new PointF(0.5f, 0.5f);
    private float mExcludeBlurSize = 0.5f;

    /**
     * The bitmap feeds inputImageTexture2, the blurred side of the mix.
     */
    public GPUImageCircularBlurFilter(Bitmap bluredBitmap) {
        super(FRAGMENT_SHADER);
        setBitmap(bluredBitmap);
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
    	// The ratio is height over width. For a 1080x1920 output it is about 1.78, so texture y
    	// 0.5 stays at 0.5 and y 1.0 maps to about 1.39, which makes vertical distances count in
    	// the same units as x. The uniform is set before the parent handles the new size.
    	setFloat(mAspectRatioLocation, (float) height / width);
    	super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onInit() {
        super.onInit();
        // These calls come after super.onInit so that getProgram() returns the linked program.
        // Each name must match a uniform in FRAGMENT_SHADER; a mismatch makes glGetUniformLocation
        // return -1, and GL ignores uniform updates to that location.
        mExcludeCircleRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCircleRadius");
        mExcludeCirclePointXLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePointX");
        mExcludeCirclePointYLocation = GLES20.glGetUniformLocation(getProgram(), "excludeCirclePointY");
        mExcludeBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the field values, whether defaults or values set earlier, now that the locations
        // are known.
        setExcludeCircleRadius(mExcludeCircleRadius);
        setExcludeCirclePoint(mExcludeCirclePoint);
        setExcludeBlurSize(mExcludeBlurSize);
    }

    public void setExcludeCircleRadius(final float radius) {
        mExcludeCircleRadius = radius;
        setFloat(mExcludeCircleRadiusLocation, mExcludeCircleRadius);
    }

    public void setExcludeCirclePoint(final PointF point) {
        // The point is kept by reference, so onInitialized later reads x and y again from this
        // same object.
        mExcludeCirclePoint = point;
        // Center coordinates are in texture space, 0..1. The shader compares them with the
        // aspect-corrected position, which leaves y = 0.5 unchanged for any ratio.
        setFloat(mExcludeCirclePointXLocation, point.x);
        setFloat(mExcludeCirclePointYLocation, point.y);
    }

    /**
     * Width of the fade band inside the radius; a larger value starts the fade nearer the center.
     * With radius 0.3 and size 0.1, everything within 0.2 of the center stays sharp.
     */
    public void setExcludeBlurSize(final float blurSize) {
        mExcludeBlurSize = blurSize;
        setFloat(mExcludeBlurSizeLocation, mExcludeBlurSize);
    }
}
