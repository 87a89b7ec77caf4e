package com.garsadex.ssl.service.line;

/**
 * Values of the type passed to dispatchSelectLineSuccess. Only MULTI_LINE updates the cached line.
 */
public final class LineType {
    /** Indicates line type is web agent */
    public static final int WEB_AGENT = 1;

    /** Indicates line type is multi-line gateway */
    public static final int MULTI_LINE = 2;

}
