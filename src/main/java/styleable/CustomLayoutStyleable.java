package styleable;

import tek.games.net.jigsawpuzzle.R;

/**
 * The custom views' styleable arrays. The code reads them by index, so each attribute keeps its
 * place; a 0 stands at an index that no code reads.
 */
public class CustomLayoutStyleable {

    public static final int[] label_view = {
            R.attr.shimmerColor, R.attr.shimmerEndDelay, R.attr.shimmerStartDelay, R.attr.shimmerDuration};

    public static final int[] loading_view = {
            R.attr.indicatorHeight, R.attr.indicatorWidth, R.attr.lowerText, R.attr.lowerTextSize,
            R.attr.upperText, R.attr.upperTextSize};

    public static final int[] button_CompositeLayout = {
            R.attr.frameSrc, R.attr.framePadding, R.attr.imageSrc, R.attr.imageHeight, R.attr.imageWidth,
            R.attr.textColor, R.attr.text, R.attr.textSize, R.attr.labelWidth};

    public static final int[] custom_layout = {R.attr.leftHanded};

    public static final int[] puzzle_play = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            R.attr.bannerMinWidth, 0, 0, R.attr.bannerHeight, 0, 0, 0, R.attr.bannerInset,
            0, 0, 0, 0, 0, R.attr.sidePanelWidth};
}
