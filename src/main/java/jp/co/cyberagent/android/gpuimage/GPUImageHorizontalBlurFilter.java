/*
 * Blends a sharp first input with a blurred bitmap as the second input, keeping a band around a
 * line through a movable center sharp and fading to blur outside it. The setters store each value
 * in a field and push it to the shader uniform found in onInit. onInitialized pushes the stored
 * values again, so values set before the program exists still reach the shader.
 * onOutputSizeChanged derives the aspect ratio from the output size.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;

public class GPUImageHorizontalBlurFilter extends GPUImageTwoInputFilter {

    /**
     * p rescales y about 0.5 by aspectRatio, e.g. y=0.75 with ratio 2 gives 1.0, so distances are
     * measured in width units. The band's axis is a segment of length 2 from p0 to p1, centred on
     * pcenter and turned by angle in radians. The code measures distance to the nearest end when p
     * projects past either end, and otherwise to the projected point pb. smoothstep yields 0
     * (sharp) below excludeAreaHeight - excludeBlurSize and 1 (blurred) above excludeAreaHeight.
     * With the defaults 0.4 and 0.4, a distance of 0.2 gives t=0.5 and a half blend.
     */
    public static final String FRAGMENT_SHADER = "" +
    		"varying highp vec2 textureCoordinate;\n" +
    		"varying highp vec2 textureCoordinate2;\n" +
    		"\n" +
    		"uniform sampler2D inputImageTexture;\n" +
    		"uniform sampler2D inputImageTexture2;\n" +
    		"\n" +
    		"uniform lowp float excludeAreaHeight;\n" +
    		"uniform lowp float excludeAreaCenterHeight;\n" +
    		"uniform lowp float excludeAreaCenterWidth;\n" +
    		"uniform lowp float excludeBlurSize;\n" +
    		"uniform highp float aspectRatio;\n" +
    		"uniform highp float angle;\n" +
    		"\n" +
    		"void main()\n" +
    		"{\n" +
    		"\tlowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
    		"\tlowp vec4 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate2);\n" +
    		"\t\n" +
    		"\thighp vec2 p = vec2(textureCoordinate2.x, (textureCoordinate2.y * aspectRatio + 0.5 - 0.5 * aspectRatio));\n" +
    		"\t//highp float distanceFromCenter = abs(excludeAreaCenterHeight - textureCoordinateToUse.y);\n" +
    		"\thighp vec2 pcenter = vec2(excludeAreaCenterWidth, excludeAreaCenterHeight);\n" +
    		"\thighp vec2 p0 = vec2(pcenter.x + cos(angle), pcenter.y + sin(angle));\n" +
    		"\thighp vec2 p1 = vec2(pcenter.x - cos(angle), pcenter.y - sin(angle));\n" +
    		"\thighp vec2 v = p1 - p0;\n" +
    		"\thighp vec2 w = p - p0;\n" +
    		"\thighp float c1 = dot(v, w);\n" +
    		"\thighp float distanceFromCenter = 0.0;\n" +
    		"\tif (c1 <= 0.0) {distanceFromCenter = distance(p, p0);} else {highp float c2 = dot(v, v); if (c2 <= c1) {distanceFromCenter = distance(p, p1);} else {\n"+
    		"   \thighp float b = c1 / c2;\n"+
    		"   \thighp vec2 pb = vec2(p0.x + b * v.x, p0.y + b * v.y);\n"+
    		"   \tdistanceFromCenter = distance(p, pb);\n"+
    		"   }}\n"+
    		"   //distanceFromCenter = cos(angle);\n"+
    		"\tgl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(excludeAreaHeight - excludeBlurSize, excludeAreaHeight, distanceFromCenter));\n" +
    		"\t//gl_FragColor = mix(sharpImageColor, blurredImageColor, smoothstep(-1.0, 1.0, distanceFromCenter));\n" +
    		"}\n";

    /**
     * Uniform handles read in onInit; they stay 0 until then.
     */
    private int mExcludeAreaCenterHeightLocation;
    private int mExcludeAreaCenterWidthLocation;
    private int mExcludeAreaHeightLocation;
    private int mExcludeBlurSizeLocation;
    private int mAspectRatioLocation;
    private int mAngleLocation;
    /**
     * Centre, band and fade values are in texture units, and the centre y is compared in the
     * aspect-corrected space.
     */
    private float mExcludeAreaCenterHeight = 0.5f;
    private float mExcludeAreaCenterWidth = 0.5f;
    private float mExcludeAreaHeight = 0.4f;
    private float mExcludeBlurSize = 0.4f;
    private float mAspectRatio = 1.0f;
    /**
     * Radians; 0 makes the band horizontal.
     */
    private float mAngle = 0.0f;
    
    public GPUImageHorizontalBlurFilter(Bitmap bluredBitmap) {
        super(FRAGMENT_SHADER);
        setBitmap(bluredBitmap);
    }
    
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
    	// Height over width, e.g. 1920/1080 ≈ 1.78; a width of 0 gives float infinity rather than
    	// an exception.
    	mAspectRatio = (float) height / width;
    	setAspectRatio(mAspectRatio);
    	super.onOutputSizeChanged(width, height);
    }

    @Override
    public void onInit() {
        super.onInit();
        // Each name must match a uniform in FRAGMENT_SHADER.
        mExcludeAreaCenterHeightLocation = GLES20.glGetUniformLocation(getProgram(), "excludeAreaCenterHeight");
        mExcludeAreaCenterWidthLocation = GLES20.glGetUniformLocation(getProgram(), "excludeAreaCenterWidth");
        mExcludeAreaHeightLocation = GLES20.glGetUniformLocation(getProgram(), "excludeAreaHeight");
        mExcludeBlurSizeLocation = GLES20.glGetUniformLocation(getProgram(), "excludeBlurSize");
        mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
        mAngleLocation = GLES20.glGetUniformLocation(getProgram(), "angle");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Aspect ratio is not pushed here; it reaches the shader only through onOutputSizeChanged
        // or setAspectRatio.
        setExcludeAreaCenterHeight(mExcludeAreaCenterHeight);
        setExcludeAreaCenterWidth(mExcludeAreaCenterWidth);
        setExcludeAreaHeight(mExcludeAreaHeight);
        setExcludeBlurSize(mExcludeBlurSize);
        setExcludeAngle(mAngle);
    }
    
    /**
     * Sets y of the band centre, in the rescaled space that p uses.
     */
    public void setExcludeAreaCenterHeight(final float height) {
        mExcludeAreaCenterHeight = height;
        setFloat(mExcludeAreaCenterHeightLocation, mExcludeAreaCenterHeight);
    }

    public void setExcludeAreaCenterWidth(final float width) {
        mExcludeAreaCenterWidth = width;
        setFloat(mExcludeAreaCenterWidthLocation, mExcludeAreaCenterWidth);
    }
    
    /**
     * Half-width of the band: distances below this minus the blur size stay fully sharp.
     */
    public void setExcludeAreaHeight(final float height) {
        mExcludeAreaHeight = height;
        setFloat(mExcludeAreaHeightLocation, mExcludeAreaHeight);
    }

    /**
     * Width of the fade; 0 turns the smoothstep edge into a hard cut.
     */
    public void setExcludeBlurSize(final float blurSize) {
        mExcludeBlurSize = blurSize;
        setFloat(mExcludeBlurSizeLocation, mExcludeBlurSize);
    }

    /**
     * Rotates the band's axis about the centre.
     */
    public void setExcludeAngle(final float angle) {
        mAngle = angle;
        setFloat(mAngleLocation, mAngle);
    }
    
    /**
     * Normally set from onOutputSizeChanged; a manual value is replaced on the next size change.
     */
    public void setAspectRatio(final float aspectRatio) {
        mAspectRatio = aspectRatio;
        setFloat(mAspectRatioLocation, mAspectRatio);
    }
}
